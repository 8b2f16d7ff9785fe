/*
 * Sends MAP log events through the Unity logger bridge and reads what the server received from
 * SdkTestSupport.mapLogs, checking fields on the newest entries. Attribute setters store values
 * that show up on the next event sent. Custom events are held back until a configured count is
 * reached unless marked immediate. tearDown turns the MAP log back on because one test switches it
 * off, and the setting would otherwise carry into later tests.
 */
package com.sybenex.android.mop;

import static com.sybenex.android.mop.SdkTestSupport.initializeWithApiGate;
import static com.sybenex.android.mop.SdkTestSupport.unity;
import static com.sybenex.android.mop.SdkTestSupport.unityActivity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sybenex.android.mop.unity.NcLoggerUnity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;

/** NcLogger through its Unity bridge, against the stand-in MAP log. */
@RunWith(RobolectricTestRunner.class)
public class LoggerTest {
    @Before
    public void setUp() throws Exception {
        initializeWithApiGate();
        unityActivity();
    }

    @After
    public void tearDown() {
        NcMobileSdk.setEnableMapLog(true);
    }

    private static JSONArray received() throws Exception {
        return SdkTestSupport.mapLogs();
    }

    /**
     * Needs at least one received log; on an empty array the index is -1 and getJSONObject throws.
     */
    private static JSONObject last() throws Exception {
        JSONArray logs = received();
        return logs.getJSONObject(logs.length() - 1);
    }

    /**
     * Fails the test with the whole message as its text when result is false, and returns only the
     * data part, where bridge-side counts such as queued and received are read.
     */
    private static JSONObject send(SdkTestSupport.BridgeCall call, String params) throws Exception {
        JSONObject message = unity(call, "{\"Params\":" + params + "}");
        assertTrue(message.toString(), message.getBoolean("result"));
        return message.getJSONObject("data");
    }

    @Test
    public void theAttributesSetAppearOnTheNextEvent() throws Exception {
        // Return values of these setters are not checked; their effect is proven on the start
        // event sent next.
        NcLoggerUnity.setUserId("{\"Params\":{\"userId\":\"U-77\"}}");
        NcLoggerUnity.setReferrer("{\"Params\":{\"referrer\":\"friend\"}}");
        NcLoggerUnity.setStore("{\"Params\":{\"store\":\"google\"}}");
        NcLoggerUnity.setUserLevel("{\"Params\":{\"userLevel\":12}}");
        NcLoggerUnity.setUserGroup("{\"Params\":{\"userGroup1\":\"racers\",\"userGroup2\":\"night\"}}");
        NcLoggerUnity.setAbInfo("{\"Params\":{\"abInfo\":{\"menu\":\"B\"}}}");
        send(NcLoggerUnity::sendStartLog, "{\"userData1\":{\"mode\":\"story\"},\"userData2\":{\"coins\":40}}");

        // Params keys come out as snake_case event keys, e.g. userGroup2 to user_group_2, abInfo
        // to ab_info and userData2 to user_data_2.
        JSONObject event = last();
        assertEquals("start", event.getString("event_type"));
        assertEquals("U-77", event.getString("user_id"));
        assertEquals("friend", event.getString("referrer"));
        assertEquals("google", event.getString("store"));
        assertEquals(12, event.getInt("user_level"));
        assertEquals("night", event.getString("user_group_2"));
        assertEquals("B", event.getJSONObject("ab_info").getString("menu"));
        assertEquals(40, event.getJSONObject("user_data_2").getLong("coins"));
        // app_id is not set in this test; it comes from the initialization in setUp.
        assertEquals("security", event.getString("app_id"));

        // Only map_log_max_count is accepted here; flush_seconds and an empty parameters object
        // both answer false.
        assertTrue(NcLoggerUnity.setConfiguration("{\"Params\":{\"parameters\":{\"map_log_max_count\":2}}}"));
        assertFalse(NcLoggerUnity.setConfiguration("{\"Params\":{\"parameters\":{\"flush_seconds\":9}}}"));
        assertFalse(NcLoggerUnity.setConfiguration("{\"Params\":{}}"));
    }

    @Test
    public void eachEventReachesTheServer() throws Exception {
        send(NcLoggerUnity::sendInstallLog, "{}");
        assertEquals("install", last().getString("event_type"));
        send(NcLoggerUnity::sendEndLog, "{}");
        assertEquals("end", last().getString("event_type"));
        send(NcLoggerUnity::sendPurchaseLog, "{\"goodsName\":\"100 Gems\",\"goodsId\":\"gems_100\",\"price\":0.99,\"currencyCode\":\"USD\",\"campaignId\":\"winter\"}");
        // A delta of 0 means the price must arrive exactly as 0.99.
        assertEquals(0.99, last().getDouble("price"), 0);
        assertEquals("winter", last().getString("campaign_id"));
        send(NcLoggerUnity::sendAbLog, "{\"eventName\":\"menu-test\",\"value1\":1,\"value2\":3}");
        assertEquals("menu-test", last().getString("ab_seq"));
        send(NcLoggerUnity::sendCampaignViewLog, "{\"campaignId\":\"c-1\",\"duration\":15}");
        assertEquals(15, last().getLong("viewing_time"));
        send(NcLoggerUnity::sendCampaignClickLog, "{\"campaignId\":\"c-1\"}");
        assertEquals("campaign_click", last().getString("event_type"));
        send(NcLoggerUnity::sendPushLog, "{\"pushId\":\"p-5\"}");
        assertEquals("p-5", last().getString("push_id"));
        // The bridge reports one received event, and the event carries a latency of zero or more
        // milliseconds.
        assertTrue(send(NcLoggerUnity::sendLatencyLog, "{}").getInt("received") == 1);
        assertTrue(last().getLong("latency_ms") >= 0);
    }

    @Test
    public void customEventsWaitForTheConfiguredCountUnlessImmediate() throws Exception {
        // With a count of 2 the first non-immediate event answers queued 1 and is not sent; the
        // second reaches the count and both are sent together, the first as the second-to-last
        // entry. The random suffix keeps the contains check from matching an older entry.
        NcEnvironment.get().setMapLogMaxCount(2);
        String first = "race-" + UUID.randomUUID();
        assertEquals(1, send(NcLoggerUnity::sendCustomLog, "{\"name\":\"race\",\"category\":\"" + first + "\",\"param1\":\"track 3\",\"immediately\":false}").getInt("queued"));
        assertFalse(received().toString().contains(first));
        send(NcLoggerUnity::sendCustomLog, "{\"name\":\"race\",\"category\":\"second\",\"values\":{\"laps\":3},\"immediately\":false}");
        JSONArray logs = received();
        // The category param is sent as event_id.
        assertEquals(first, logs.getJSONObject(logs.length() - 2).getString("event_id"));
        assertEquals(3, last().getJSONObject("values").getLong("laps"));

        // immediately true sends at once, without waiting for the count.
        send(NcLoggerUnity::sendCustomLog, "{\"name\":\"shop\",\"category\":\"now\",\"immediately\":true}");
        assertEquals("now", last().getString("event_id"));
    }

    @Test
    public void aNewRunQueuesCustomEventsUpToTheStoredCount() throws Exception {
        // With the environment count at 0, the count of 2 stored in preferences still governs
        // queueing, so the first event waits and the second sends both.
        NcEnvironment.get().setMapLogMaxCount(0);
        NcPreference.putMapLogMaxCount(2);
        String first = "stored-" + UUID.randomUUID();
        assertEquals(1, send(NcLoggerUnity::sendCustomLog, "{\"name\":\"race\",\"category\":\"" + first + "\",\"immediately\":false}").getInt("queued"));
        assertFalse(received().toString().contains(first));
        send(NcLoggerUnity::sendCustomLog, "{\"name\":\"race\",\"category\":\"second\",\"immediately\":false}");
        assertTrue(received().toString().contains(first));
    }

    @Test
    public void aMapLogSwitchedOffAndJsonErrors() throws Exception {
        // A disabled MAP log answers DISABLE_LOG; it is switched back on before the next call so
        // the JSON check is not masked by that error.
        NcMobileSdk.setEnableMapLog(false);
        JSONObject message = unity(NcLoggerUnity::sendStartLog, "{\"Params\":{}}");
        assertEquals(NcError.Error.DISABLE_LOG.getErrorCode(), message.getJSONObject("error").getInt("error"));
        NcMobileSdk.setEnableMapLog(true);
        // A message without the Params wrapper answers INVALID_JSON_DATA.
        message = unity(NcLoggerUnity::sendPurchaseLog, "{\"goodsName\":\"x\"}");
        assertEquals(NcError.Error.INVALID_JSON_DATA.getErrorCode(), message.getJSONObject("error").getInt("error"));
    }
}
