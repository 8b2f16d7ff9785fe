package com.sybenex.android.mop;

import com.android.volley.Request;
import com.sybenex.android.mop.apigate.BaseHttpRequest;
import com.sybenex.android.mop.apigate.NcJSONObject;

/**
 * The payment server's requests of Google Play: the completion of promo and unfinished orders and
 * the refunded ("rebilling") payments. All carry the session.
 */
class GooglePaymentApiManager {
    private static GooglePaymentApiManager mInstance;

    static synchronized GooglePaymentApiManager get() {
        if (mInstance == null) {
            mInstance = new GooglePaymentApiManager();
        }
        return mInstance;
    }

    void requestPayPromoComplete(NcJSONObject requestData, BaseHttpRequest.Listener listener, MetaData metaData) {
        BaseManager.requestWithSession(Request.Method.POST, "/mpay/v1.0/payment/promo/complete/google", requestData, null, listener, metaData);
    }

    void requestPayCompleteUnfinishedOrders(NcJSONObject requestData, BaseHttpRequest.Listener listener, MetaData metaData) {
        BaseManager.requestWithSession(Request.Method.POST, "/mpay/v1.0/payment/complete/google/unfinished", requestData, null, listener, metaData);
    }

    /** The refunded payments of the user: {"rebillings":[…]}. */
    void getRebillingList(NcJSONObject requestData, BaseHttpRequest.Listener listener, MetaData metaData) {
        BaseManager.requestWithSession(Request.Method.GET, "/mpay/v1.0/rebilling", requestData, null, listener, metaData);
    }

    /** How many refunded payments await re-payment, and the limit. */
    void getRebillingCount(BaseHttpRequest.Listener listener, MetaData metaData) {
        NcJSONObject requestData = new NcJSONObject();
        requestData.put("app_id", NcMobileSdk.getAppIdInternal());
        requestData.put("pg_id", NcEnvironment.get().getPgId());
        BaseManager.requestWithSession(Request.Method.GET, "/mpay/v1.0/rebilling/count", requestData, null, listener, metaData);
    }
}
