/*
 * Stand-in for Google Play's in-app billing helper (the Play Store is not rebuilt here). It
 * answers unpaid: a purchase flow ends without payment and nothing is owned. The products' details
 * come from products.json beside it. Its store is package-private, so that only code in this
 * package (test code) can stand in a store that takes payments.
 */
package com.android.vending.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final String ITEM_TYPE_INAPP = "inapp";

    /** The Play Store that the helper talks to. */
    static PlayStore sStore = new PlayStore();

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    private boolean mAsyncInProgress;

    /**
     * Ignores the context and key; the library's helper keeps the key to verify purchase
     * signatures.
     */
    public IabHelper(Context context, String base64PublicKey) {
    }

    /**
     * Answers success at once, unlike the library, which binds to the Play billing service and
     * answers later.
     */
    public void startSetup(OnIabSetupFinishedListener listener) {
        listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
    }

    /** The owned purchases, and the details of the SKUs asked for and owned when querySkuDetails. */
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus,
                                    QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        // Runs and answers on the caller's thread; the library's queryInventoryAsync works on a
        // background thread and posts its answer back.
        start("queryInventory");
        Inventory inventory = new Inventory();
        List<String> skus = new ArrayList<>();
        for (Purchase purchase : sStore.owned()) {
            inventory.addPurchase(purchase);
            skus.add(purchase.getSku());
        }
        if (moreItemSkus != null) {
            skus.addAll(moreItemSkus);
        }
        if (querySkuDetails) {
            for (String sku : skus) {
                SkuDetails details = sStore.details(sku);
                if (details != null) {
                    inventory.addSkuDetails(details);
                }
            }
        }
        mAsyncInProgress = false;
        listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) throws IabAsyncInProgressException {
        start("consume");
        boolean consumed = sStore.consume(purchase);
        mAsyncInProgress = false;
        listener.onConsumeFinished(purchase, consumed ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku())
                : new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned: " + purchase.getSku()));
    }

    /**
     * Answers the listener before returning and never opens a purchase screen; the library
     * launches Play's purchase intent and answers from handleActivityResult.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener,
                                   String extraData) throws IabAsyncInProgressException {
        start("launchPurchaseFlow");
        mAsyncInProgress = false;
        if (sStore.details(sku) == null) {
            listener.onIabPurchaseFinished(new IabResult(4, "Item unavailable: " + sku), null);
            return;
        }
        if (sStore.owns(sku)) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED, "Item already owned: " + sku), null);
            return;
        }
        Purchase purchase = sStore.pay(sku, extraData);
        if (purchase == null) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "The payment was not made."), null);
        } else {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        }
    }

    /** The purchase flow answers its listener at once, so no activity result is the helper's. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    private void start(String operation) throws IabAsyncInProgressException {
        if (mAsyncInProgress) {
            throw new IabAsyncInProgressException("Can't start async operation (" + operation + ") because another one is in progress.");
        }
        mAsyncInProgress = true;
    }
}
