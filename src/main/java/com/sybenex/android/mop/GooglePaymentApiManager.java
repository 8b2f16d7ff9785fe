package com.sybenex.android.mop;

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

    private static void post(String route, NcJSONObject requestData, BaseHttpRequest.Listener listener, MetaData metaData) {
        new NcHttpRequest(1, route, requestData, new NcAccessToken(NcAccessToken.Type.SESSION, NcPreference.getSession()), listener).execute(metaData);
    }

    private static void get(String route, NcJSONObject requestData, BaseHttpRequest.Listener listener, MetaData metaData) {
        new NcHttpRequest(0, route, requestData, new NcAccessToken(NcAccessToken.Type.SESSION, NcPreference.getSession()), listener).execute(metaData);
    }

    void requestPayPromoComplete(NcJSONObject requestData, BaseHttpRequest.Listener listener, MetaData metaData) {
        post("/mpay/v1.0/payment/promo/complete/google", requestData, listener, metaData);
    }

    void requestPayCompleteUnfinishedOrders(NcJSONObject requestData, BaseHttpRequest.Listener listener, MetaData metaData) {
        post("/mpay/v1.0/payment/complete/google/unfinished", requestData, listener, metaData);
    }

    /** The refunded payments of the user: {"rebillings":[…]}. */
    void getRebillingList(NcJSONObject requestData, BaseHttpRequest.Listener listener, MetaData metaData) {
        get("/mpay/v1.0/rebilling", requestData, listener, metaData);
    }

    /** How many refunded payments await re-payment, and the limit. */
    void getRebillingCount(BaseHttpRequest.Listener listener, MetaData metaData) {
        NcJSONObject requestData = new NcJSONObject();
        requestData.put("app_id", NcMobileSdk.getAppIdInternal());
        requestData.put("pg_id", NcEnvironment.get().getPgId());
        get("/mpay/v1.0/rebilling/count", requestData, listener, metaData);
    }
}
