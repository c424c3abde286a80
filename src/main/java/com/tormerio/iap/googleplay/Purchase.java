package com.tormerio.iap.googleplay;

import org.json.JSONObject;
import org.json.JSONException;

/**
 * One purchase as the billing service reports it: the purchase JSON (kept whole as the receipt)
 * and its signature. The developer payload is the extraData PurchaseActivity was started with,
 * {"mid": ..., "user_info": {...}}.
 */
public class Purchase {
    private String itemType;
    private String sku;
    private String token;
    private String developerPayload;
    private String originalJson;
    private String signature;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        this.itemType = itemType;
        this.originalJson = jsonPurchaseInfo;
        JSONObject o = new JSONObject(originalJson);
        this.sku = o.optString("productId");
        this.developerPayload = o.optString("developerPayload");
        this.token = o.optString("token", o.optString("purchaseToken"));
        this.signature = signature;
    }

    /** "inapp" or "subs". */
    public String getItemType() {
        return itemType;
    }

    public String getSku() {
        return sku;
    }

    public String getToken() {
        return token;
    }

    public String getReceipt() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    private JSONObject getPayload() {
        try {
            return new JSONObject(developerPayload);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /** The member id the purchase was made for; empty when the payload carries none. */
    public String getMid() {
        return getPayload().optString("mid");
    }

    public JSONObject getUserInfo() {
        return getPayload().optJSONObject("user_info");
    }
}
