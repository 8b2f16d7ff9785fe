/*
 * Relays Unity storage requests to NcStorage. Each public method posts to the current Unity
 * activity's UI thread, parses jsonParamsString into SdkParams, pulls out bucket and object
 * arguments, and calls the matching NcStorage method with params.getMetaData() as its last
 * argument. Every NcResult goes back unchanged through UnityUtils.sendMessage with the caller's
 * callbackId. A JSONException while reading the parameters is answered with INVALID_JSON_DATA
 * under the method's own NcDomain, and NcStorage is then not called. The class has only static
 * members and cannot be instantiated.
 */
package com.sybenex.android.mop.unity;

import com.sybenex.android.mop.NcCallback;
import com.sybenex.android.mop.NcDomain;
import com.sybenex.android.mop.NcError;
import com.sybenex.android.mop.NcResult;
import com.sybenex.android.mop.NcStorage;
import com.sybenex.android.mop.unity.utils.SdkParams;
import com.sybenex.android.mop.unity.utils.UnityUtils;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NcStorageUnity {
	/**
	 * Passed as the first argument of every UnityUtils.sendJsonErrorMessage call in this class.
	 */
	private static final String TAG = "NcStorageUnity";

	/**
	 * Private so the class is used only through its static methods.
	 */
	private NcStorageUnity() {}

	/**
	 * Fetches the single bucket named by bucketName.
	 */
	public static void getBucket(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					SdkParams params = new SdkParams(jsonParamsString);
					String bucketName = params.getString("bucketName");
					NcStorage.getBucket(bucketName, new NcCallback() {
						@Override
						public void onCompleted(NcResult result) {
							UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
						}
					}, params.getMetaData());
				} catch(JSONException e) {
					UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcStorage_GetBucket, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
				}
			}
		});
	}

	/**
	 * Lists buckets as a window of count entries starting at offset. Both values are read as ints
	 * and passed through with no range check here.
	 */
	public static void getBuckets(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					SdkParams params = new SdkParams(jsonParamsString);
					int offset = params.getInt("offset");
					int count = params.getInt("count");
					NcStorage.getBuckets(offset, count, new NcCallback() {
						@Override
						public void onCompleted(NcResult result) {
							UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
						}
					}, params.getMetaData());
				} catch(JSONException e) {
					UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcStorage_GetBuckets, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
				}
			}
		});
	}

	/**
	 * Fetches one object identified by bucketName and objectName, both read from the top level of
	 * the parameters.
	 */
	public static void getBucketObject(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					SdkParams params = new SdkParams(jsonParamsString);
					String bucketName = params.getString("bucketName");
					String objectName = params.getString("objectName");
					NcStorage.getBucketObject(bucketName, objectName, new NcCallback() {
						@Override
						public void onCompleted(NcResult result) {
							UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
						}
					}, params.getMetaData());
				} catch(JSONException e) {
					UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcStorage_GetBucketObject, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
				}
			}
		});
	}

	/**
	 * Lists objects in bucketName, paged the same way as getBuckets with offset and count.
	 */
	public static void getBucketObjects(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					SdkParams params = new SdkParams(jsonParamsString);
					String bucketName = params.getString("bucketName");
					int offset = params.getInt("offset");
					int count = params.getInt("count");
					NcStorage.getBucketObjects(bucketName, offset, count, new NcCallback() {
						@Override
						public void onCompleted(NcResult result) {
							UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
						}
					}, params.getMetaData());
				} catch(JSONException e) {
					UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcStorage_GetBucketObjects, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
				}
			}
		});
	}

	/**
	 * Accepts entries keyed BucketName and ObjectName from Unity, and rewrites each into a new
	 * object keyed bucket_name and object_name before passing the array on.
	 */
	public static void getMultipleBucketObjects(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					SdkParams params = new SdkParams(jsonParamsString);
					JSONArray bucketObjects = params.getJsonArray("bucketObjectNames");
					JSONObject bucketObjectNames;

					// Order is preserved. For example, [{"BucketName":"b","ObjectName":"o"}]
					// becomes [{"bucket_name":"b","object_name":"o"}], and an empty input array
					// yields an empty array.
					JSONArray bucketObjectNamesArray = new JSONArray();
					for(int i = 0; i < bucketObjects.length(); i++) {
						bucketObjectNames = bucketObjects.getJSONObject(i);
						// getJSONObject and getString throw JSONException for a non-object entry
						// or a missing key, so one bad entry rejects the whole request.
						String bucketName = bucketObjectNames.getString("BucketName");
						String objectName = bucketObjectNames.getString("ObjectName");

						JSONObject bucketObjectNamesObject = new JSONObject();
						bucketObjectNamesObject.put("bucket_name", bucketName);
						bucketObjectNamesObject.put("object_name", objectName);

						bucketObjectNamesArray.put(bucketObjectNamesObject);
					}

					NcStorage.getMultipleBucketObjects(bucketObjectNamesArray, new NcCallback() {
						@Override
						public void onCompleted(NcResult result) {
							UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
						}
					}, params.getMetaData());
				} catch(JSONException e) {
					UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcStorage_GetMultipleBucketObjects, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
				}
			}
		});
	}

	/**
	 * Adds an object whose bucket, name and value come from the nested bucketObject. Inside it the
	 * keys are bucket_name, name and value, not the object_name used elsewhere.
	 */
	public static void addBucketObject(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					SdkParams params = new SdkParams(jsonParamsString);
					JSONObject bucketObject = params.getJsonObject("bucketObject");
					String bucketName = bucketObject.getString("bucket_name");
					String objectName = bucketObject.getString("name");
					String objectValue = bucketObject.getString("value");
					// The top-level metadata object is its own argument to addBucketObject. It is
					// separate from params.getMetaData(), which still goes last as in the other
					// methods.
					JSONObject metaData = params.getJsonObject("metadata");
					NcStorage.addBucketObject(bucketName, objectName, objectValue, metaData, new NcCallback() {
						@Override
						public void onCompleted(NcResult result) {
							UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
						}
					}, params.getMetaData());
				} catch(JSONException e) {
					UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcStorage_AddBucketObject, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
				}
			}
		});
	}

	public static void updateBucketObject(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					SdkParams params = new SdkParams(jsonParamsString);
					JSONObject bucketObject = params.getJsonObject("bucketObject");
					String bucketName = bucketObject.getString("bucket_name");
					String objectName = bucketObject.getString("name");
					String objectValue = bucketObject.getString("value");
					// expirationSeconds is read from the top level of the parameters, not from
					// bucketObject.
					int expirationSeconds = params.getInt("expirationSeconds");
					NcStorage.updateBucketObject(bucketName, objectName, objectValue, expirationSeconds, new NcCallback() {
						@Override
						public void onCompleted(NcResult result) {
							UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
						}
					}, params.getMetaData());
				} catch(JSONException e) {
					UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcStorage_UpdateBucketObject, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
				}
			}
		});
	}

	/**
	 * Only bucket_name and name are read from bucketObject; any value it holds is not used for
	 * removal.
	 */
	public static void removeBucketObject(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					SdkParams params = new SdkParams(jsonParamsString);
					JSONObject bucketObject = params.getJsonObject("bucketObject");
					String bucketName = bucketObject.getString("bucket_name");
					String objectName = bucketObject.getString("name");
					NcStorage.removeBucketObject(bucketName, objectName, new NcCallback() {
						@Override
						public void onCompleted(NcResult result) {
							UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
						}
					}, params.getMetaData());
				} catch(JSONException e) {
					UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcStorage_RemoveBucketObject, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
				}
			}
		});
	}
}
