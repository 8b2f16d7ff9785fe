package com.android.vending.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

/**
 * Test code only: a Play Store that takes every payment, or one whose purchases carry another
 * developer payload than the order's, and that can own purchases made elsewhere.
 */
public class PaidPlayStore extends PlayStore {
    private final String mPayload;

    private PaidPlayStore(String payload) {
        mPayload = payload;
    }

    /** The billing helper pays from now on; with a payload, every purchase carries that one. */
    public static void install(String payload) {
        IabHelper.sStore = new PaidPlayStore(payload);
    }

    /** Back to the store that takes no payment. */
    public static void uninstall() {
        IabHelper.sStore = new PlayStore();
    }

    /** A purchase owned from before, as a purchase whose order was not finished. */
    public static void own(String sku, String developerPayload) throws JSONException {
        synchronized (IabHelper.sStore) {
            IabHelper.sStore.mOwned.add(purchase(sku, developerPayload));
        }
    }

    public static int ownedCount() {
        return IabHelper.sStore.owned().size();
    }

    @Override
    Purchase pay(String sku, String developerPayload) {
        try {
            Purchase purchase = purchase(sku, mPayload == null ? developerPayload : mPayload);
            synchronized (this) {
                mOwned.add(purchase);
            }
            return purchase;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Purchase purchase(String sku, String developerPayload) throws JSONException {
        JSONObject json = new JSONObject().put("orderId", "GPA." + UUID.randomUUID()).put("packageName", "com.ixteren.criminal.empire")
                .put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                .put("developerPayload", developerPayload).put("purchaseToken", UUID.randomUUID().toString());
        return new Purchase(IabHelper.ITEM_TYPE_INAPP, json.toString(), "signature-of-test");
    }
}
