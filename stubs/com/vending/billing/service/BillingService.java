/*
 * Stand-in: Google Play's in-app billing service (the IInAppBillingService AIDL, renamed), which can't be had here.
 * It answers unpaid: billing supported, nothing owned, every purchase cancelled by the user. Only a test's own call
 * to setPurchase makes an item owned (and then getBuyIntent answers "already owned", as Play does).
 */
package com.vending.billing.service;

import android.os.Bundle;
import android.os.RemoteException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class BillingService {
    static final BillingService INSTANCE = new BillingService();

    /** purchaseToken -> {sku, purchase JSON} of the items owned. */
    private static final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();

    /** Test hook: the user of this device owns sku (an in-app item), bought for developerPayload. */
    public static synchronized void setPurchase(String packageName, String sku, String developerPayload) {
        String token = "token-" + sku + "-" + System.nanoTime();
        try {
            owned.put(token, new String[] {sku, new JSONObject().put("orderId", "order-" + token).put("packageName", packageName)
                    .put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                    .put("developerPayload", developerPayload == null ? "" : developerPayload).put("purchaseToken", token).toString()});
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException {
        return apiVersion >= 3 ? 0 : 3;
    }

    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException {
        ArrayList<String> skus = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        if ("inapp".equals(type)) {
            for (String[] item : owned.values()) {
                skus.add(item[0]);
                data.add(item[1]);
                signatures.add("");
            }
        }
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    /** 7 (item already owned) for an owned sku, else 1 (cancelled by the user). */
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 1);
        for (String[] item : owned.values()) {
            if (item[0].equals(sku)) {
                bundle.putInt("RESPONSE_CODE", 7);
            }
        }
        return bundle;
    }

    /** 0 when the token was owned (it is owned no more), else 8 (item not owned). */
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException {
        return owned.remove(purchaseToken) != null ? 0 : 8;
    }
}
