/*
 * Part of the Google Play billing stand-in: the owned purchases and the SKU details of a query.
 */
package com.android.vending.billing.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Inventory {
    private final Map<String, SkuDetails> mSkuDetails = new LinkedHashMap<>();
    private final Map<String, Purchase> mPurchases = new LinkedHashMap<>();

    public SkuDetails getSkuDetails(String sku) {
        return mSkuDetails.get(sku);
    }

    public Purchase getPurchase(String sku) {
        return mPurchases.get(sku);
    }

    public List<Purchase> getAllPurchases() {
        return new ArrayList<>(mPurchases.values());
    }

    void addSkuDetails(SkuDetails details) {
        mSkuDetails.put(details.getSku(), details);
    }

    void addPurchase(Purchase purchase) {
        mPurchases.put(purchase.getSku(), purchase);
    }
}
