package com.sybenex.android.mop.utils;

import com.sybenex.android.mop.NcError;
import com.sybenex.android.mop.NcResult;
import com.sybenex.android.mop.apigate.HttpResponse;
import com.sybenex.android.mop.apigate.NcJSONObject;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * Builds the NcResult of every SDK call.
 */
public class NcResultBuilder {
    private static final String TAG = "NcResultBuilder";

    public static NcResult buildSuccess() {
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

    /**
     * The server's error of the response under the API's domain, with the server's other fields
     * under "extras"; INVALID_RESPONSE_DATA when the response holds no error.
     */
    public static NcResult buildError(int apiDomain, HttpResponse response) {
        NcJSONObject serverError = response == null ? null : response.getError();
        if (serverError == null) {
            return buildError(apiDomain, NcError.Error.INVALID_RESPONSE_DATA);
        }
        NcJSONObject error = NcJSONObject.buildError(apiDomain, serverError.optInt(NcError.KEY_ERROR),
                serverError.optString("text", serverError.optString(NcError.KEY_MESSAGE)));
        NcJSONObject extras = new NcJSONObject();
        Iterator<String> keys = serverError.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (!key.equals(NcError.KEY_ERROR) && !key.equals("text") && !key.equals(NcError.KEY_MESSAGE)) {
                extras.put(key, serverError.opt(key));
            }
        }
        if (extras.length() > 0) {
            error.put(NcError.KEY_EXTRAS, extras);
        }
        return buildError(error);
    }

    /** The error is already in the SDK shape. */
    public static NcResult buildError(NcJSONObject error) {
        return new NcResult(null, error);
    }

    public static NcResult build(NcJSONObject data, NcJSONObject error) {
        return new NcResult(data, error);
    }

    private static NcJSONObject toNcJSONObject(JSONObject data) {
        if (data == null || data instanceof NcJSONObject) {
            return (NcJSONObject) data;
        }
        try {
            return new NcJSONObject(data.toString());
        } catch (JSONException e) {
            LogUtils.e(TAG, "Exception : ", e);
            return new NcJSONObject();
        }
    }
}
