/*
 * Drives the item-trade API through the Unity bridge's callApi, which takes one JSON string
 * carrying the HTTP method, path and body and answers with a message that data and error unpack.
 * Each test starts with an initialized SDK, a Unity activity and a logged-in session, so the
 * session error can only be reached after an explicit logout.
 */
package com.sybenex.android.mop;

import static com.sybenex.android.mop.SdkTestSupport.data;
import static com.sybenex.android.mop.SdkTestSupport.error;
import static com.sybenex.android.mop.SdkTestSupport.await;
import static com.sybenex.android.mop.SdkTestSupport.initializeWithApiGate;
import static com.sybenex.android.mop.SdkTestSupport.login;
import static com.sybenex.android.mop.SdkTestSupport.unity;
import static com.sybenex.android.mop.SdkTestSupport.unityActivity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sybenex.android.mop.unity.NcItemTradeUnity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** NcItemTrade through its Unity bridge, against the stand-in item-trade API. */
@RunWith(RobolectricTestRunner.class)
public class ItemTradeTest {
    @Before
    public void setUp() throws Exception {
        initializeWithApiGate();
        unityActivity();
        login("alice");
    }

    /**
     * The body is spliced in raw, so it must already be JSON text; callers pass "null" for no
     * body, since an empty string would leave the message invalid. Method and path are quoted but
     * not escaped.
     */
    private static JSONObject call(String method, String path, String body) throws Exception {
        return unity(NcItemTradeUnity::callApi, "{\"Params\":{\"http_method\":\"" + method + "\",\"path\":\"" + path + "\",\"body\":" + body + "}}");
    }

    @Test
    public void itemsAreListedAddedChangedAndRemoved() throws Exception {
        // Counting first lets the later length check hold whatever items already exist.
        int before = data(call("GET", "/itemtrade/v1.0/items", "null")).getJSONArray("items").length();
        JSONObject added = data(call("POST", "/itemtrade/v1.0/items", "{\"name\":\"Chrome bumper\",\"price\":300}"));
        // The seller is the logged-in game account, G-1001 for the login made in setUp.
        assertEquals("G-1001", added.getString("seller"));
        String path = "/itemtrade/v1.0/items/" + added.getString("item_id");
        assertEquals("Chrome bumper", data(call("GET", path, "null")).getString("name"));
        // The lowercase "get" is still answered with the list, so the method name is not matched
        // case-sensitively.
        assertEquals(before + 1, data(call("get", "/itemtrade/v1.0/items", "null")).getJSONArray("items").length());

        assertEquals(250, data(call("PUT", path, "{\"price\":250}")).getInt("price"));
        data(call("DELETE", path, "null"));
        // Once deleted, the same path answers with error code 3010 instead of data.
        assertEquals(3010, error(call("GET", path, "null")));
    }

    @Test
    public void pathsMethodsJsonAndSessionErrors() throws Exception {
        // Logout comes last so the path, method and JSON checks before it still run with a
        // session.
        assertEquals(NcError.Error.ITEM_TRADE_INVALID_API_PATH.getErrorCode(), error(call("GET", "/storage/v1.0/buckets", "null")));
        assertEquals(NcError.Error.INVALID_PARAMETER.getErrorCode(), error(call("PATCH", "/itemtrade/v1.0/items", "null")));
        assertEquals(NcError.Error.INVALID_JSON_DATA.getErrorCode(), error(unity(NcItemTradeUnity::callApi, "{}")));
        await(NcAuth::logout);
        assertEquals(NcError.Error.NOT_LOGGED_IN.getErrorCode(), error(call("GET", "/itemtrade/v1.0/items", "null")));
    }
}
