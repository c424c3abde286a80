/*
 * Stand-in: the AIDL stub of Google Play's billing service; asInterface hands out the one stand-in service.
 */
package com.vending.billing.service;

import android.os.IBinder;

public class BillingServiceStub {
    public static BillingService asInterface(IBinder binder) {
        return BillingService.INSTANCE;
    }
}
