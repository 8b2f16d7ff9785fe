/*
 * Wraps a JSON message whose "Params" object holds named arguments, and offers typed readers over
 * it. The constructor parses the text once. It keeps "Params" and its optional "_transactionInfo"
 * child, which getMetaData hands to MetaData. Readers differ on absent keys. Those guarded by
 * isNull return null for a missing or JSON-null key, the get-based ones throw JSONException, and
 * the opt-based ones return a default. getBundle turns a flat JSON object into an Android Bundle.
 */
package com.sybenex.android.mop.unity.utils;

import android.os.Bundle;

import com.sybenex.android.mop.MetaData;
import com.sybenex.android.mop.utils.JsonUtils;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SdkParams {
    private JSONObject _params;
    private JSONObject _metadata;

    /**
     * getJSONObject throws JSONException when "Params" is missing or is not an object. _metadata
     * is null when "_transactionInfo" is absent.
     */
    public SdkParams(String json) throws JSONException {
        JSONObject jsonObject = new JSONObject(json);
        _params = jsonObject.getJSONObject("Params");
        if (_params != null) {
            _metadata = _params.optJSONObject("_transactionInfo");
        }
    }

    public MetaData getMetaData() {
        return MetaData.fromJson(_metadata);
    }

    public boolean getBoolean(String key) throws JSONException {
        return _params.optBoolean(key, false);
    }

    public int getInt(String key) throws JSONException {
        return _params.getInt(key);
    }

    public String getString(String key) throws JSONException {
        return _params.isNull(key) ? null : _params.getString(key);
    }

    public long getLong(String key) throws JSONException {
        return _params.getLong(key);
    }

    public double getDouble(String key) throws JSONException {
        // Unlike optDouble below, a missing or non-numeric value comes back as NaN, not null.
        return _params.optDouble(key);
    }

    public Double optDouble(String key) throws JSONException {
        return _params.isNull(key) ? null : _params.getDouble(key);
    }

    public Map<String, Object> getObjectMap(String key) throws JSONException {
        return _params.isNull(key) ? null : JsonUtils.toMap(_params.getJSONObject(key));
    }
    
    public Map<String, String> getStringMap(String key) throws JSONException {
        return _params.isNull(key) ? null : UnityUtils.getStringMapFromJsonObject(_params.getJSONObject(key));
    }

    public Map<String, Long> getLongMap(String key) throws JSONException {
        return _params.isNull(key) ? null : UnityUtils.getLongMapFromJsonObject(_params.getJSONObject(key));
    }

    public List<String> getStringList(String key) throws JSONException {
        // This is guarded by has rather than isNull, so a key that is present with a JSON null
        // still reaches the converter, with optJSONArray giving null.
        return _params.has(key) ? UnityUtils.toJsonStringList(_params.optJSONArray(key)) : null;
    }

    public List<Integer> getIntegerList(String key) throws JSONException {
        return _params.has(key) ? UnityUtils.toJsonIntegerList(_params.optJSONArray(key)) : null;
    }

    public List<Object> getObjectList(String key) throws JSONException {
        return _params.isNull(key) ? null : JsonUtils.toList(_params.getJSONArray(key));
    }

    public String[] getStringArray(String key) throws JSONException {
        return UnityUtils.getStringArrayFromJsonObject(_params.optJSONArray(key));
    }

    public Bundle getBundle(String key) throws JSONException {
        JSONObject bundleJson = _params.optJSONObject(key);

        // An absent key, a JSON null or an empty object all give null instead of an empty Bundle.
        if (_params.isNull(key) || bundleJson.length() == 0)
            return null;

        Bundle params = new Bundle();

        for (Iterator<String> iterator = bundleJson.keys(); iterator.hasNext();) {
            String bundleKey = iterator.next();

            // Each value is probed as array, number and string. The first matching branch below
            // decides its Bundle type. Only a JSON number counts as a number, so a string of
            // digits stays a string.
            JSONArray paramJsonArray = bundleJson.optJSONArray(bundleKey);
            Double paramDouble = bundleJson.opt(bundleKey) instanceof Number ? bundleJson.optDouble(bundleKey) : Double.NaN;
            String paramString = bundleJson.optString(bundleKey);

            // Only the first element picks the array type. For example, [1, "x"] becomes the
            // double array {1.0, NaN}, because optDouble yields NaN for an element it cannot read
            // as a number.
            if (paramJsonArray != null && paramJsonArray.length() <= 0) {
                params.putStringArray(bundleKey, new String[]{});
            } else if (paramJsonArray != null && paramJsonArray.opt(0) instanceof Number) {
                double[] array = new double[paramJsonArray.length()];
                for (int i = 0; i < paramJsonArray.length(); i++){
                    array[i] = paramJsonArray.optDouble(i);
                }

                params.putDoubleArray(bundleKey, array);
            } else if(paramJsonArray != null &&  paramJsonArray.optString(0) != null) {
                String[] array = new String[paramJsonArray.length()];
                for (int i = 0; i < paramJsonArray.length(); i++){
                    array[i] = paramJsonArray.optString(i);
                }

                params.putStringArray(bundleKey, array);
            } else if (!paramDouble.isNaN()) {
                params.putDouble(bundleKey, paramDouble);
            } else if (paramString != null) {
                params.putString(bundleKey, paramString);
            } else {
                throw new JSONException("Unable to transform json to bundle " + key);
            }
        }
        return params;
    }

    public String getCallbackId() throws JSONException {
        // Returns null when the message has no "_callbackId" or has it as JSON null.
        return getString("_callbackId");
    }

    public JSONObject getJsonObject(String key) throws JSONException {
        return _params.isNull(key) ? null : _params.getJSONObject(key);
    }

    public JSONArray getJsonArray(String key) throws JSONException {
        return _params.isNull(key) ? null : _params.getJSONArray(key);
    }

    public boolean hasKey(String key) {
        return _params.has(key);
    }
}
