/*
 * Every listener is reached through a Handler post to the main looper. ownedSku is static, so an
 * item owned through ownForTest stays owned for every helper until ownForTest(null).
 */
package com.telteria.purchaseUtils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

/**
 * Stand-in for the Play billing service, which can't be had here. It answers unpaid: setup and
 * the inventory query succeed with no purchase and no listing, and no purchase can be made. Each
 * answer comes later on the main looper, as a bound service's would. Only a test's own call to
 * ownForTest makes the item owned.
 */
public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    private static String ownedSku = null;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public IabHelper(Context context, String key) {
    }

    public void enableDebugLogging(boolean enable) {
    }

    /** For tests only: the store then reports the item as bought, or nothing when sku is null. */
    public static void ownForTest(String sku) {
        ownedSku = sku;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, null));
            }
        });
    }

    public void queryInventoryAsync(boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Inventory inventory = new Inventory();
                if (ownedSku != null) {
                    inventory.addPurchase(new Purchase(ownedSku, 0));
                }
                listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, null), inventory);
            }
        });
    }

    public void launchInAppPurchaseFlow(Activity activity, final String sku, int requestCode, final OnIabPurchaseFinishedListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (sku.equals(ownedSku)) {
                    listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, null), new Purchase(sku, 0));
                } else {
                    listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, null), null);
                }
            }
        });
    }

    /** No store activity is ever started, so no result is this helper's. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public static String getResponseDesc(int code) {
        switch (code) {
            case BILLING_RESPONSE_RESULT_OK:
                return "OK";
            case BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE:
                return "Billing Unavailable";
            default:
                return "Unknown response " + code;
        }
    }

    public static void alert(String message, IabResult result, Activity activity) {
        String text = (result == null) ? message : message + "\n" + result.getMessage();
        new AlertDialog.Builder(activity).setMessage(text).setPositiveButton(android.R.string.ok, null).show();
    }
}
