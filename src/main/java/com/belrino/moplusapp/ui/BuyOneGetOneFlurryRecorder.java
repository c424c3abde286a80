/*
 * Static helpers that report buy-one-get-one analytics events. Each method builds a new
 * FlurryRecorder, adds its event with the user's account type as a parameter and commits it. When
 * UIUtils gives no account type, nothing is recorded.
 */
package com.belrino.moplusapp.ui;

import com.belrino.moplusapp.utils.UIUtils;
import com.belrino.tiger.utils.FlurryRecorder;

public class BuyOneGetOneFlurryRecorder {
    public static void recordBuy1Get1_Entered(String from){
        
        String accountType = UIUtils.getFlurryUserTypeString();
        if (accountType != null)
        {
            FlurryRecorder flurryRecorder = new FlurryRecorder();
            // Both parameters go under the same event name, so the entry event carries AccountType
            // and From together.
            flurryRecorder.addFlurry("Buy1Get1_Entered", "AccountType", accountType);
            flurryRecorder.addFlurry("Buy1Get1_Entered", "From", from);
            flurryRecorder.commit();
        }
    
    }
    
    public static void recordBuy1Get1_BuyNow_Clicked(){
        String accountType = UIUtils.getFlurryUserTypeString();
        if (accountType != null)
        {
            FlurryRecorder flurryRecorder = new FlurryRecorder();
            flurryRecorder.addFlurry("Buy1Get1_BuyNow_Clicked", "AccountType", accountType);
            flurryRecorder.commit();
        }
    }
    

    public static void recordBuy1Get1_Purchase_Succeed(){
        String accountType = UIUtils.getFlurryUserTypeString();
        if (accountType != null)
        {
            FlurryRecorder flurryRecorder = new FlurryRecorder();
            flurryRecorder.addFlurry("Buy1Get1_Purchase_Succeed", "AccountType", accountType);
            flurryRecorder.commit();
        }
    
    }
    
    public static void recordBuy1Get1_Bind6_Viewed(){
        
        String accountType = UIUtils.getFlurryUserTypeString();
        if (accountType != null)
        {
            FlurryRecorder flurryRecorder = new FlurryRecorder();
            flurryRecorder.addFlurry("Buy1Get1_Bind6_Viewed", "AccountType", accountType);
            flurryRecorder.commit();
        }
    }
    
    
    public static void recordBuy1Get1_Bind6_Clicked(){
        String accountType = UIUtils.getFlurryUserTypeString();
        if (accountType != null)
        {
            FlurryRecorder flurryRecorder = new FlurryRecorder();
            flurryRecorder.addFlurry("Buy1Get1_Bind6_Clicked", "AccountType", accountType);
            flurryRecorder.commit();
        }
    }
    
}
