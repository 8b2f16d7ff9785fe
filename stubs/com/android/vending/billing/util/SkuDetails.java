/*
 * Part of the Google Play billing stand-in: a product's details, read from its JSON.
 */
package com.android.vending.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    private final String mJson;
    private final String mSku;
    private final String mPrice;
    private final long mPriceAmountMicros;
    private final String mPriceCurrencyCode;
    private final String mTitle;
    private final String mDescription;

    /**
     * Ignores itemType and the JSON's type field, which the library's SkuDetails keeps and returns
     * from getType.
     */
    public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
        mJson = jsonSkuDetails;
        JSONObject json = new JSONObject(jsonSkuDetails);
        mSku = json.optString("productId");
        mPrice = json.optString("price");
        mPriceAmountMicros = json.optLong("price_amount_micros");
        mPriceCurrencyCode = json.optString("price_currency_code");
        mTitle = json.optString("title");
        mDescription = json.optString("description");
    }

    public String getSku() {
        return mSku;
    }

    public String getPrice() {
        return mPrice;
    }

    public long getPriceAmountMicros() {
        return mPriceAmountMicros;
    }

    public String getPriceCurrencyCode() {
        return mPriceCurrencyCode;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    @Override
    public String toString() {
        return "SkuDetails:" + mJson;
    }
}
