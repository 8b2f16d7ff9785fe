/*
 * Sends results to Unity and turns JSON parameters from Unity into Java maps, lists and arrays.
 * sendMessage adds the call's id to the result's JSON and passes the text through UnitySendMessage
 * to the named game object and method. sendJsonErrorMessage wraps unparsable input in an error
 * result and sends it the same way. The map converters throw on a missing or unconvertible value,
 * while the list converters fall back to defaults.
 */
package com.sybenex.android.mop.unity.utils;

import com.sybenex.android.mop.NcDomain;
import com.sybenex.android.mop.NcError;
import com.sybenex.android.mop.NcResult;
import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.NcResultBuilder;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The Unity side of the bridges: replies to Unity and the conversions of its JSON parameters.
 * Unity receives the result's JSON with the call's id under "_callbackId":
 * {"_callbackId":"7","result":true,"data":{…}} or {"_callbackId":"7","result":false,"error":{…}}.
 */
public class UnityUtils {
    private static final String TAG = "UnityUtils";

    public static void sendMessage(String unityObjectName, String unityCallbackName, NcResult result, String callbackId) {
        JSONObject message = result.toJsonObject();
        try {
            message.put("_callbackId", callbackId);
        } catch (JSONException e) {
            LogUtils.e(TAG, "Exception : ", e);
        }
        UnityPlayer.UnitySendMessage(unityObjectName, unityCallbackName, message.toString());
    }

    public static void sendJsonErrorMessage(String tag, String unityObjectName, String unityCallbackName, NcDomain domain,
                                            NcError.Error error, String jsonParamsString, String callbackId) {
        LogUtils.e(tag, "Invalid json : %s", jsonParamsString);
        // The raw input goes into the error message sent to Unity as well as into the log.
        NcResult result = NcResultBuilder.buildError(domain.getCode(), error, "Invalid json : " + jsonParamsString);
        sendMessage(unityObjectName, unityCallbackName, result, callbackId);
    }

    public static void printJsonErrorMessage(NcDomain domain, JSONException e) {
        LogUtils.e(TAG, "%s : JSONException %s", domain, e.getMessage());
    }

    public static Map<String, String> getStringMapFromJsonObject(JSONObject json) throws JSONException {
        Map<String, String> map = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // getString turns non-string values into their text, e.g. 5 becomes "5"; a null value
            // throws and aborts the whole map.
            map.put(key, json.getString(key));
        }
        return map;
    }

    public static Map<String, Long> getLongMapFromJsonObject(JSONObject json) throws JSONException {
        Map<String, Long> map = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // getLong accepts numbers and numeric strings and truncates decimals, e.g. 3.9 gives
            // 3; any other value throws and aborts the whole map.
            map.put(key, json.getLong(key));
        }
        return map;
    }

    /** Null for a null array. */
    public static List<String> toJsonStringList(JSONArray array) {
        if (array == null) {
            return null;
        }
        List<String> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            // optString turns non-string entries into text instead of throwing.
            list.add(array.optString(i));
        }
        return list;
    }

    /** Null for a null array. */
    public static List<Integer> toJsonIntegerList(JSONArray array) {
        if (array == null) {
            return null;
        }
        List<Integer> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            // optInt gives 0 for an entry that is neither a number nor a numeric string, so a bad
            // entry becomes 0 instead of failing the list.
            list.add(array.optInt(i));
        }
        return list;
    }

    /** Null for a null array. */
    public static String[] getStringArrayFromJsonObject(JSONArray array) {
        List<String> list = toJsonStringList(array);
        // Passing an empty array lets toArray allocate a result of the right size.
        return list == null ? null : list.toArray(new String[0]);
    }
}
