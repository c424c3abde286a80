/*
 * Collects reported purchases by sku and returns them as a fresh list, ordered by when each sku
 * was first added.
 */
package com.tormerio.iap.googleplay;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Purchases the billing service reports as owned, keyed by sku.
 */
public class Inventory {
    private final Map<String, Purchase> purchaseMap = new LinkedHashMap<String, Purchase>();

    public void addPurchase(Purchase purchase) {
        // A second purchase with the same sku replaces the first but keeps the first one's place
        // in the order.
        purchaseMap.put(purchase.getSku(), purchase);
    }

    public List<Purchase> getAllPurchases() {
        return new ArrayList<Purchase>(purchaseMap.values());
    }
}
