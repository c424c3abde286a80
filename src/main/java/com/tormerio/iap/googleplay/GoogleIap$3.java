/*
 * Receives the credit server's answer for one purchase and turns it into a result for the owner's
 * listeners, tagged with the request code of the flow that made it. A failed connection reports
 * the server error code. A reply maps its result code to a listener result, and after any reply
 * the purchase is consumed on a new thread.
 */
package com.tormerio.iap.googleplay;

import com.tormerio.iap.api.HSIapResult;
import com.tormerio.iap.util.CreditClient.BuyCreditsConnectionListener;
import com.tormerio.iap.util.L;

class GoogleIap$3 implements BuyCreditsConnectionListener {
    final GoogleIap owner;
    ;
    private final Purchase purchase;
    private final int requestCode;

    GoogleIap$3(GoogleIap googleiapservice, final Purchase purchase2, int requestCode) {
        owner = googleiapservice;
        purchase = purchase2;
        this.requestCode=requestCode;
    }

    public void buyCreditsFailed(final int errCode, final String errMsg) {
        L.l("buyCreditsFailed : errCode :" + errCode + " errMsg:" + errMsg);
        // No purchase is attached and no consume is started, so a later restore finds this
        // purchase among owned items and sends it again.
        owner.notifyPurchaseFinished(new IapResult(errCode, "AcmeServer ERROR, please try later" + errMsg,requestCode), null);
    }

    public void buyCreditsSucc(final String orderID, final String totalCredits, final int resultCode) {
        switch (resultCode) {
            case 200:
                // Only the 200 case attaches the purchase to the result, carrying the balance the
                // server returned.
                purchase.setBalance(totalCredits);
                owner.notifyPurchaseFinished(new HSIapResult(GoogleIap.IAB_RESPONSE_RESULT_OK, "IAP Success",requestCode), purchase);
                break;
            case 600:
                owner.notifyPurchaseFinished(new HSIapResult(600, "Bad invoice",requestCode), null);
                break;
            case 4004:
                owner.notifyPurchaseFinished(new HSIapResult(4004, "User not exist",requestCode), null);
                break;
            default:
                owner.notifyPurchaseFinished(new HSIapResult(2000, "Unkown error",requestCode), null);
                break;
        }
        L.l("BuyCredits Success");
        // Consumption starts for every result code, 600, 4004 and unknown ones included, after
        // listeners have been notified.
        new GoogleIap$3$1(this, purchase).start();
    }
}
