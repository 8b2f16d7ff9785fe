/*
 * Converts org.json trees into plain Java collections by mutual recursion. toMap and toList walk
 * their container and pass each element to toValue, which recurses into nested objects and arrays
 * and turns JSONObject.NULL into Java null. Strings, numbers and booleans are returned as they
 * are.
 */
package com.sybenex.android.mop.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * JSON to plain Java values: objects become maps, arrays lists, JSON null null.
 */
public class JsonUtils {
    public static Map<String, Object> toMap(JSONObject json) throws JSONException {
        Map<String, Object> map = new HashMap<>();
        // The map is a HashMap, so its iteration order does not follow the JSON key order.
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, toValue(json.get(key)));
        }
        return map;
    }

    public static List<Object> toList(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(toValue(array.get(i)));
        }
        return list;
    }

    private static Object toValue(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            return toList((JSONArray) value);
        }
        return value == JSONObject.NULL ? null : value;
    }
}
