/*
 * Holds one store product parsed from its JSON text, together with a ProductType whose wire values
 * are "inapp" and "subs".
 */
package com.tormerio.iap.googleplay;

import org.json.JSONException;
import org.json.JSONObject;

public class Product {
    ProductType productType ;

    String json;
    String productId;
    String type;
    double price;
    String title;
    String description;

    /**
     * The opt accessors turn missing keys into empty strings, and a missing price into NaN,
     * instead of throwing; only malformed JSON raises JSONException.
     */
    public Product(ProductType productType, String jsonProduct) throws JSONException {
        this.productType = productType;
        json = jsonProduct;
        JSONObject o = new JSONObject(json);

        productId = o.optString("productId");
        type = o.optString("type");
        price = o.optDouble("price");
        title = o.optString("title");
        description = o.optString("description");
    }
    /**
     * Only productId is set here, so json, type, the text fields and productType stay null and
     * price stays 0; toString then prints "HSIapProduct:null".
     */
    public Product(String sku) {
        this.productId = sku;
    }
    public String getDescription() {
        return description;
    }

    public double getPrice() {
        return price;
    }

    public String getProductID() {
        return productId;
    }

    public String getTitle() {
        return title;
    }


    public String getType() {
        return type;
    }

    @Override
    public String toString() {
        return "HSIapProduct:" + json;
    }

    public enum ProductType {
        ITEM_TYPE_INAPP("inapp"),
        ITEM_TYPE_SUBS("subs");

        public String value;

        ProductType(String value) {
            this.value = value;
        }
        /**
         * Maps a wire string to its constant by exact, case-sensitive match; unknown or null input
         * returns null.
         */
        public static ProductType get(String productType) {
            ProductType[] types = ProductType.values();
            for( ProductType type : types ){
                if( type.value.equals(productType) )
                    return type;
            }
            return null;
        }
    }
}
