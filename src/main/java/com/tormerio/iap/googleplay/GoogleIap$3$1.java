/*
 * Thread that consumes one purchase with the billing service after the credit server has answered;
 * errors are only logged.
 */
package com.tormerio.iap.googleplay;

import com.tormerio.iap.util.L;

class GoogleIap$3$1 extends Thread {
    final GoogleIap$3 owner;
    private final Purchase purchase;

    GoogleIap$3$1(GoogleIap$3 listener,final Purchase purchase2) {
        owner = listener;
        purchase=purchase2;
    }

    public void run() {

        try {
            GoogleIap.accessConsumePurchase(owner.owner, purchase);
            L.l("Consume finished");
        } catch (Exception ex) {
            L.l("Consume error:" + ex.getLocalizedMessage());
        }
    }
}
