/*
 * Drives the shop calls of NcShopUnity the way Unity would. Each call takes a JSON string whose
 * "Params" object holds the arguments, and the answer comes back as the Unity message for that
 * call, with data() taking out its payload. setUp initializes the SDK against the API gate,
 * creates the Unity activity and logs in "alice", in that order, before every test. The notice
 * helper handles the calls that open a dialog. Other tests check the quotas, lists and limits that
 * come back, that the recipient info sent in is echoed under recipient_info, and that malformed
 * input yields INVALID_JSON_DATA.
 */
package com.sybenex.android.mop;

import static com.sybenex.android.mop.SdkTestSupport.data;
import static com.sybenex.android.mop.SdkTestSupport.initializeWithApiGate;
import static com.sybenex.android.mop.SdkTestSupport.login;
import static com.sybenex.android.mop.SdkTestSupport.unity;
import static com.sybenex.android.mop.SdkTestSupport.unityCall;
import static com.sybenex.android.mop.SdkTestSupport.unityMessage;
import static com.sybenex.android.mop.SdkTestSupport.unityActivity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.sybenex.android.mop.unity.NcShopUnity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** NcShop through its Unity bridge. */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {
    /**
     * A JSON member, not a whole object, so each test splices it into Params after a comma;
     * game_server_id is sent as the string "7", and the echo is read back with getInt, which
     * accepts a number or a numeric string.
     */
    private static final String RECIPIENT = "\"recipientInfo\":{\"game_server_id\":\"7\",\"char_key\":\"c9\",\"char_name\":\"Tony\"}";

    @Before
    public void setUp() throws Exception {
        initializeWithApiGate();
        unityActivity();
        login("alice");
    }

    /** Shows a notice from Unity, presses one of its buttons and answers Unity's message. */
    private static JSONObject notice(SdkTestSupport.BridgeCall call, String json, int button, String message) throws Exception {
        // unityCall answers the callback id under which Unity's message is looked up once the
        // dialog has been answered.
        String callbackId = unityCall(call, json);
        // Runs the work posted to the main thread, including showing the dialog, so
        // getLatestAlertDialog finds this call's dialog.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A null message skips the text check, as for the restriction notice, whose wording this
        // test does not pin down.
        if (message != null) {
            assertEquals(message, shadowOf(dialog).getMessage().toString());
        }
        dialog.getButton(button).performClick();
        // The click's handler posts Unity's message through the main looper, so it must run before
        // unityMessage reads the answer.
        shadowOf(Looper.getMainLooper()).idle();
        return unityMessage(callbackId);
    }

    @Test
    public void theRefundNotices() throws Exception {
        // displayType 2 picks the wording that ends "keep playing without limits", and the
        // negative button answers status 0.
        assertEquals(0, data(notice(NcShopUnity::showAbnormalRefundAlert, "{\"Params\":{\"displayType\":2}}", DialogInterface.BUTTON_NEGATIVE,
                "Some purchases of yours were refunded after their items were given. Pay for them again to keep playing without limits."))
                .getInt("status"));
        // Without displayType the "before you buy more" wording is shown, and the positive button
        // answers status 1.
        assertEquals(1, data(notice(NcShopUnity::showAbnormalRefundAlert, "{\"Params\":{}}", DialogInterface.BUTTON_POSITIVE,
                "Some purchases of yours were refunded after their items were given. Please pay for them again before you buy more."))
                .getInt("status"));
        assertTrue(notice(NcShopUnity::showAbnormalRefundRestriction, "{\"Params\":{}}", DialogInterface.BUTTON_POSITIVE, null).getBoolean("result"));
    }

    @Test
    public void quotasAndDisplaysEchoTheRecipient() throws Exception {
        JSONObject payment = data(unity(NcShopUnity::getPaymentGoodsQuotas, "{\"Params\":{\"goodsKeys\":[\"gems_550\"]," + RECIPIENT + "}}"));
        assertEquals(5, payment.getJSONArray("quotas").getJSONObject(0).getInt("limit"));
        assertEquals("Tony", payment.getJSONObject("recipient_info").getString("char_name"));

        // Three goods ids are asked for but two quotas come back, so not every id gets a quota
        // entry.
        JSONObject game = data(unity(NcShopUnity::getGameGoodsQuotas,
                "{\"Params\":{\"goodsIds\":[\"fuel_can\",\"turbo\",\"vip_day\"],\"currencyGroupId\":\"gold\"," + RECIPIENT + "}}"));
        JSONArray quotas = game.getJSONArray("quotas");
        assertEquals(2, quotas.length());
        assertEquals(1, quotas.getJSONObject(1).getInt("remaining"));
        assertEquals(7, game.getJSONObject("recipient_info").getInt("game_server_id"));

        JSONObject display = data(unity(NcShopUnity::getGameGoodsListForDisplay,
                "{\"Params\":{\"displayKey\":\"garage\",\"currencyGroupId\":\"gold\"," + RECIPIENT + "}}"));
        // Compared as exact JSON text, so the field set, their order and the price 120 must all
        // match.
        assertEquals("[{\"goods_id\":\"fuel_can\",\"name\":\"Fuel can\",\"price\":120}]", display.getJSONArray("goods").toString());
        assertEquals("c9", display.getJSONObject("recipient_info").getString("char_key"));
    }

    @Test
    public void policyWarehouseAndLimits() throws Exception {
        assertEquals(3, data(unity(NcShopUnity::getAbnormalRefundPolicyInfo, "{\"Params\":{}}")).getInt("limit"));
        // The page index sent in, 0, is echoed back as page_index.
        assertEquals(0, data(unity(NcShopUnity::getMyWarehouseItems, "{\"Params\":{\"parameters\":{},\"pageIndex\":0,\"pageSize\":5}}")).getInt("page_index"));
        assertEquals(2, data(unity(NcShopUnity::getLimits, "{\"Params\":{}}")).getJSONArray("limits").length());
        // A second recipient without char_name, to show the echo works when a field is left out.
        String recipient = "\"recipientInfo\":{\"game_server_id\":\"8\",\"char_key\":\"shop-test\"}";
        JSONObject registered = data(unity(NcShopUnity::registerMyLimit, "{\"Params\":{\"limitId\":\"monthly_100\"," + recipient + "}}"));
        assertEquals("monthly_100", registered.getString("limit_id"));
        assertEquals("shop-test", registered.getJSONObject("recipient_info").getString("char_key"));
        // getMyLimit answers the limit that registerMyLimit stored just before, so these two calls
        // must keep this order.
        assertEquals("monthly_100", data(unity(NcShopUnity::getMyLimit, "{\"Params\":{" + recipient + "}}")).getString("limit_id"));
    }

    @Test
    public void aJsonErrorAnswersInvalidJsonData() throws Exception {
        JSONObject message = unity(NcShopUnity::getGameGoodsQuotas, "not json");
        assertFalse(message.getBoolean("result"));
        assertEquals(NcError.Error.INVALID_JSON_DATA.getErrorCode(), message.getJSONObject("error").getInt("error"));
        // The JSON is well formed, but game_server_id "seven" is not a number, and that too
        // answers INVALID_JSON_DATA rather than a parameter error.
        message = unity(NcShopUnity::getPaymentGoodsQuotas, "{\"Params\":{\"goodsKeys\":[\"gems_550\"],\"recipientInfo\":{\"game_server_id\":\"seven\"}}}");
        assertEquals(NcError.Error.INVALID_JSON_DATA.getErrorCode(), message.getJSONObject("error").getInt("error"));
    }
}
