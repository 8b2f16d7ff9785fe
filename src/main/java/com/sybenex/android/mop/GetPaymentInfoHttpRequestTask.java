/*
 * Asks the server, with the session, for one payment's details: execute builds a GET route whose
 * query comes from the request data and passes it, with the data and the listener, to
 * BaseManager.requestWithSession.
 */
package com.sybenex.android.mop;

import com.android.volley.Request;
import com.sybenex.android.mop.apigate.BaseHttpRequest;
import com.sybenex.android.mop.apigate.HttpRequestTask;
import com.sybenex.android.mop.apigate.NcJSONObject;

/**
 * The server's information of one payment, by its payment_id, pg_id and game_account_id, which
 * also stand in the route's query.
 */
class GetPaymentInfoHttpRequestTask extends HttpRequestTask {
    private final NcJSONObject mRequestData;
    private final MetaData mMetaData;

    GetPaymentInfoHttpRequestTask(NcJSONObject requestData, MetaData metaData) {
        mRequestData = requestData;
        mMetaData = metaData;
    }

    @Override
    public void execute(BaseHttpRequest.Listener listener) {
        // Only the two string ids are URL-encoded; pg_id is read as an integer and formatted as
        // one, so it needs no encoding.
        String route = String.format("/mpay/v1.0/payment/info?payment_id=%s&pg_id=%s&game_account_id=%s",
                Utils.UrlEncode(mRequestData.optString("payment_id")), mRequestData.optInt("pg_id"),
                Utils.UrlEncode(mRequestData.optString("game_account_id")));
        BaseManager.requestWithSession(Request.Method.GET, route, mRequestData, null, listener, mMetaData);
    }
}
