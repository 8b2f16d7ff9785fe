/*
 * Drives NcStorageUnity through its Unity bridge, adding, reading, listing, updating and removing
 * bucket objects and reading bucket info. setUp initializes the SDK, creates the Unity activity
 * and logs in before every test. Each test works in its own randomly named bucket, so its counts
 * and listings see only its own objects. A removed object and an unknown bucket both answer error
 * 3010. Malformed JSON, an empty bucket name and a logged-out user each map to their own NcError
 * code.
 */
package com.sybenex.android.mop;

import static com.sybenex.android.mop.SdkTestSupport.data;
import static com.sybenex.android.mop.SdkTestSupport.error;
import static com.sybenex.android.mop.SdkTestSupport.initializeWithApiGate;
import static com.sybenex.android.mop.SdkTestSupport.login;
import static com.sybenex.android.mop.SdkTestSupport.unity;
import static com.sybenex.android.mop.SdkTestSupport.unityActivity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sybenex.android.mop.unity.NcStorageUnity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;

/** NcStorage through its Unity bridge, against the stand-in storage service. */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {
    /**
     * A fresh UUID for each test instance keeps objects from other tests or earlier runs out of
     * counts such as object_count 3.
     */
    private final String bucket = "saves-" + UUID.randomUUID();

    @Before
    public void setUp() throws Exception {
        initializeWithApiGate();
        unityActivity();
        login("alice");
    }

    /**
     * Builds the bucketName and objectName members used by the get calls; the name is inserted
     * without escaping, so it must not contain quotes.
     */
    private String object(String name) {
        return "\"bucketName\":\"" + bucket + "\",\"objectName\":\"" + name + "\"";
    }

    @Test
    public void anObjectIsAddedReadUpdatedAndRemoved() throws Exception {
        // The name holds a space and a plus sign, and later reads and listings must return it
        // exactly as given.
        JSONObject added = data(unity(NcStorageUnity::addBucketObject, "{\"Params\":{\"bucketObject\":{\"bucket_name\":\"" + bucket
                + "\",\"name\":\"slot 1+2\",\"value\":\"level=7\"},\"metadata\":{\"device\":\"phone\"}}}"));
        assertEquals("level=7", added.getString("value"));

        JSONObject read = data(unity(NcStorageUnity::getBucketObject, "{\"Params\":{" + object("slot 1+2") + "}}"));
        // The metadata given when adding comes back on a later read.
        assertEquals("phone", read.getJSONObject("metadata").getString("device"));
        JSONObject listed = data(unity(NcStorageUnity::getBucketObjects, "{\"Params\":{\"bucketName\":\"" + bucket + "\",\"offset\":0,\"count\":10}}"));
        assertEquals("slot 1+2", listed.getJSONArray("objects").getJSONObject(0).getString("name"));

        data(unity(NcStorageUnity::updateBucketObject, "{\"Params\":{\"bucketObject\":{\"bucket_name\":\"" + bucket
                + "\",\"name\":\"slot 1+2\",\"value\":\"level=8\"},\"expirationSeconds\":0}}"));
        assertEquals("level=8", data(unity(NcStorageUnity::getBucketObject, "{\"Params\":{" + object("slot 1+2") + "}}")).getString("value"));

        data(unity(NcStorageUnity::removeBucketObject, "{\"Params\":{\"bucketObject\":{\"bucket_name\":\"" + bucket + "\",\"name\":\"slot 1+2\"}}}"));
        // Once the object is removed, reading it answers error 3010, the same code an unknown
        // bucket gets below.
        assertEquals(3010, error(unity(NcStorageUnity::getBucketObject, "{\"Params\":{" + object("slot 1+2") + "}}")));
    }

    @Test
    public void bucketsAndSeveralObjects() throws Exception {
        for (String name : new String[]{"a", "b", "c"}) {
            // Adds objects a, b and c with values aa, bb and cc, and null metadata, which the add
            // call accepts.
            data(unity(NcStorageUnity::addBucketObject, "{\"Params\":{\"bucketObject\":{\"bucket_name\":\"" + bucket
                    + "\",\"name\":\"" + name + "\",\"value\":\"" + name + name + "\"},\"metadata\":null}}"));
        }
        assertEquals(3, data(unity(NcStorageUnity::getBucket, "{\"Params\":{\"bucketName\":\"" + bucket + "\"}}")).getInt("object_count"));
        JSONObject buckets = data(unity(NcStorageUnity::getBuckets, "{\"Params\":{\"offset\":0,\"count\":100}}"));
        assertTrue(buckets.getJSONArray("buckets").toString().contains(bucket));
        // With offset 1 over three objects, one is skipped and two remain; count 5 only caps the
        // number returned.
        assertEquals(2, data(unity(NcStorageUnity::getBucketObjects, "{\"Params\":{\"bucketName\":\"" + bucket + "\",\"offset\":1,\"count\":5}}"))
                .getJSONArray("objects").length());

        // These entries use BucketName and ObjectName with capitals, unlike the other calls'
        // bucketName and objectName.
        JSONObject several = data(unity(NcStorageUnity::getMultipleBucketObjects, "{\"Params\":{\"bucketObjectNames\":[{\"BucketName\":\""
                + bucket + "\",\"ObjectName\":\"c\"},{\"BucketName\":\"" + bucket + "\",\"ObjectName\":\"a\"}]}}"));
        // Values come back in request order, c then a, not in the order they were stored.
        assertEquals("[\"cc\",\"aa\"]", several.getJSONArray("objects").toString());
        assertEquals(3010, error(unity(NcStorageUnity::getBucket, "{\"Params\":{\"bucketName\":\"no-such-bucket\"}}")));
    }

    @Test
    public void errorsOfTheCalls() throws Exception {
        // Valid JSON without the Params wrapper still answers INVALID_JSON_DATA.
        assertEquals(NcError.Error.INVALID_JSON_DATA.getErrorCode(), error(unity(NcStorageUnity::getBuckets, "{\"offset\":0}")));
        assertEquals(NcError.Error.INVALID_PARAMETER.getErrorCode(), error(unity(NcStorageUnity::getBucket, "{\"Params\":{\"bucketName\":\"\"}}")));
        // After logout the same call answers NOT_LOGGED_IN instead of reaching the storage
        // service.
        SdkTestSupport.await(NcAuth::logout);
        assertEquals(NcError.Error.NOT_LOGGED_IN.getErrorCode(), error(unity(NcStorageUnity::getBucket, "{\"Params\":{\"bucketName\":\"" + bucket + "\"}}")));
    }
}
