package com.sybenex.android.mop;

import com.android.volley.Request;
import com.sybenex.android.mop.apigate.BaseHttpRequest;
import com.sybenex.android.mop.apigate.NcJSONObject;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;
import java.util.Map;

/**
 * The payment server's requests that every store shares: the order (pay/try and complete), the
 * quotas, the purchase limits and the warehouse. All carry the session.
 */
class CommonPaymentApiManager extends BaseManager {
    private static CommonPaymentApiManager mInstance;

    static synchronized CommonPaymentApiManager get() {
        if (mInstance == null) {
            mInstance = new CommonPaymentApiManager();
        }
        return mInstance;
    }

    /** Places an order; the answer holds its payment_id. */
    void requestPayTry(NcJSONObject requestData, BaseHttpRequest.Listener listener, MetaData metaData) {
        requestWithSession(Request.Method.POST, "/mpay/v1.0/payment/try", requestData, null, listener, metaData);
    }

    /** Completes an order with the store's proof of payment, at the store's route. */
    void requestPayComplete(NcJSONObject requestData, BaseHttpRequest.Listener listener, String path, MetaData metaData) {
        requestWithSession(Request.Method.POST, path, requestData, null, listener, metaData);
    }

    /** The parameters of a recipient (game server, character) with the app and its pg id. */
    private static NcJSONObject params(Map<String, Object> recipientInfo) {
        NcJSONObject params = new NcJSONObject();
        params.put("app_id", NcMobileSdk.getAppIdInternal());
        params.put("pg_id", NcEnvironment.get().getPgId());
        if (recipientInfo != null) {
            for (Map.Entry<String, Object> entry : recipientInfo.entrySet()) {
                params.put(entry.getKey(), entry.getValue());
            }
        }
        return params;
    }

    void getItemQuotas(List<String> goodsKeys, Map<String, Object> recipientInfo, NcCallback callback, MetaData metaData) {
        requestWithSession(Request.Method.GET, "/mpay/v1.0/goods/quotas", params(recipientInfo).put("goods_keys", new JSONArray(goodsKeys)), callback, metaData);
    }

    void getMyLimit(Map<String, Object> additionalParams, NcCallback callback, MetaData metaData) {
        requestWithSession(Request.Method.GET, "/mpay/v1.0/limits/me", params(additionalParams), callback, metaData);
    }

    void registerMyLimit(String registeredLimitKeys, Map<String, Object> additionalParams, NcCallback callback, MetaData metaData) {
        requestWithSession(Request.Method.POST, "/mpay/v1.0/limits/me", params(additionalParams).put("limit_id", registeredLimitKeys), callback, metaData);
    }

    void getLimits(NcCallback callback, MetaData metaData) {
        requestWithSession(Request.Method.GET, "/mpay/v1.0/limits", params(null), callback, metaData);
    }

    /** The quotas of goods bought with a game currency group. */
    void getGameGoodsQuotas(List<String> goodsIds, String currencyGroupId, Map<String, Object> recipientInfo, NcCallback callback, MetaData metaData) {
        requestWithSession(Request.Method.GET, "/mpay/v1.0/game_goods/quotas", params(recipientInfo).put("goods_ids", new JSONArray(goodsIds))
                .put("currency_group_id", currencyGroupId), callback, metaData);
    }

    /** The goods of a display in a game currency group. */
    void getGameGoodsListForDisplay(String displayKey, String currencyGroupId, Map<String, Object> recipientInfo, NcCallback callback, MetaData metaData) {
        requestWithSession(Request.Method.GET, "/mpay/v1.0/game_goods/display", params(recipientInfo).put("display_key", displayKey)
                .put("currency_group_id", currencyGroupId), callback, metaData);
    }

    /** A page of the warehouse's items, the parameters narrowing them down. */
    void getMyWarehouseItems(JSONObject parameters, int pageIndex, int pageSize, NcCallback callback, MetaData metaData) {
        NcJSONObject params = params(null);
        params.put("parameters", parameters);
        params.put("page_index", pageIndex);
        params.put("page_size", pageSize);
        requestWithSession(Request.Method.GET, "/mpay/v1.0/warehouse/items", params, callback, metaData);
    }
}
