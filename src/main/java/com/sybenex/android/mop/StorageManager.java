/*
 * Builds the storage service's REST routes for buckets and their objects and sends each call
 * through the inherited requestWithSession, along with the caller's callback and metadata. The
 * bucket and object helpers percent-encode names into the path. List calls add an offset/count
 * page as parameters. The multi-object read reshapes its array reply into an object before the
 * caller sees it.
 */
package com.sybenex.android.mop;

import android.net.Uri;

import com.android.volley.Request;
import com.sybenex.android.mop.apigate.BaseHttpRequest;
import com.sybenex.android.mop.apigate.NcJSONObject;
import com.sybenex.android.mop.utils.NcResultBuilder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The storage service's buckets and objects, through the API gate with the session.
 */
class StorageManager extends BaseManager {
    /**
     * Created on the first get and kept for the process; get is synchronized so two threads
     * calling it at once cannot each build an instance.
     */
    private static StorageManager mInstance;

    static synchronized StorageManager get() {
        if (mInstance == null) {
            mInstance = new StorageManager();
        }
        return mInstance;
    }

    /**
     * Uri.encode escapes every character outside the unreserved set, so a slash or a space in a
     * name stays inside one path segment: "my box" gives /storage/v1.0/buckets/my%20box.
     */
    private static String bucket(String bucketName) {
        return "/storage/v1.0/buckets/" + Uri.encode(bucketName);
    }

    private static String object(String bucketName, String objectName) {
        return bucket(bucketName) + "/objects/" + Uri.encode(objectName);
    }

    private static NcJSONObject page(int offset, int count) {
        return new NcJSONObject().put("offset", offset).put("count", count);
    }

    void getBucket(String bucketName, NcCallback callback, MetaData metaData) {
        requestWithSession(Request.Method.GET, bucket(bucketName), null, callback, metaData);
    }

    void getBuckets(int offset, int count, NcCallback callback, MetaData metaData) {
        requestWithSession(Request.Method.GET, "/storage/v1.0/buckets", page(offset, count), callback, metaData);
    }

    void getBucketObject(String bucketName, String objectName, NcCallback callback, MetaData metaData) {
        requestWithSession(Request.Method.GET, object(bucketName, objectName), null, callback, metaData);
    }

    void getBucketObjects(String bucketName, int offset, int count, NcCallback callback, MetaData metaData) {
        requestWithSession(Request.Method.GET, bucket(bucketName) + "/objects", page(offset, count), callback, metaData);
    }

    /** The values of several objects, in the order asked: {"objects":[…]}. */
    void getMultipleBucketObjects(JSONArray bucketObjectNames, final NcCallback callback, MetaData metaData) {
        // For entries {a,x} and {b,y} the loop gives
        // ?bucket_name=a&object_name=x&bucket_name=b&object_name=y, and an empty array leaves the
        // route ending in ?. These values go through URLEncoder, which turns a space into + rather
        // than the %20 of the path routes.
        StringBuilder route = new StringBuilder("/storage/v1.0/buckets/objects;multi?");
        for (int i = 0; i < bucketObjectNames.length(); i++) {
            JSONObject names = bucketObjectNames.optJSONObject(i);
            route.append(i == 0 ? "" : "&").append("bucket_name=").append(Utils.UrlEncode(names.optString("bucket_name")))
                    .append("&object_name=").append(Utils.UrlEncode(names.optString("object_name")));
        }
        // The array response type makes the response handler keep the JSON array body under
        // NcJSONObject.KEY_ARRAY. On success it is moved under "objects"; an error result reaches
        // the callback unchanged, and a null callback drops the result.
        requestWithSession(Request.Method.GET, route.toString(), null, BaseHttpRequest.ResponseType.array, new NcCallback() {
            @Override
            public void onCompleted(NcResult result) {
                if (!result.hasError()) {
                    result = NcResultBuilder.buildSuccess(new NcJSONObject().put("objects", result.getData().optJSONArray(NcJSONObject.KEY_ARRAY)));
                }
                if (callback != null) {
                    callback.onCompleted(result);
                }
            }
        }, metaData);
    }

    void addBucketObject(String bucketName, String objectName, String value, JSONObject objectMetadata, NcCallback callback, MetaData metaData) {
        // Android's JSONObject removes a key put with a null value, so a null objectMetadata sends
        // no metadata field.
        NcJSONObject params = new NcJSONObject().put("name", objectName).put("value", value).put("metadata", objectMetadata);
        requestWithSession(Request.Method.POST, bucket(bucketName) + "/objects", params, callback, metaData);
    }

    void updateBucketObject(String bucketName, String objectName, String value, int expirationSeconds, NcCallback callback, MetaData metaData) {
        // expiration_seconds is always sent, zero included.
        NcJSONObject params = new NcJSONObject().put("value", value).put("expiration_seconds", expirationSeconds);
        requestWithSession(Request.Method.PUT, object(bucketName, objectName), params, callback, metaData);
    }

    void removeBucketObject(String bucketName, String objectName, NcCallback callback, MetaData metaData) {
        requestWithSession(Request.Method.DELETE, object(bucketName, objectName), null, callback, metaData);
    }
}
