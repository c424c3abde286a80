/*
 * Parses one SKU's JSON into string fields and keeps the raw text for toString; unlike Product,
 * the price stays a string and the item type is a plain string.
 */
package com.tormerio.iap.googleplay;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    String itemType ;

    String json;
    String sku;
    String type;
    String price;
    String title;
    String description;

    /**
     * Defaults the item type to "inapp".
     */
    public SkuDetails(String jsonSkuDetails) throws JSONException {
        this("inapp", jsonSkuDetails);
    }
    public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
        this.itemType = itemType ;

        json = jsonSkuDetails;
        // Missing keys become empty strings through optString; only malformed JSON throws
        // JSONException.
        JSONObject o = new JSONObject(json);

        sku = o.optString("productId");
        type = o.optString("type");
        price = o.optString("price");
        title = o.optString("title");
        description = o.optString("description");
    }

    public String getDescription() {
        return description;
    }

    public String getPrice() {
        return price;
    }

    public String getSku() {
        return sku;
    }

    public String getTitle() {
        return title;
    }


    public String getType() {
        return type;
    }

    @Override
    public String toString() {
        return "SkuDetails:" + json;
    }
}
