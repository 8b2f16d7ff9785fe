package com.sybenex.android.mop.apigate;

import com.sybenex.android.mop.NcError;

import org.json.JSONException;
import org.json.JSONObject;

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
        return buildError(apiDomain, error.getErrorCode(), message == null || message.isEmpty() ? error.toString() : message);
    }

    public static NcJSONObject buildError(int apiDomain, int errorCode, String message) {
        NcJSONObject json = new NcJSONObject();
        json.put(NcError.KEY_ERROR, errorCode);
        json.put(NcError.KEY_MESSAGE, message);
        json.put(NcError.KEY_DOMAIN, apiDomain);
        return json;
    }

    @Override
    public NcJSONObject put(String name, boolean value) {
        try {
            super.put(name, value);
        } catch (JSONException ignored) {
        }
        return this;
    }

    @Override
    public NcJSONObject put(String name, double value) {
        try {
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
        try {
            super.put(name, value);
        } catch (JSONException ignored) {
        }
        return this;
    }
}
