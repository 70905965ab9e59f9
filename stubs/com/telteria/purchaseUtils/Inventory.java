/*
 * Holds one purchase per SKU; a later purchase of the same SKU replaces it.
 */
package com.telteria.purchaseUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Part of the billing stand-in (see IabHelper): the purchases and listings a query returned.
 */
public class Inventory {
    private final Map<String, Purchase> purchaseMap = new HashMap<>();

    /** The stand-in store lists no item, so there are no listing details. */
    public SkuDetails getSkuDetails(String sku) {
        return null;
    }

    public Purchase getPurchase(String sku) {
        return purchaseMap.get(sku);
    }

    void addPurchase(Purchase purchase) {
        purchaseMap.put(purchase.mSku, purchase);
    }
}
