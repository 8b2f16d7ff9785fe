package com.sybenex.android.mop;

import com.sybenex.android.mop.apigate.BaseHttpRequest;

import org.json.JSONObject;

/**
 * A request to the API gate with the API gate's time-out.
 */
class NcHttpRequest extends BaseHttpRequest {
    NcHttpRequest(int method, String route, JSONObject params, NcAccessToken accessToken, Listener listener) {
        this(method, route, params, accessToken, null, null, listener);
    }

    NcHttpRequest(int method, String route, JSONObject params, NcAccessToken accessToken, Integer requestType, ResponseType responseType, Listener listener) {
        super(method, route, params, accessToken, requestType, responseType, NcEnvironment.get().getApiGateTimeout(), listener);
    }
}
