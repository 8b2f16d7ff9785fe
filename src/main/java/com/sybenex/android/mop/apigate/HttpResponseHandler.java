/*
 * Receives Volley's success and error callbacks for one BaseHttpRequest and reports back through
 * that request's onResponse, passing either data with a null error or null data with an error. A
 * success body is parsed according to the request's response type. A failure is mapped in order: a
 * JSON error body from the server, then time-out, then lost connectivity, then an HTTP status,
 * then a generic network error.
 */
package com.sybenex.android.mop.apigate;

import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.sybenex.android.mop.NcError;
import com.sybenex.android.mop.NcMobileSdk;
import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.NcDeviceUtils;

import org.json.JSONArray;
import org.json.JSONException;

import java.nio.charset.StandardCharsets;

/**
 * Turns Volley's answer into the request's data or error. An object body becomes the data, an
 * array body the data's {@link NcJSONObject#KEY_ARRAY}; an error body is the server's error
 * {"error":code,…}; time-out, no connection and other failures become the SDK's network errors.
 */
class HttpResponseHandler implements Response.Listener<String>, Response.ErrorListener {
    private static final String TAG = "HttpResponseHandler";

    private final BaseHttpRequest mRequest;

    HttpResponseHandler(BaseHttpRequest request) {
        mRequest = request;
    }

    @Override
    public void onResponse(String body) {
        NcJSONObject data;
        try {
            if (mRequest.getResponseType() == BaseHttpRequest.ResponseType.array) {
                data = new NcJSONObject();
                // An empty body counts as an empty array, or below as an empty object, rather than
                // as a parse failure.
                data.put(NcJSONObject.KEY_ARRAY, new JSONArray(body.isEmpty() ? "[]" : body));
            } else {
                data = body.isEmpty() ? new NcJSONObject() : new NcJSONObject(body);
            }
        } catch (JSONException e) {
            LogUtils.e(TAG, "Invalid response : %s", body);
            // A body that does not parse as the expected kind, such as an array where an object is
            // expected, becomes INVALID_RESPONSE_DATA.
            mRequest.onResponse(null, NcError.buildErrorJsonObject(NcError.Error.INVALID_RESPONSE_DATA, null));
            return;
        }
        mRequest.onResponse(data, null);
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {
        mRequest.onResponse(null, toError(volleyError));
    }

    private NcJSONObject toError(VolleyError volleyError) {
        NetworkResponse response = volleyError.networkResponse;
        // A server body is used only when it parses as an object holding the error key; a 500 with
        // an HTML body is logged and then falls through to the checks below.
        if (response != null && response.data != null && response.data.length > 0) {
            String body = new String(response.data, StandardCharsets.UTF_8);
            try {
                NcJSONObject error = new NcJSONObject(body);
                if (error.has(NcError.KEY_ERROR)) {
                    return error;
                }
            } catch (JSONException e) {
                LogUtils.e(TAG, "Invalid error response %d : %s", response.statusCode, body);
            }
        }
        if (volleyError instanceof TimeoutError) {
            return NcError.buildErrorJsonObject(NcError.Error.NETWORK_TIMEOUT, null);
        }
        // Connectivity is checked again for errors that Volley did not classify as no-connection,
        // so a failure while offline reports NETWORK_NO_CONNECTION rather than a server or generic
        // error.
        if (volleyError instanceof NoConnectionError || !NcDeviceUtils.isAvailableNetwork(NcMobileSdk.getApplicationContext())) {
            return NcError.buildErrorJsonObject(NcError.Error.NETWORK_NO_CONNECTION, null);
        }
        if (response != null) {
            // Reached with a response but no usable error body while the network is up: a 503 with
            // an empty body gives UNAVAILABLE_SERVER with "HTTP 503".
            return NcError.buildErrorJsonObject(NcError.Error.UNAVAILABLE_SERVER, "HTTP " + response.statusCode);
        }
        return NcError.buildErrorJsonObject(NcError.Error.NETWORK_ERROR, volleyError.toString());
    }
}
