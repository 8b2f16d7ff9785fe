/*
 * Part of the platform's stand-in server: the storage service's buckets of named objects (a
 * string value, metadata and an optional expiry) and the configuration server's whitelist check.
 * Reading takes any token; writing needs a session.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

class Storage {
    /** A server error code: the key asked for does not exist. */
    static final int KEY_NOT_FOUND = 3010;

    private static class StoredObject {
        final String mValue;
        final JSONObject mMetadata;
        final long mExpiresAt;

        StoredObject(String value, JSONObject metadata, long expiresAt) {
            mValue = value;
            mMetadata = metadata;
            mExpiresAt = expiresAt;
        }
    }

    private final Accounts mAccounts;
    /** bucket name → object name → object. */
    private final Map<String, Map<String, StoredObject>> mBuckets = new TreeMap<>();
    /** "app id + ' ' + check value" of each whitelisted device. */
    private final List<String> mWhitelist = new ArrayList<>();

    Storage(PlatformServer server, Accounts accounts, JSONObject data) throws JSONException {
        mAccounts = accounts;
        JSONObject buckets = data.getJSONObject("buckets");
        for (Iterator<String> b = buckets.keys(); b.hasNext(); ) {
            String bucket = b.next();
            JSONObject objects = buckets.getJSONObject(bucket);
            for (Iterator<String> o = objects.keys(); o.hasNext(); ) {
                String name = o.next();
                bucket(bucket).put(name, new StoredObject(objects.get(name).toString(), null, 0));
            }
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
        server.route("GET", "/storage/v1\\.0/buckets", call -> {
            JSONArray list = new JSONArray();
            for (String name : page(new ArrayList<>(mBuckets.keySet()), call)) {
                list.put(bucketInfo(name));
            }
            return new JSONObject().put("buckets", list).put("total_count", mBuckets.size());
        });
        server.route("GET", "/storage/v1\\.0/buckets/([^/;]+)", call -> bucketInfo(existingBucket(call.path(1))));
        server.route("GET", "/storage/v1\\.0/buckets/([^/;]+)/objects", call -> {
            Map<String, StoredObject> objects = liveObjects(existingBucket(call.path(1)));
            JSONArray list = new JSONArray();
            for (String name : page(new ArrayList<>(objects.keySet()), call)) {
                list.put(object(call.path(1), name));
            }
            return new JSONObject().put("bucket_name", call.path(1)).put("objects", list).put("total_count", objects.size());
        });
        server.route("GET", "/storage/v1\\.0/buckets/([^/;]+)/objects/([^/;]+)", call -> object(call.path(1), call.path(2)));
        server.route("POST", "/storage/v1\\.0/buckets/([^/;]+)/objects", call -> {
            mAccounts.gameAccountId(call.token());
            String name = call.params().optString("name");
            bucket(call.path(1)).put(name, new StoredObject(call.params().optString("value"), call.params().optJSONObject("metadata"), 0));
            return object(call.path(1), name);
        });
        server.route("PUT", "/storage/v1\\.0/buckets/([^/;]+)/objects/([^/;]+)", call -> {
            mAccounts.gameAccountId(call.token());
            StoredObject old = stored(call.path(1), call.path(2));
            int seconds = call.params().optInt("expiration_seconds");
            bucket(call.path(1)).put(call.path(2), new StoredObject(call.params().optString("value"), old.mMetadata,
                    seconds > 0 ? System.currentTimeMillis() + seconds * 1000L : 0));
            return object(call.path(1), call.path(2));
        });
        server.route("DELETE", "/storage/v1\\.0/buckets/([^/;]+)/objects/([^/;]+)", call -> {
            mAccounts.gameAccountId(call.token());
            stored(call.path(1), call.path(2));
            mBuckets.get(call.path(1)).remove(call.path(2));
            return new JSONObject();
        });
        server.route("POST", "/mobile_config/v1\\.0/whitelist/check", call -> new JSONObject().put("whitelist_flag",
                mWhitelist.contains(call.params().optString("app_id") + " " + call.params().optString("check_value")) ? "1" : "0"));
    }

    private Map<String, StoredObject> bucket(String name) {
        return mBuckets.computeIfAbsent(name, key -> new TreeMap<>());
    }

    private String existingBucket(String name) throws PlatformServer.ServerError {
        if (!mBuckets.containsKey(name)) {
            throw new PlatformServer.ServerError(404, KEY_NOT_FOUND, "No bucket " + name);
        }
        return name;
    }

    /** The bucket's objects that have not expired. */
    private Map<String, StoredObject> liveObjects(String bucket) {
        Map<String, StoredObject> objects = new TreeMap<>(mBuckets.get(bucket));
        objects.values().removeIf(object -> object.mExpiresAt != 0 && object.mExpiresAt < System.currentTimeMillis());
        return objects;
    }

    private JSONObject bucketInfo(String name) throws JSONException {
        return new JSONObject().put("bucket_name", name).put("object_count", liveObjects(name).size());
    }

    /** The names of a list between the offset and count parameters. */
    private static List<String> page(List<String> names, PlatformServer.Call call) {
        int offset = Math.min(names.size(), Math.max(0, call.params().optInt("offset")));
        int count = call.params().optInt("count", names.size());
        return names.subList(offset, Math.min(names.size(), offset + Math.max(0, count)));
    }

    private StoredObject stored(String bucket, String name) throws PlatformServer.ServerError {
        StoredObject object = mBuckets.containsKey(bucket) ? liveObjects(bucket).get(name) : null;
        if (object == null) {
            throw new PlatformServer.ServerError(404, KEY_NOT_FOUND, "Key not found : " + bucket + "/" + name);
        }
        return object;
    }

    private JSONObject object(String bucket, String name) throws PlatformServer.ServerError, JSONException {
        StoredObject object = stored(bucket, name);
        JSONObject json = new JSONObject().put("bucket_name", bucket).put("name", name).put("value", object.mValue);
        if (object.mMetadata != null) {
            json.put("metadata", object.mMetadata);
        }
        if (object.mExpiresAt != 0) {
            json.put("expires_at", object.mExpiresAt);
        }
        return json;
    }

    /** The values of the bucket_name/object_name pairs of the query, in their order. */
    private JSONArray getMultipleObjects(PlatformServer.Call call) throws PlatformServer.ServerError, JSONException {
        List<String> buckets = call.query("bucket_name");
        List<String> names = call.query("object_name");
        JSONArray values = new JSONArray();
        for (int i = 0; i < Math.min(buckets.size(), names.size()); i++) {
            String value = stored(buckets.get(i), names.get(i)).mValue;
            values.put(value.startsWith("{") ? new JSONObject(value) : value);
        }
        return values;
    }
}
