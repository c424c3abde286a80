/*
 * Background thread behind GoogleIap.restore. It queries owned in-app purchases into an Inventory.
 * Each owned purchase whose SKU is in the owner's consumable list goes to consumeAfterPurchase
 * with request code 0, which sends it to the credit server. The service and server calls run on
 * this thread, not on the caller's.
 */
package com.tormerio.iap.googleplay;

import android.text.TextUtils;

import com.tormerio.iap.googleplay.Product.ProductType;
import com.tormerio.iap.util.L;

import java.util.List;

class GoogleIap$2 extends Thread
{
    final GoogleIap owner;
    /**
     * Null when restore() is called without an argument; used only to fill in purchases that carry
     * no account ID.
     */
    private final String  accountId;

    GoogleIap$2(GoogleIap googleiapservice,String accountId)
    {
        owner = googleiapservice;
        this.accountId=accountId;
    }

    public void run()
    {
        Inventory inventory;
        inventory = new Inventory();
        try
        {
            int r=GoogleIap.accessQueryOwnedPurchases(owner, inventory, ProductType.ITEM_TYPE_INAPP);
            // Any non-OK code, such as -1002 for a reply missing its lists, ends the restore with
            // only a log line.
            if(r!=GoogleIap.IAB_RESPONSE_RESULT_OK){
                L.l(" restore return:"+r);
                return;
            }
            List<Purchase> mPurchase = inventory.getAllPurchases();
            // With no consumable list there is nothing to send, so the thread stops early.
            if(mPurchase.isEmpty()||owner.consumableSkus==null){
            	return;
            }
            for(int i=0;i<mPurchase.size();i++) {
                 L.l("list.get(i).getSku():" + i + "  " + mPurchase.get(i).getSku() + " needConsumeProducts.size():" + owner.consumableSkus.size());
                // The match is exact and case-sensitive; a SKU listed twice in the list is sent
                // twice.
                for (int j = 0; j < owner.consumableSkus.size(); j++) {
                    if (mPurchase.get(i).getSku().equals(owner.consumableSkus.get(j))) {
                        L.l("list.get(i).getSku():" + mPurchase.get(i).getSku() + " creditBuyFromAcmeServer.");
                        Purchase purchase=mPurchase.get(i);
                        // The caller's account ID is used only when the purchase has none, so an
                        // account already in the purchase wins.
                        if(!TextUtils.isEmpty(accountId) && TextUtils.isEmpty(purchase.getAccountID())){
                            purchase.setAccountID(accountId);
                        }
                        try {
                            // Request code 0 is passed; codes from purchase() start at 100001, so
                            // listeners can tell restore results apart.
                            GoogleIap.accessConsumeAfterPurchase(owner, purchase, 0);
                        }catch(Exception ex ){
                       	// A failure for one purchase is logged, and the loop goes on with the
                       	// rest.
                       	L.l("ex:"+ex.getLocalizedMessage());}
                    }
                }
            }

        }catch(Exception e)
        {
            e.printStackTrace();
        }
    }
}
