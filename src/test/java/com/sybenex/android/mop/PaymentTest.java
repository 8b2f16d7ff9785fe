/*
 * Runs NcPaymentV2 purchases, restores, quotas and limits through its Unity bridge, with
 * PaidPlayStore as the billing side and the test server answering the payment APIs. Each test
 * starts initialized against the API gate, with a Unity activity and a newly logged-in player
 * whose random name keeps its server orders apart from those of other tests. data and error take
 * the result or the error code out of the message a Unity call returns. A purchase is paid only
 * after PaidPlayStore.install, and tearDown uninstalls it so the next test starts without one.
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
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.vending.billing.util.PaidPlayStore;
import com.sybenex.android.mop.unity.NcPaymentV2Unity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** NcPaymentV2 through its Unity bridge, against the Play billing stand-in and the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
    @Before
    public void setUp() throws Exception {
        initializeWithApiGate();
        unityActivity();
        login("player-" + UUID.randomUUID());
    }

    @After
    public void tearDown() {
        PaidPlayStore.uninstall();
    }

    @Test
    public void getItemsAnswersTheStoresDetails() throws Exception {
        // The unknown goods key is left out of the answer, so two keys give one item.
        JSONArray items = data(unity(NcPaymentV2Unity::getItems, "{\"Params\":{\"goodsKeys\":[\"gems_100\",\"unknown\"]}}")).getJSONArray("items");
        assertEquals(1, items.length());
        assertEquals("100 Gems", items.getJSONObject(0).getString("title"));
        // The price is in micros: 990000 is 0.99 in the store's currency.
        assertEquals(990000, items.getJSONObject(0).getLong("price_amount_micros"));
    }

    @Test
    public void anUnpaidPurchaseAnswersItsError() throws Exception {
        // With no store installed the purchase fails as IAB_PURCHASE_FAIL, and the store owns
        // nothing.
        JSONObject message = unity(NcPaymentV2Unity::purchase, "{\"Params\":{\"goodsKey\":\"gems_100\",\"goodsType\":1}}");
        assertEquals(NcError.Error.IAB_PURCHASE_FAIL.getErrorCode(), error(message));
        assertEquals(0, PaidPlayStore.ownedCount());
    }

    @Test
    public void aPaidPurchaseIsCompletedAndConsumed() throws Exception {
        // Installing with a null payload lets the purchase be paid; the order completes and the
        // purchase is consumed, so nothing stays owned.
        PaidPlayStore.install(null);
        JSONObject order = data(unity(NcPaymentV2Unity::purchase, "{\"Params\":{\"goodsKey\":\"gems_550\",\"goodsType\":1}}")).getJSONObject("order_datum");
        assertEquals(2, order.getInt("status"));
        assertEquals("gems_550", order.getString("goods_key"));
        // A completed order is expected to have status 2 and a payment key in Google Play's "GPA."
        // order form.
        assertTrue(order.getString("payment_key").startsWith("GPA."));
        assertEquals(0, PaidPlayStore.ownedCount());
        // The payment log arrives asynchronously, so it is polled for; the price is logged in
        // micros as a string, "4990000" for 4.99 USD.
        JSONObject logged = sdkPaymentLog("order_id", order.getString("payment_id"));
        assertEquals("gems_550", logged.getString("product_id"));
        assertEquals("4990000", logged.getString("price"));
        assertEquals("USD", logged.getString("currency_code"));

        // The completed payment is expected first among the player's warehouse items.
        JSONObject warehouse = data(unity(NcPaymentV2Unity::getMyWarehouseItems, "{\"Params\":{\"parameters\":{},\"pageIndex\":0,\"pageSize\":10}}"));
        assertEquals(order.getString("payment_id"), warehouse.getJSONArray("items").getJSONObject(0).getString("payment_id"));
    }

    @Test
    public void aPurchaseTheServerRefusesIsConsumedBeforeTheAnswer() throws Exception {
        // The installed payload names a payment other than the order's, so the server refuses with
        // 6801, yet the purchase is still consumed before that error is answered.
        PaidPlayStore.install("{\"pid\":\"another-payment\"}");
        assertEquals(6801, error(unity(NcPaymentV2Unity::purchase, "{\"Params\":{\"goodsKey\":\"gems_100\",\"goodsType\":1}}")));
        assertEquals(0, PaidPlayStore.ownedCount());
    }

    @Test
    public void restoreCompletesTheUnfinishedPurchases() throws Exception {
        PaidPlayStore.install(null);
        // The order is created directly, so that the server knows a payment id the store can then
        // own unfinished.
        NcResult ordered = await(cb -> GooglePaymentManager.get().createOrder("gems_100", 1, null, null, cb,
                MetaData.get().setApiInfo("test", "createOrder", NcDomain.NcPaymentV2_Purchase)));
        String paymentId = ordered.getData().getJSONObject("order_datum").getString("payment_id");
        // Two unfinished purchases: gems_100 with a payload pointing at that order, and
        // starter_pack with an empty payload.
        PaidPlayStore.own("gems_100", "{\"pid\":\"" + paymentId + "\"}");
        PaidPlayStore.own("starter_pack", "");

        JSONObject restored = data(unity(NcPaymentV2Unity::restore, "{\"Params\":{}}"));
        JSONArray success = restored.getJSONArray("success");
        // Both are expected to succeed: the empty-payload one first, marked as a promotion, then
        // the ordered one with status 2; both are consumed.
        assertEquals(2, success.length());
        assertEquals(0, restored.getJSONArray("fail").length());
        assertTrue(success.getJSONObject(0).getBoolean("is_promo"));
        assertEquals("starter_pack", success.getJSONObject(0).getString("goods_key"));
        assertEquals(paymentId, success.getJSONObject(1).getString("payment_id"));
        assertEquals(2, success.getJSONObject(1).getInt("status"));
        assertEquals(0, PaidPlayStore.ownedCount());
    }

    /** The SDK payment event with the value under the key, once the MAP log has it. */
    private static JSONObject sdkPaymentLog(String key, String value) throws Exception {
        // Polls up to 300 rounds, scanning the MAP logs from the newest back for an sdk_payment
        // event with a matching value under key, and idles the main looper and sleeps 10 ms
        // between rounds so pending log writes can run.
        for (int attempt = 0; attempt < 300; attempt++) {
            JSONArray logs = SdkTestSupport.mapLogs();
            for (int i = logs.length() - 1; i >= 0; i--) {
                if ("sdk_payment".equals(logs.getJSONObject(i).optString("event_type")) && value.equals(logs.getJSONObject(i).optString(key))) {
                    return logs.getJSONObject(i);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Fails the test once the rounds, at least 3 seconds of sleeps, pass without the event.
        throw new AssertionError("no sdk_payment event with " + key + " " + value);
    }

    @Test
    public void aPurchaseOfAPaymentTheServerDoesNotKnowIsConsumedAndLogged() throws Exception {
        // A random payment id the server never issued, owned unfinished by the store.
        String paymentId = "unknown-" + UUID.randomUUID();
        PaidPlayStore.own("gems_100", "{\"pid\":\"" + paymentId + "\"}");
        JSONObject restored = data(unity(NcPaymentV2Unity::restore, "{\"Params\":{}}"));
        // Restore reports no success but still consumes the purchase, and logs it as
        // unfinished_orders_error_finish with error code 6805.
        assertEquals(0, restored.getJSONArray("success").length());
        assertEquals(0, PaidPlayStore.ownedCount());
        JSONObject logged = sdkPaymentLog("payment_id", paymentId);
        assertEquals("unfinished_orders_error_finish", logged.getString("log_type"));
        assertEquals(6805, logged.getInt("np_error_code"));
    }

    @Test
    public void aScreenClosedWhileTheServerCompletesThePurchaseAnswersOnce() throws Exception {
        PaidPlayStore.install(null);
        List<NcResult> answers = new ArrayList<>();
        // Called directly so that every answer lands in the list, where a second answer would show
        // as a second entry.
        NcPaymentV2.purchase(SdkTestSupport.activity(), "gems_100", 1, null, answers::add, null);
        // Waits up to 500 rounds for the SDK to start its screen.
        for (int i = 0; i < 500 && shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The screen closes as soon as it has started the completion, before the server answers.
        Robolectric.buildActivity(NcActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity())
                .create().start().stop().destroy();
        // Idles at least 50 rounds even after an answer, so a late duplicate would still be
        // caught, and up to 100 while none has come.
        for (int i = 0; i < 100 && (i < 50 || answers.isEmpty()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(1, answers.size());
        // Exactly one answer, and not an error, even though its screen was destroyed first.
        assertFalse(answers.get(0).toString(), answers.get(0).hasError());
    }

    @Test
    public void quotasLimitsAndPolicy() throws Exception {
        JSONObject quotas = data(unity(NcPaymentV2Unity::getItemQuotas,
                "{\"Params\":{\"goodsKeys\":[\"starter_pack\"],\"recipientInfo\":{\"game_server_id\":\"101\",\"char_key\":\"c1\",\"char_name\":\"Vito\"}}}"));
        assertEquals(1, quotas.getJSONArray("quotas").getJSONObject(0).getInt("remaining"));
        // game_server_id is sent as the string "101" and comes back as the number 101.
        assertEquals(101, quotas.getJSONObject("recipient_info").getInt("game_server_id"));

        assertEquals(0, data(unity(NcPaymentV2Unity::getAbnormalRefundPolicyInfo, "{\"Params\":{}}")).getInt("count"));
        assertEquals(2, data(unity(NcPaymentV2Unity::getLimits, "{\"Params\":{}}")).getJSONArray("limits").length());
        String recipient = "\"recipientInfo\":{\"game_server_id\":\"101\",\"char_key\":\"c1\"}";
        // A new player has no limit, so limit_id is JSON null.
        assertTrue(data(unity(NcPaymentV2Unity::getMyLimit, "{\"Params\":{" + recipient + "}}")).isNull("limit_id"));
        data(unity(NcPaymentV2Unity::registerMyLimit, "{\"Params\":{\"limitId\":\"monthly_50\"," + recipient + "}}"));
        assertEquals("monthly_50", data(unity(NcPaymentV2Unity::getMyLimit, "{\"Params\":{" + recipient + "}}")).getString("limit_id"));
        // With monthly_50 registered, registering weekly_1 answers the server error 6800.
        assertEquals(6800, error(unity(NcPaymentV2Unity::registerMyLimit, "{\"Params\":{\"limitId\":\"weekly_1\"," + recipient + "}}")));
    }

    @Test
    public void jsonErrorsAndCallsWithoutALogin() throws Exception {
        // A message without the Params wrapper is INVALID_JSON_DATA, and so is a game_server_id
        // that is not a whole number.
        assertEquals(NcError.Error.INVALID_JSON_DATA.getErrorCode(), error(unity(NcPaymentV2Unity::getItems, "{\"goodsKeys\":[]}")));
        assertEquals(NcError.Error.INVALID_JSON_DATA.getErrorCode(), error(unity(NcPaymentV2Unity::getMyLimit, "{\"Params\":{\"recipientInfo\":{\"game_server_id\":\"1.5\"}}}")));
        // After logout, a call that needs a login answers NOT_LOGGED_IN in its message.
        await(NcAuth::logout);
        assertEquals(NcError.Error.NOT_LOGGED_IN.getErrorCode(), error(unity(NcPaymentV2Unity::getLimits, "{\"Params\":{}}")));
    }
}
