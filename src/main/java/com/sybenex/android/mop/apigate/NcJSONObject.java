/*
 * Extends org.json's JSONObject so puts can be chained without try blocks, and builds the SDK's
 * error objects. The buildError overloads all end in the one that writes the code, message and
 * domain. buildNpError turns a server error from an HttpResponse into that shape and keeps its
 * remaining fields under an extras key.
 */
package com.sybenex.android.mop.apigate;

import com.sybenex.android.mop.NcError;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * A JSONObject whose put methods throw nothing: a put that JSONObject refuses (a null key, a
 * non-finite number) is dropped.
 */
public class NcJSONObject extends JSONObject {
    /** Key under which a JSON array body is kept. */
    public static final String KEY_ARRAY = "_array";

    public NcJSONObject() {
        super();
    }

    public NcJSONObject(String json) throws JSONException {
        super(json);
    }

    /** An SDK error {"error":code,"message":message or name,"domain":apiDomain}. */
    public static NcJSONObject buildError(int apiDomain, NcError.Error error) {
        return buildError(apiDomain, error.getErrorCode(), error.toString());
    }

    public static NcJSONObject buildError(int apiDomain, NcError.Error error, String message) {
        // A null or empty message falls back to the error's toString.
        return buildError(apiDomain, error.getErrorCode(), message == null || message.isEmpty() ? error.toString() : message);
    }

    public static NcJSONObject buildError(int apiDomain, int errorCode, String message) {
        NcJSONObject json = new NcJSONObject();
        json.put(NcError.KEY_ERROR, errorCode);
        json.put(NcError.KEY_MESSAGE, message);
        json.put(NcError.KEY_DOMAIN, apiDomain);
        return json;
    }

    /**
     * The server's error of the response under the API's domain, its other fields under "extras";
     * INVALID_RESPONSE_DATA when the response holds no error.
     */
    public static NcJSONObject buildNpError(int apiDomain, HttpResponse response) {
        // A null response, or a response with no error, yields INVALID_RESPONSE_DATA.
        NcJSONObject serverError = response == null ? null : response.getError();
        if (serverError == null) {
            return buildError(apiDomain, NcError.Error.INVALID_RESPONSE_DATA);
        }
        // The message comes from "text", else from the message key, else is empty; a missing code
        // becomes 0 through optInt.
        NcJSONObject error = buildError(apiDomain, serverError.optInt(NcError.KEY_ERROR),
                serverError.optString("text", serverError.optString(NcError.KEY_MESSAGE)));
        NcJSONObject extras = new NcJSONObject();
        Iterator<String> keys = serverError.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Every key except the code and the two message keys is copied to extras: a server
            // error with code 1001, text "bad" and retry 3 gives code 1001, message "bad", the
            // caller's domain and extras {"retry":3}.
            if (!key.equals(NcError.KEY_ERROR) && !key.equals("text") && !key.equals(NcError.KEY_MESSAGE)) {
                extras.put(key, serverError.opt(key));
            }
        }
        // Extras is added only when something was left over.
        if (extras.length() > 0) {
            error.put(NcError.KEY_EXTRAS, extras);
        }
        return error;
    }

    @Override
    public NcJSONObject put(String name, boolean value) {
        try {
            // JSONObject throws here only for a null name, so a put with a null name is dropped
            // and nothing changes.
            super.put(name, value);
        } catch (JSONException ignored) {
        }
        return this;
    }

    @Override
    public NcJSONObject put(String name, double value) {
        try {
            // NaN and infinite values, which JSONObject refuses, are dropped and the object is
            // left unchanged.
            super.put(name, value);
        } catch (JSONException ignored) {
        }
        return this;
    }

    @Override
    public NcJSONObject put(String name, int value) {
        try {
            super.put(name, value);
        } catch (JSONException ignored) {
        }
        return this;
    }

    @Override
    public NcJSONObject put(String name, long value) {
        try {
            super.put(name, value);
        } catch (JSONException ignored) {
        }
        return this;
    }

    @Override
    public NcJSONObject put(String name, Object value) {
        // A null value removes the name, as in JSONObject; a non-finite Number is dropped.
        try {
            super.put(name, value);
        } catch (JSONException ignored) {
        }
        return this;
    }
}
