/*
 * Checks NcMobileSdk.getConfiguration and the maintenance calls against the configuration server
 * set up by SdkTestSupport, with the SDK initialized for APP_ID at version 1.0.0 before each test.
 * The server answers differently by app version: a full configuration, answers that fail
 * validation, an unknown version with code 3010, and maintenance statuses 1 to 4. A configuration
 * answer also writes the API URL, login web URL, timeout and map-log limit into NcEnvironment,
 * where later calls read them. showMaintenanceInfo is checked through its AlertDialog, and the
 * callback answers after the dialog's button is pressed.
 */
package com.sybenex.android.mop;

import static com.sybenex.android.mop.SdkTestSupport.APP_ID;
import static com.sybenex.android.mop.SdkTestSupport.await;
import static com.sybenex.android.mop.SdkTestSupport.initialize;
import static com.sybenex.android.mop.SdkTestSupport.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;

import java.net.InetSocketAddress;
import java.util.Arrays;

/** NcMobileSdk's configuration and maintenance, against the stand-in configuration server. */
@RunWith(RobolectricTestRunner.class)
public class ConfigurationTest {
    @Before
    public void setUp() throws Exception {
        initialize(APP_ID, "1.0.0");
    }

    @Test
    public void getConfigurationAnswersTheAskedCustomFieldsAndStoresTheHosts() throws Exception {
        // Only the asked custom fields come back. "missing" is left out of the data rather than
        // answered as null.
        NcResult result = await(cb -> NcMobileSdk.getConfiguration("1.0.0", Arrays.asList("max_level", "missing"), cb));
        assertFalse(result.hasError());
        assertEquals("{\"max_level\":\"60\"}", result.getData().toString());
        assertEquals(server().getUrl(), NcEnvironment.get().getApiUrl());
        assertEquals(server().getUrl() + "/login", NcEnvironment.get().getLoginWebUrl());
        assertEquals(10000, NcEnvironment.get().getApiGateTimeout());
        assertEquals(3, NcEnvironment.get().getMapLogMaxCount());

        // An empty version with a null field list still answers success, with three custom fields.
        result = await(cb -> NcMobileSdk.getConfiguration("", null, cb));
        assertEquals(3, result.getData().length());
    }

    @Test
    public void getConfigurationErrors() throws Exception {
        NcResult unknown = await(cb -> NcMobileSdk.getConfiguration("9.9.9", null, cb));
        // Version 9.9.9 is expected to fail with code 3010, taken from the server's answer.
        assertEquals(3010, unknown.getError().getInt("error"));

        NcResult noConfig = await(cb -> NcMobileSdk.getConfiguration("4.0.0", null, cb));
        // For 4.0.0, and for 3.0.0 below, the answer does not fit the expected shape and is
        // reported as INVALID_JSON_DATA.
        assertEquals(NcError.Error.INVALID_JSON_DATA.getErrorCode(), noConfig.getError().getInt("error"));

        NcEnvironment.get().setApiUrl(null);
        NcResult noLoginWeb = await(cb -> NcMobileSdk.getConfiguration("3.0.0", null, cb));
        assertEquals(NcError.Error.INVALID_JSON_DATA.getErrorCode(), noLoginWeb.getError().getInt("error"));
        // Although the 3.0.0 call fails, the API URL cleared beforehand is written again from its
        // answer.
        assertEquals(server().getUrl(), NcEnvironment.get().getApiUrl());

        // A gateway's error without a body, on a device with neither mobile network nor Wi-Fi.
        HttpServer gateway = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A length of -1 tells HttpServer to send no body, so the 502 arrives empty before the
        // exchange is closed.
        gateway.createContext("/", exchange -> {
            exchange.sendResponseHeaders(502, -1);
            exchange.close();
        });
        gateway.start();
        ShadowConnectivityManager network = shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE));
        // Null network info for both mobile and Wi-Fi makes the device look offline. The failed
        // request is then expected as NETWORK_NO_CONNECTION rather than as the gateway's 502.
        network.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        network.setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        // Port 0 at bind time lets the OS pick a free port, which is read back here.
        NcEnvironment.get().setConfigurationServerUrl("http://127.0.0.1:" + gateway.getAddress().getPort());
        NcResult offline = await(cb -> NcMobileSdk.getConfiguration("1.0.0", null, cb));
        // Stopping with zero delay closes the gateway right after its one call.
        gateway.stop(0);
        assertEquals(NcError.Error.NETWORK_NO_CONNECTION.getErrorCode(), offline.getError().getInt("error"));

        NcEnvironment.get().setConfigurationServerUrl(null);
        // With no configuration server URL set, the call is expected to fail with
        // NOT_SET_SERVER_URL.
        NcResult noServer = await(cb -> NcMobileSdk.getConfiguration("1.0.0", null, cb));
        assertEquals(NcError.Error.NOT_SET_SERVER_URL.getErrorCode(), noServer.getError().getInt("error"));
    }

    @Test
    public void getMaintenanceInfoAnswersEachServiceStatus() throws Exception {
        // Status 1 carries only the status field. Statuses 2 to 4 add a message or a landing URL.
        assertEquals("{\"service_status\":1}", await(cb -> NcMobileSdk.getMaintenanceInfo("1.0.0", "en_US", cb)).getData().toString());

        NcResult maintenance = await(cb -> NcMobileSdk.getMaintenanceInfo("2.0.0", "ko_KR", cb));
        assertEquals(2, maintenance.getData().getInt("service_status"));
        // The message follows the locale. ko_KR gets the Korean text, and fr_FR gets the English
        // one.
        assertEquals("2.0.0 버전 점검 중입니다.", maintenance.getData().getString("message"));
        maintenance = await(cb -> NcMobileSdk.getMaintenanceInfo("2.0.0", "fr_FR", cb));
        assertEquals("Version 2.0.0 is under maintenance.", maintenance.getData().getString("message"));

        NcResult force = await(cb -> NcMobileSdk.getMaintenanceInfo("3.0.0", "en_US", cb));
        assertEquals(3, force.getData().getInt("service_status"));
        assertEquals(server().getUrl() + "/store", force.getData().getString("landing_url"));

        NcResult optional = await(cb -> NcMobileSdk.getMaintenanceInfo("4.0.0", "en_US", cb));
        assertEquals(4, optional.getData().getInt("service_status"));
        assertEquals("A new version is available.", optional.getData().getString("message"));

        assertEquals(3010, await(cb -> NcMobileSdk.getMaintenanceInfo("9.9.9", "en_US", cb)).getError().getInt("error"));
    }

    @Test
    public void aWhitelistedDeviceSkipsMaintenance() throws Exception {
        // Reinitializing with the whitelisted app id makes 2.0.0, which is under maintenance for
        // APP_ID, answer status 1.
        initialize("whitelisted", "2.0.0");
        NcResult result = await(cb -> NcMobileSdk.getMaintenanceInfo("2.0.0", "en_US", cb));
        assertEquals("{\"service_status\":1}", result.getData().toString());
    }

    @Test
    public void showMaintenanceInfoAnswersAfterItsDialog() throws Exception {
        Activity activity = SdkTestSupport.activity();
        NcResult[] answer = new NcResult[1];
        NcMobileSdk.showMaintenanceInfo(activity, "3.0.0", "en_US", result -> answer[0] = result);
        AlertDialog dialog = awaitDialog();
        assertEquals("Please update to the new version.", shadowOf(dialog).getMessage().toString());
        // For status 3, the positive button both answers the callback and starts a VIEW intent for
        // the landing URL.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("{\"service_status\":3}", answer[0].getData().toString());
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(server().getUrl() + "/store", store.getDataString());

        // An error answer still shows a dialog with its own message, and the callback gets 3010
        // after the click.
        NcMobileSdk.showMaintenanceInfo(activity, "9.9.9", "en_US", result -> answer[0] = result);
        dialog = awaitDialog();
        assertEquals("No maintenance information was found.", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3010, answer[0].getError().getInt("error"));
    }

    private static AlertDialog awaitDialog() throws InterruptedException {
        // The dialog appears only after the request answers. The loop therefore pumps the looper
        // and sleeps 10 ms, up to 1000 times, and throws AssertionError if no dialog is showing by
        // then.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing()) {
                return dialog;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no dialog");
    }
}
