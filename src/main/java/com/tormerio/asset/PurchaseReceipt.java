package com.tormerio.asset;

import org.json.JSONObject;

/**
 * One store receipt as HSGoogleIAPService records it in AssetDatabase's google_iap table. verified
 * 0 marks a receipt the server has not settled, 1 one it accepted or rejected; lastVerifyTime is
 * in seconds.
 */
public class PurchaseReceipt {
    public BillingStore store;
    public String productId;
    public String receipt;
    public String signature;
    public int verified;
    public long lastVerifyTime;
    public JSONObject userInfo;
    public String mid;
}
