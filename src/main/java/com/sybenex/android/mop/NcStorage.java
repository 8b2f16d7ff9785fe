/*
 * Every public call follows the same four steps: it tags MetaData with the API's name and domain,
 * wraps the caller's callback with ApiLogHelper, checks its arguments through Validate, and only
 * if that passes hands the call to the StorageManager singleton. The wrapped callback goes to both
 * Validate and StorageManager, so a rejected call and the manager's answer reach the caller
 * through the same wrapper. The two private helpers hold the shared name checks. Paging numbers,
 * values, metadata and expirations are only logged and are passed on exactly as given.
 */
package com.sybenex.android.mop;

import com.sybenex.android.mop.internal.validate.NotEmptyValidator;
import com.sybenex.android.mop.internal.validate.NotNullValidator;
import com.sybenex.android.mop.internal.validate.Validate;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <pre>
 * The cloud storage of the game: buckets of named objects whose values are strings. Each call
 * answers the server's data, or its error (3010 for a key that does not exist).
 * </pre>
 */
public class NcStorage {
    /**
     * Passed to setApiInfo as the class name in every call's metadata.
     */
    private static final String TAG = "NcStorage";

    /** Validates with the SDK initialized and the bucket's name not empty. */
    private static boolean isValidBucket(NcCallback callback, MetaData metaData, String bucketName) {
        // Logs the bucket name and adds one non-empty check; the boolean decides whether the
        // caller goes on to StorageManager.
        return new Validate(callback, metaData).setLog("bucketName=%s", bucketName)
                .addValidator(new NotEmptyValidator("bucketName", bucketName)).isValid();
    }

    /** Validates with the SDK initialized and the bucket's and the object's names not empty. */
    private static boolean isValidObject(NcCallback callback, MetaData metaData, String bucketName, String objectName) {
        // Both names are checked, so an empty object name stops the call even when the bucket name
        // is valid.
        return new Validate(callback, metaData).setLog("bucketName=%s, objectName=%s", bucketName, objectName)
                .addValidator(new NotEmptyValidator("bucketName", bucketName))
                .addValidator(new NotEmptyValidator("objectName", objectName)).isValid();
    }

    public static void getBucket(String bucketName, NcCallback callback, MetaData metaData) {
        // Reassigns metaData so that the tagged instance is the one that is validated, wrapped and
        // forwarded.
        metaData = MetaData.get(metaData).setApiInfo(TAG, "getBucket", NcDomain.NcStorage_GetBucket);
        // The callback is wrapped before validation, so even a call that fails its checks is
        // answered through the logging wrapper.
        NcCallback wrapped = ApiLogHelper.wrap(callback, metaData);
        if (isValidBucket(wrapped, metaData, bucketName)) {
            StorageManager.get().getBucket(bucketName, wrapped, metaData);
        }
    }

    /**
     * No name to check here; offset and count are put in the log but are not range-checked, so a
     * negative offset or a zero count goes to the manager unchanged.
     */
    public static void getBuckets(int offset, int count, NcCallback callback, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "getBuckets", NcDomain.NcStorage_GetBuckets);
        NcCallback wrapped = ApiLogHelper.wrap(callback, metaData);
        Validate validate = new Validate(wrapped, metaData);
        validate.setLog("offset=%d, count=%d", offset, count);
        // With no validators added, this runs only Validate's own checks.
        if (validate.isValid()) {
            StorageManager.get().getBuckets(offset, count, wrapped, metaData);
        }
    }

    public static void getBucketObject(String bucketName, String objectName, NcCallback callback, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "getBucketObject", NcDomain.NcStorage_GetBucketObject);
        NcCallback wrapped = ApiLogHelper.wrap(callback, metaData);
        if (isValidObject(wrapped, metaData, bucketName, objectName)) {
            StorageManager.get().getBucketObject(bucketName, objectName, wrapped, metaData);
        }
    }

    /**
     * Only the bucket name is checked; offset and count pass through untouched as in getBuckets.
     */
    public static void getBucketObjects(String bucketName, int offset, int count, NcCallback callback, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "getBucketObjects", NcDomain.NcStorage_GetBucketObjects);
        NcCallback wrapped = ApiLogHelper.wrap(callback, metaData);
        if (isValidBucket(wrapped, metaData, bucketName)) {
            StorageManager.get().getBucketObjects(bucketName, offset, count, wrapped, metaData);
        }
    }

    /** The values of several objects, [{bucket_name, object_name}] in order: {"objects":[…]}. */
    public static void getMultipleBucketObjects(JSONArray bucketObjectNames, NcCallback callback, MetaData metaData) {
        // Only the array itself must be non-null: an empty array passes, and the entries' bucket
        // and object names are not checked here.
        metaData = MetaData.get(metaData).setApiInfo(TAG, "getMultipleBucketObjects", NcDomain.NcStorage_GetMultipleBucketObjects);
        NcCallback wrapped = ApiLogHelper.wrap(callback, metaData);
        Validate validate = new Validate(wrapped, metaData);
        validate.setLog("bucketObjectNames=%s", bucketObjectNames);
        validate.addValidator(new NotNullValidator("bucketObjectNames", bucketObjectNames));
        if (validate.isValid()) {
            StorageManager.get().getMultipleBucketObjects(bucketObjectNames, wrapped, metaData);
        }
    }

    /**
     * value and objectMetadata are not validated and are forwarded as given, including null.
     */
    public static void addBucketObject(String bucketName, String objectName, String value, JSONObject objectMetadata,
                                       NcCallback callback, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "addBucketObject", NcDomain.NcStorage_AddBucketObject);
        NcCallback wrapped = ApiLogHelper.wrap(callback, metaData);
        if (isValidObject(wrapped, metaData, bucketName, objectName)) {
            StorageManager.get().addBucketObject(bucketName, objectName, value, objectMetadata, wrapped, metaData);
        }
    }

    /** Changes an object's value; it expires after the seconds given (0 for never). */
    public static void updateBucketObject(String bucketName, String objectName, String value, int expirationSeconds,
                                          NcCallback callback, MetaData metaData) {
        // expirationSeconds is not range-checked here; any int, including a negative one, reaches
        // the manager.
        metaData = MetaData.get(metaData).setApiInfo(TAG, "updateBucketObject", NcDomain.NcStorage_UpdateBucketObject);
        NcCallback wrapped = ApiLogHelper.wrap(callback, metaData);
        if (isValidObject(wrapped, metaData, bucketName, objectName)) {
            StorageManager.get().updateBucketObject(bucketName, objectName, value, expirationSeconds, wrapped, metaData);
        }
    }

    /**
     * Needs both names, like add and update.
     */
    public static void removeBucketObject(String bucketName, String objectName, NcCallback callback, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "removeBucketObject", NcDomain.NcStorage_RemoveBucketObject);
        NcCallback wrapped = ApiLogHelper.wrap(callback, metaData);
        if (isValidObject(wrapped, metaData, bucketName, objectName)) {
            StorageManager.get().removeBucketObject(bucketName, objectName, wrapped, metaData);
        }
    }
}
