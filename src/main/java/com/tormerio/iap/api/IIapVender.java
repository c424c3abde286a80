/*
 * Defines the contract for a store billing backend. Callers run setup with product IDs, a public
 * key and an account, then purchase or restore, and results reach the registered listeners as an
 * HSIapResult paired with an HSIapPurchase.
 */
package com.tormerio.iap.api;

import java.util.ArrayList;
import org.json.JSONObject;

public interface IIapVender {
    void addPurchaseListener(IIapVender.IPurchaseListener listener);

    void logEnable(boolean enable);

    int purchase(String productId, String accountId);

    int purchase(String productId, String accountId, IIapVender.IRequestProcesser processer);

    void removePurchaseListener(IIapVender.IPurchaseListener listener);

    void restore();

    void restore(String accountId);

    void setup(ArrayList productIds, String publicKey, String accountId);

    public abstract interface IPurchaseListener
    {
      public abstract void onPurchaseResult(HSIapResult result, HSIapPurchase purchase);
    }

    /**
     * Hooks around a server request: beforeRequest returns the JSON object for the request, and
     * afterRequest receives the JSON reply.
     */
    public abstract interface IRequestProcesser
    {
      public abstract void afterRequest(JSONObject response);

      public abstract JSONObject beforeRequest();

      public abstract String getRequestKey();
    }
}
