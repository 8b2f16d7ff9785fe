package com.sybenex.android.mop;

import android.text.TextUtils;

import com.android.vending.billing.util.IabResult;
import com.sybenex.android.mop.apigate.NcJSONObject;
import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.NcResultBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The answers of the payment calls ("order_datum", "order_data") and the developer payload that a
 * purchase carries: {"pid": paymentId, "ppid": parentPaymentId of a re-payment}.
 */
final class PaymentUtils {
    private static final String TAG = "PaymentUtils";

    private PaymentUtils() {
    }

    static void sendOrderDatumWithNcCallback(NcCallback callback, OrderDatum orderDatum) {
        if (callback != null) {
            NcJSONObject data = new NcJSONObject();
            data.put("order_datum", orderDatum.toJsonObject());
            callback.onCompleted(NcResultBuilder.buildSuccess(data));
        }
    }

    /** An error, with the order when there is one. */
    static void sendOrderDatumWithNcCallback(NcCallback callback, OrderDatum orderDatum, NcJSONObject error) {
        if (callback != null) {
            NcJSONObject data = new NcJSONObject();
            if (orderDatum != null) {
                data.put("order_datum", orderDatum.toJsonObject());
            }
            callback.onCompleted(NcResultBuilder.build(data, error));
        }
    }

    static void sendOrderDatumWithNcCallback(NcCallback callback, OrderDatum orderDatum, int apiDomain, NcError.Error error, String message) {
        sendOrderDatumWithNcCallback(callback, orderDatum, NcJSONObject.buildError(apiDomain, error, message));
    }

    static void sendUnfinishedOrderDataWithNcCallback(NcCallback callback, JSONArray orderData) {
        if (callback != null) {
            NcJSONObject data = new NcJSONObject();
            data.put("order_data", orderData);
            callback.onCompleted(NcResultBuilder.buildSuccess(data));
        }
    }

    /** The developer payload of a purchase of an order. */
    static String buildDeveloperPayload(OrderDatum orderDatum) {
        NcJSONObject payload = new NcJSONObject();
        payload.put("pid", orderDatum.getPaymentId());
        if (!TextUtils.isEmpty(orderDatum.getParentPaymentId())) {
            payload.put("ppid", orderDatum.getParentPaymentId());
        }
        return payload.toString();
    }

    /** The payment id of a developer payload; "" for none, as a promo code purchase has. */
    static String getPaymentIdByDeveloperPayload(String developerPayload) {
        return payload(developerPayload).optString("pid");
    }

    /** Whether the payload is of the re-payment of a refunded payment. */
    static boolean checkRefund(String developerPayload) {
        return !TextUtils.isEmpty(payload(developerPayload).optString("ppid"));
    }

    private static JSONObject payload(String developerPayload) {
        try {
            return TextUtils.isEmpty(developerPayload) ? new JSONObject() : new JSONObject(developerPayload);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /** Logs how a purchase ended that the store had to consume, and sends it to the MAP log. */
    static void sendPaymentLog(String logType, String paymentId, String goodsKey, IabResult result, int npErrorCode, MetaData metaData) {
        LogUtils.i(TAG, "%s [paymentId=%s, goodsKey=%s, result=%s, npErrorCode=%d]", logType, paymentId, goodsKey, result, npErrorCode);
        MapManager.get().sendSdkPaymentLog(logType, paymentId, goodsKey, result == null ? null : result.getResponse(), npErrorCode, metaData);
    }

    /** The MAP log's payment event of an order that the payment server completed. */
    static void sendCompletedPaymentLog(OrderDatum orderDatum, MetaData metaData) {
        NcLogger.sendSdkCustomPaymentLog(orderDatum.getPaymentId(), orderDatum.getGoodsKey(), String.valueOf(orderDatum.getPaymentAmount()),
                false, "google", orderDatum.getCurrencyCode(), metaData);
    }
}
