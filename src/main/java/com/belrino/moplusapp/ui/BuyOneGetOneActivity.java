/*
 * Promotion page: shows the PageContent text passed by BuyOneGetOne.showPage and records an entry
 * event tagged with its source. The buy button records a click and moves on to the purchase
 * screen; the back button just closes the page.
 */
package com.belrino.moplusapp.ui;

import app.config.ResourceIds;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrino.moplusapp.setting.TeleFundPurchaseActivity;

public class BuyOneGetOneActivity extends Activity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIds.layouts.buy_one_get_one_layout);
        Button buy_now_button = (Button) findViewById(ResourceIds.ids.buy_now_button);
        // The FromBind6 extra selects the "Bind6" or "FirstAlert" tag; a missing extra counts as
        // FirstAlert.
        BuyOneGetOneFlurryRecorder.recordBuy1Get1_Entered(getIntent().getBooleanExtra("FromBind6", false)?"Bind6":"FirstAlert");
        buy_now_button.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                BuyOneGetOneFlurryRecorder.recordBuy1Get1_BuyNow_Clicked();
                Intent intent = new Intent(BuyOneGetOneActivity.this, TeleFundPurchaseActivity.class);
                intent.putExtra("FromWhere", TeleFundPurchaseActivity.FromWhere.FromWhere_BuyOneGetOne);
                startActivity(intent);
                // Finishing after the purchase screen starts drops this page from the back stack.
                finish();
            }
        });
        ImageView backBtn = (ImageView)findViewById(ResourceIds.ids.email_header_btn_back);
        backBtn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView contentTextView= (TextView)findViewById(ResourceIds.ids.buy_one_get_one_content);
        String content = getIntent().getStringExtra("PageContent");
        contentTextView.setText(content);
    }

   
}
