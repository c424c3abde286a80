/*
 * Callback contract through which asset refreshes and in-app purchase, restore and verify outcomes
 * are reported to the app; each failure method carries an int error code.
 */
package com.tormerio.asset;

import java.util.List;

import org.json.JSONObject;

public interface AssetListener {

    void onAssetItemRefreshSucceeded(AssetItem assetItem);

    void onAssetItemRefreshFailed(AssetItem assetItem, int error);

    void onAssetGroupRefreshSucceeded(ItemGroup itemGroup);

    void onAssetGroupRefreshFailed(ItemGroup itemGroup, int error);

    void onIAPProductPurchaseSucceeded(String internalProductId);

    void onIAPProductPurchaseFailed(String internalProductId, int error);

    void onIAPProductsRestoreSucceeded();

    void onIAPProductsRestoreFailed(int error);

    /**
     * productList holds the ItemGroup objects parsed from the verify response, and assetDataJson
     * is that full response.
     */
    void onIAPProductVerifySucceeded(String internalProductId, List productList, JSONObject assetDataJson);

    void onIAPProductVerifyFailed(String internalProductId, int error);

}
