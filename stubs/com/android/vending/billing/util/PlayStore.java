/*
 * Part of the Google Play billing stand-in: the store's products (products.json) and the purchases
 * owned. It takes no payment, so nothing is ever owned.
 */
package com.android.vending.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class PlayStore {
    private final Map<String, SkuDetails> mProducts = new LinkedHashMap<>();
    final List<Purchase> mOwned = new ArrayList<>();

    PlayStore() {
        try (InputStream in = PlayStore.class.getResourceAsStream("products.json")) {
            JSONObject products = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            for (java.util.Iterator<String> skus = products.keys(); skus.hasNext(); ) {
                String sku = skus.next();
                mProducts.put(sku, new SkuDetails(IabHelper.ITEM_TYPE_INAPP, products.getJSONObject(sku).put("productId", sku).toString()));
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("products.json : " + e.getMessage(), e);
        }
    }

    SkuDetails details(String sku) {
        return mProducts.get(sku);
    }

    synchronized List<Purchase> owned() {
        return new ArrayList<>(mOwned);
    }

    synchronized boolean owns(String sku) {
        for (Purchase purchase : mOwned) {
            if (purchase.getSku().equals(sku)) {
                return true;
            }
        }
        return false;
    }

    synchronized boolean consume(Purchase purchase) {
        return mOwned.remove(purchase);
    }

    /** Takes the payment for a SKU and answers the purchase, or null: this store takes none. */
    Purchase pay(String sku, String developerPayload) {
        return null;
    }
}
