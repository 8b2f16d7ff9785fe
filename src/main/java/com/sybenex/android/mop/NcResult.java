package com.sybenex.android.mop;

import com.sybenex.android.mop.apigate.NcJSONObject;

import org.json.JSONObject;

/**
 * The result of an SDK call: data on success, an error {"error", "message", "domain"} otherwise.
 * Its JSON form is {"result":true,"data":{…}} or {"result":false,"error":{…}}.
 */
public class NcResult {
    private final NcJSONObject mData;
    private final NcJSONObject mError;

    public NcResult(NcJSONObject data, NcJSONObject error) {
        mData = data != null ? data : new NcJSONObject();
        mError = error;
    }

    /** Never null: an error result has empty data. */
    public NcJSONObject getData() {
        return mData;
    }

    public NcJSONObject getError() {
        return mError;
    }

    public boolean hasError() {
        return mError != null;
    }

    public JSONObject toJsonObject() {
        NcJSONObject json = new NcJSONObject();
        json.put("result", !hasError());
        if (hasError()) {
            json.put("error", mError);
        } else {
            json.put("data", mData);
        }
        return json;
    }

    public String toJsonString() {
        return toJsonObject().toString();
    }

    @Override
    public String toString() {
        return toJsonString();
    }
}
