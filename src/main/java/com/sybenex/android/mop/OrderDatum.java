/*
 * A mutable value holding one order, kept in twelve fields that map one-to-one onto twelve JSON
 * keys. create reads the keys with opt getters and toJsonObject writes the same keys back.
 * toString and parceling both reuse that JSON, so an order crosses a Parcel as a single JSON
 * string and is rebuilt through create. Keys absent from the JSON leave the defaults of the opt
 * getters: "" for strings, 0 for numbers, false for flags.
 */
package com.sybenex.android.mop;

import android.os.Parcel;
import android.os.Parcelable;

import com.sybenex.android.mop.apigate.NcJSONObject;

import org.json.JSONObject;

/**
 * One order of a purchase: the server's payment id, the store's payment key, the goods, the
 * amount in micros and the status (1 placed, 2 paid and to be finished, -1 and 3 to be finished).
 * Its JSON is the "order_datum" that callers receive.
 */
public class OrderDatum implements Parcelable {
    /**
     * Written as "pid" into a purchase's developer payload by PaymentUtils.
     */
    private String mPaymentId;
    private String mPaymentKey;
    private String mGoodsKey;
    private int mGoodsType;
    private String mGoodsName;
    /**
     * In micros, so 1.99 is stored as 1990000; a long avoids overflow for large amounts.
     */
    private long mPaymentAmount;
    private String mCurrencyCode;
    private boolean mIsNewOrder;
    private int mStatus;
    private boolean mIsPromo;
    private boolean mIsRefund;
    /**
     * A non-empty value marks a re-payment; PaymentUtils then adds it to the payload as "ppid".
     */
    private String mParentPaymentId;

    /**
     * Leaves every string null until set, unlike create, which fills missing strings with "".
     */
    public OrderDatum() {
    }

    /** The order of its JSON; an empty order for null. */
    public static OrderDatum create(JSONObject json) {
        // A null json yields the same empty order as the constructor.
        OrderDatum orderDatum = new OrderDatum();
        if (json != null) {
            orderDatum.mPaymentId = json.optString("payment_id");
            orderDatum.mPaymentKey = json.optString("payment_key");
            orderDatum.mGoodsKey = json.optString("goods_key");
            // optInt and optLong also accept numeric strings; any other value, or a missing key,
            // reads as 0.
            orderDatum.mGoodsType = json.optInt("goods_type");
            orderDatum.mGoodsName = json.optString("goods_name");
            orderDatum.mPaymentAmount = json.optLong("payment_amount");
            orderDatum.mCurrencyCode = json.optString("currency_code");
            // A missing flag reads as false.
            orderDatum.mIsNewOrder = json.optBoolean("is_new_order");
            orderDatum.mStatus = json.optInt("status");
            orderDatum.mIsPromo = json.optBoolean("is_promo");
            orderDatum.mIsRefund = json.optBoolean("is_refund");
            orderDatum.mParentPaymentId = json.optString("parent_payment_id");
        }
        return orderDatum;
    }

    public NcJSONObject toJsonObject() {
        // A new object on each call, so callers may change it without affecting this order.
        NcJSONObject json = new NcJSONObject();
        json.put("payment_id", mPaymentId);
        json.put("payment_key", mPaymentKey);
        json.put("goods_key", mGoodsKey);
        json.put("goods_type", mGoodsType);
        json.put("goods_name", mGoodsName);
        json.put("payment_amount", mPaymentAmount);
        json.put("currency_code", mCurrencyCode);
        json.put("is_new_order", mIsNewOrder);
        json.put("status", mStatus);
        json.put("is_promo", mIsPromo);
        json.put("is_refund", mIsRefund);
        json.put("parent_payment_id", mParentPaymentId);
        return json;
    }

    @Override
    public String toString() {
        // The JSON text, which writeToParcel also uses.
        return toJsonObject().toString();
    }

    public String getPaymentId() {
        return mPaymentId;
    }

    public void setPaymentId(String paymentId) {
        mPaymentId = paymentId;
    }

    public void setPaymentKey(String paymentKey) {
        mPaymentKey = paymentKey;
    }

    public String getGoodsKey() {
        return mGoodsKey;
    }

    public void setGoodsKey(String goodsKey) {
        mGoodsKey = goodsKey;
    }

    public void setGoodsType(int goodsType) {
        mGoodsType = goodsType;
    }

    public String getGoodsName() {
        return mGoodsName;
    }

    public void setGoodsName(String goodsName) {
        mGoodsName = goodsName;
    }

    public long getPaymentAmount() {
        return mPaymentAmount;
    }

    public void setPaymentAmount(long paymentAmount) {
        mPaymentAmount = paymentAmount;
    }

    public String getCurrencyCode() {
        return mCurrencyCode;
    }

    public void setCurrencyCode(String currencyCode) {
        mCurrencyCode = currencyCode;
    }

    public boolean isNewOrder() {
        return mIsNewOrder;
    }

    public void setIsNewOrder(boolean isNewOrder) {
        mIsNewOrder = isNewOrder;
    }

    public int getStatus() {
        return mStatus;
    }

    public void setStatus(int status) {
        mStatus = status;
    }

    public boolean isPromo() {
        return mIsPromo;
    }

    public void setIsPromo(boolean isPromo) {
        mIsPromo = isPromo;
    }

    public boolean isRefund() {
        return mIsRefund;
    }

    public void setIsRefund(boolean isRefund) {
        mIsRefund = isRefund;
    }

    public String getParentPaymentId() {
        return mParentPaymentId;
    }

    public void setParentPaymentId(String parentPaymentId) {
        mParentPaymentId = parentPaymentId;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written into the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The whole order travels as one JSON string, so any field that toJsonObject leaves out
        // would be lost across the parcel.
        parcel.writeString(toString());
    }

    public static final Creator<OrderDatum> CREATOR = new Creator<OrderDatum>() {
        @Override
        public OrderDatum createFromParcel(Parcel parcel) {
            try {
                // Rebuilt through create, the same path as server JSON.
                return create(new JSONObject(parcel.readString()));
            } catch (org.json.JSONException e) {
                // A string that fails to parse gives an empty order instead of an exception.
                return new OrderDatum();
            }
        }

        @Override
        public OrderDatum[] newArray(int size) {
            return new OrderDatum[size];
        }
    };
}
