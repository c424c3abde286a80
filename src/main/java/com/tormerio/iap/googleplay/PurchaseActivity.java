/*
 * Bridges one purchase flow between the shared billing helper and this activity. onCreate starts
 * the flow from the intent's extras, and onActivityResult passes the billing screen's result back
 * to the helper. The helper then calls the listener field, which hands the outcome to the shared
 * service before the activity closes.
 */
package com.tormerio.iap.googleplay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tormerio.asset.internal.HSGoogleIAPService;

/**
 * Holds one purchase flow for HSGoogleIAPService, which starts it with extras "sku", "itemType",
 * "requestCode" and "extraData". The outcome goes to HSGoogleIAPService.onPurchaseFinished, then
 * the activity closes.
 */
public class PurchaseActivity extends Activity {

    private final OnIabPurchaseFinishedListener purchaseListener = new OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            HSGoogleIAPService.getSharedInstance().onPurchaseFinished(result, purchase);
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // A missing requestCode extra becomes 0, and the same value must come back in
        // onActivityResult for the helper to match it.
        HSGoogleIAPService.getSharedInstance().billingHelper.launchPurchaseFlow(this, intent.getStringExtra("sku"), intent.getStringExtra("itemType"),
                intent.getIntExtra("requestCode", 0), purchaseListener, intent.getStringExtra("extraData"));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results the helper does not claim fall through to the default Activity handling.
        if (!HSGoogleIAPService.getSharedInstance().billingHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
