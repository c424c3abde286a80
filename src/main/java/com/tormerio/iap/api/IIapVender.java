package com.tormerio.iap.api;

import java.util.ArrayList;

/**
 * instances come from HSIapFactory; outcomes are delivered to the registered IPurchaseListener
 * objects
 */
public interface IIapVender {
    void addPurchaseListener(IIapVender$IPurchaseListener listener);

    void logEnable(boolean enable);

    int purchase(String productId, String accountId);

    int purchase(String productId, String accountId, IIapVender$IRequestProcesser processer);

    void removePurchaseListener(IIapVender$IPurchaseListener listener);

    void restore();

    void restore(String accountId);

    void setup(ArrayList productIds, String publicKey, String accountId);
}
