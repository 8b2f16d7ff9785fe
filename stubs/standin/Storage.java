/*
 * Part of the platform's stand-in server: the storage service's buckets and objects, and the
 * configuration server's whitelist check.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class Storage {
    /** A server error code: the key asked for does not exist. */
    static final int KEY_NOT_FOUND = 3010;

    /** bucket name → object name → value (JSON text). */
    private final Map<String, Map<String, String>> mBuckets = new LinkedHashMap<>();
    /** "app id + ' ' + check value" of each whitelisted device. */
    private final List<String> mWhitelist = new ArrayList<>();

    Storage(PlatformServer server, JSONObject data) throws JSONException {
        JSONObject buckets = data.getJSONObject("buckets");
        for (Iterator<String> b = buckets.keys(); b.hasNext(); ) {
            String bucket = b.next();
            JSONObject objects = buckets.getJSONObject(bucket);
            Map<String, String> stored = new LinkedHashMap<>();
            for (Iterator<String> o = objects.keys(); o.hasNext(); ) {
                String name = o.next();
                stored.put(name, objects.get(name).toString());
            }
            mBuckets.put(bucket, stored);
        }
        JSONObject whitelist = data.getJSONObject("whitelist");
        for (Iterator<String> a = whitelist.keys(); a.hasNext(); ) {
            String appId = a.next();
            JSONArray values = whitelist.getJSONArray(appId);
            for (int i = 0; i < values.length(); i++) {
                mWhitelist.add(appId + " " + values.getString(i));
            }
        }

        server.route("GET", "/storage/v1\\.0/buckets/objects;multi", this::getMultipleObjects);
        server.route("GET", "/storage/v1\\.0/buckets/([^/;]+)/objects/([^/;]+)",
                call -> new JSONObject().put("bucket_name", call.path(1)).put("name", call.path(2)).put("value", value(call.path(1), call.path(2))));
        server.route("POST", "/mobile_config/v1\\.0/whitelist/check", call -> new JSONObject().put("whitelist_flag",
                mWhitelist.contains(call.params().optString("app_id") + " " + call.params().optString("check_value")) ? "1" : "0"));
    }

    private String value(String bucket, String name) throws PlatformServer.ServerError {
        Map<String, String> objects = mBuckets.get(bucket);
        String value = objects == null ? null : objects.get(name);
        if (value == null) {
            throw new PlatformServer.ServerError(404, KEY_NOT_FOUND, "Key not found : " + bucket + "/" + name);
        }
        return value;
    }

    /** The values of the bucket_name/object_name pairs of the query, in their order. */
    private JSONArray getMultipleObjects(PlatformServer.Call call) throws PlatformServer.ServerError, JSONException {
        List<String> buckets = call.query("bucket_name");
        List<String> names = call.query("object_name");
        JSONArray values = new JSONArray();
        for (int i = 0; i < Math.min(buckets.size(), names.size()); i++) {
            values.put(new JSONObject(value(buckets.get(i), names.get(i))));
        }
        return values;
    }
}
