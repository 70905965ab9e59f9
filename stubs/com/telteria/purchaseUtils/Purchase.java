/*
 * Holds a SKU and its changeable purchase state.
 */
package com.telteria.purchaseUtils;

/**
 * Part of the billing stand-in (see IabHelper): one purchase of an item; state 0 is purchased.
 */
public class Purchase {
    public final String mSku;
    public int mPurchaseState;

    public Purchase(String sku, int purchaseState) {
        mSku = sku;
        mPurchaseState = purchaseState;
    }
}
