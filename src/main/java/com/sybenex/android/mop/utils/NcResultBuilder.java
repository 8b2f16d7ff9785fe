/*
 * Wraps each outcome in an NcResult that holds either data or an error NcJSONObject. The success
 * builders fill only data. Every error builder funnels into buildError(NcJSONObject), which leaves
 * data null. The overloads differ only in which NcJSONObject factory shapes the error: a domain
 * with an enum, a raw code and message, or an HTTP response.
 */
package com.sybenex.android.mop.utils;

import com.sybenex.android.mop.NcError;
import com.sybenex.android.mop.NcResult;
import com.sybenex.android.mop.apigate.HttpResponse;
import com.sybenex.android.mop.apigate.NcJSONObject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the NcResult of every SDK call.
 */
public class NcResultBuilder {
    private static final String TAG = "NcResultBuilder";

    public static NcResult buildSuccess() {
        // A success without a payload still carries an empty object, so its data is not null.
        return new NcResult(new NcJSONObject(), null);
    }

    public static NcResult buildSuccess(JSONObject data) {
        return new NcResult(toNcJSONObject(data), null);
    }

    public static NcResult buildError(int apiDomain, NcError.Error error) {
        return buildError(NcJSONObject.buildError(apiDomain, error));
    }

    public static NcResult buildError(int apiDomain, NcError.Error error, String message) {
        return buildError(NcJSONObject.buildError(apiDomain, error, message));
    }

    public static NcResult buildError(int apiDomain, int errorCode, String message) {
        return buildError(NcJSONObject.buildError(apiDomain, errorCode, message));
    }

    /** The server's error of the response; INVALID_RESPONSE_DATA when it holds none. */
    public static NcResult buildError(int apiDomain, HttpResponse response) {
        return buildError(NcJSONObject.buildNpError(apiDomain, response));
    }

    /** The error is already in the SDK shape. */
    public static NcResult buildError(NcJSONObject error) {
        return new NcResult(null, error);
    }

    public static NcResult build(NcJSONObject data, NcJSONObject error) {
        return new NcResult(data, error);
    }

    private static NcJSONObject toNcJSONObject(JSONObject data) {
        // A null stays null and an NcJSONObject is returned as the same instance. Any other
        // JSONObject is copied by reparsing its text.
        if (data == null || data instanceof NcJSONObject) {
            return (NcJSONObject) data;
        }
        try {
            return new NcJSONObject(data.toString());
        } catch (JSONException e) {
            // A copy that fails to parse still answers success, with empty data, after being
            // logged.
            LogUtils.e(TAG, "Exception : ", e);
            return new NcJSONObject();
        }
    }
}
