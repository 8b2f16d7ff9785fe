/*
 * Checks the static NcMobileSdk facade under Robolectric: initialization and its argument checks,
 * how the app version and language code are chosen, device and SIM values, environment maps, store
 * and forced-payment-error flags, errors reported through callbacks, runtime permission answers
 * and the configuration server URL. Several tests call SdkTestSupport.initialize first, and one
 * reads the headers a request carried from the test server. The SDK keeps its settings in static
 * state that every test in the process shares, so several tests put a setting back at the end.
 * Where a failed assertion must not leave a setting changed, it is put back in a finally block.
 */
package com.sybenex.android.mop;

import static com.sybenex.android.mop.SdkTestSupport.APP_ID;
import static com.sybenex.android.mop.SdkTestSupport.await;
import static com.sybenex.android.mop.SdkTestSupport.initialize;
import static com.sybenex.android.mop.SdkTestSupport.server;
import static com.sybenex.android.mop.SdkTestSupport.signature;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.sybenex.android.mop.internal.InternalCallbackHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class NcMobileSdkTest {
    /**
     * The Robolectric application, which the SDK is expected to hand back as its application
     * context whatever context it was given.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void initializeKeepsTheAppAndStripsThePemLines() throws Exception {
        // The emulator hardware value is set before initialize, so that initialize records
        // "Android SDK emulator" under android_emulator_name in the ncmop_preference file.
        ShadowBuild.setHardware("ranchu");
        initialize(APP_ID, "1.0.0");

        assertTrue(NcMobileSdk.isInitialized());
        assertEquals(APP_ID, NcMobileSdk.getAppId());
        // The signature is kept without its PEM header and footer lines and without newlines, so
        // "-----BEGIN X-----\nAB\nCD\n-----END X-----" becomes "ABCD".
        String stripped = signature().replaceAll("-----[A-Z ]+-----|\n", "");
        assertEquals(stripped, NcMobileSdk.getAppSignature());
        assertEquals("1.0.0", NcPreference.getAppVersion());
        assertEquals("Android SDK emulator", app.getSharedPreferences("ncmop_preference", Context.MODE_PRIVATE).getString("android_emulator_name", null));
    }

    @Test
    public void initializeThrowsOnBadArguments() throws Exception {
        // These argument errors are thrown as exceptions, unlike the callback errors checked
        // later, and each names its parameter in the message.
        try {
            NcMobileSdk.initialize(app, "", signature(), "1.0.0");
            fail();
        } catch (IllegalArgumentException expected) {
            assertEquals("Parameter 'appId' cannot be null or empty.", expected.getMessage());
        }
        try {
            NcMobileSdk.initialize(app, APP_ID, signature(), null);
            fail();
        } catch (IllegalArgumentException expected) {
            assertEquals("Parameter 'appVersion' cannot be null or empty.", expected.getMessage());
        }
    }

    @Test
    public void keepsTheApplicationContextAndTheLogFlags() {
        Activity activity = SdkTestSupport.activity();
        // An Activity passed in is expected to be replaced by its application, and null is
        // expected to leave the stored context as it was rather than clear it.
        NcMobileSdk.setApplicationContext(activity);
        assertSame(app, NcMobileSdk.getApplicationContext());
        NcMobileSdk.setApplicationContext(null);
        assertSame(app, NcMobileSdk.getApplicationContext());

        NcMobileSdk.setEnableLog(true);
        assertTrue(NcEnvironment.get().getCurrentEnableLog());
        NcMobileSdk.setEnableLog(false);
        assertFalse(NcEnvironment.get().getCurrentEnableLog());
        // Map logging is turned off to check the flag, then turned back on because the setting
        // outlives the test.
        NcMobileSdk.setEnableMapLog(false);
        assertFalse(NcEnvironment.get().isEnableMapLog());
        NcMobileSdk.setEnableMapLog(true);
    }

    @Test
    public void appVersionComesFromMemoryThenPreferenceThenPackage() throws Exception {
        initialize(APP_ID, "1.0.0");
        try {
            // An empty version clears the one given to initialize, so the answer falls back to the
            // package's own version, "1.0".
            NcMobileSdk.updateAppVersion("");
            assertEquals("1.0", NcMobileSdk.getAppVersion());
            NcMobileSdk.updateAppVersionInternal("2.0.0");
            assertEquals("2.0.0", NcMobileSdk.getAppVersion());
            // After updateAppVersion("5.1.0"), a second initialize with "3.0.0" still leaves
            // "5.1.0", so a version set this way outranks the initialize argument.
            NcMobileSdk.updateAppVersion("5.1.0");
            initialize(APP_ID, "3.0.0");
            assertEquals("5.1.0", NcMobileSdk.getAppVersion());
        } finally {
            // Clears the override again in finally, so later tests see the version from initialize
            // or the package.
            NcMobileSdk.updateAppVersion("");
        }
        assertEquals("1.52.2", NcMobileSdk.getSdkVersion());
    }

    @Test
    public void languageCodeChangesResourcesAndRequests() throws Exception {
        initialize(APP_ID, "1.0.0");
        // With nothing set, the code follows the default en_US locale.
        assertEquals("en_US", NcMobileSdk.getLanguageCode());

        NcMobileSdk.setLanguageCode("ko_KR");
        assertEquals("ko_KR", NcMobileSdk.getLanguageCode());
        // Setting a supported code also switches the application's resource configuration to
        // Korean.
        assertEquals(Locale.KOREAN, app.getResources().getConfiguration().locale);
        await(cb -> NcMobileSdk.getConfiguration("1.0.0", null, cb));
        // A request made afterwards carries the code in its Accept-Language header.
        assertEquals("ko_KR", server().getLastHeaders().getFirst("Accept-Language"));

        NcMobileSdk.setLanguageCode("fr_FR");
        assertEquals("fr_FR", NcMobileSdk.getLanguageCode());
        // fr_FR is kept as the code, while the resources are expected to fall back to English.
        assertEquals(Locale.ENGLISH, app.getResources().getConfiguration().locale);
    }

    @Test
    public void answersTheDeviceValues() throws Exception {
        initialize(APP_ID, "1.0.0");
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // The SIM country ISO is given in lower case and is answered in upper case.
        shadowOf(telephony).setSimCountryIso("kr");
        shadowOf(telephony).setNetworkOperator("45005");
        shadowOf(telephony).setLine1Number("01012345678");
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Seoul"));

        assertEquals("KR", NcMobileSdk.getSimCountryCode());
        // The mobile country code is the first three digits of the network operator, so "45005"
        // gives "450".
        assertEquals("450", NcMobileSdk.getMobileCountryCode());
        assertTrue(NcMobileSdk.isSmsAvailable());
        assertEquals("KR", NcMobileSdk.getCountryCode());
        // The country code is cached: changing the SIM country leaves getCountryCode at "KR" until
        // refreshCountryCode reads the new "JP".
        shadowOf(telephony).setSimCountryIso("jp");
        assertEquals("KR", NcMobileSdk.getCountryCode());
        assertEquals("JP", NcMobileSdk.refreshCountryCode());
        // SMS counted as available with KR, and after the refresh to JP it does not.
        assertFalse(NcMobileSdk.isSmsAvailable());
        // Asia/Seoul is UTC+9, which is formatted as "+09:00".
        assertEquals("+09:00", NcMobileSdk.getTimeZoneOffset());
        assertEquals(NcMobileSdk.getDeviceId(), NcMobileSdk.getDeviceId());
        // Joins the default locale's language and country with an underscore, as in "en_US".
        assertEquals(Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry(), NcMobileSdk.getDeviceLanguageCode());
    }

    @Test
    public void environmentTakesItsKeysAndRefusesOthers() {
        Map<String, String> environment = new HashMap<>();
        environment.put("persistent_login", "true");
        environment.put("immersive_mode", "true");
        // A map with only known keys is accepted, applied to NcEnvironment and read back through
        // getEnvironment.
        assertTrue(NcMobileSdk.setEnvironment(environment));
        assertTrue(NcEnvironment.get().isPersistent());
        assertTrue(NcEnvironment.get().isImmersiveModeEnabled());
        assertEquals("true", NcMobileSdk.getEnvironment().get("persistent_login"));

        environment.put("unknown", "1");
        environment.put("persistent_login", "false");
        // One unknown key refuses the whole map: the false answer comes with persistent_login
        // still true, not set to "false".
        assertFalse(NcMobileSdk.setEnvironment(environment));
        assertTrue(NcEnvironment.get().isPersistent());

        Map<String, String> address = new HashMap<>();
        address.put("api_gate", "http://127.0.0.1:1");
        address.put("immersive_mode", "false");
        // setAddress applies api_gate but not immersive_mode, which stays true from the accepted
        // environment.
        NcMobileSdk.setAddress(address);
        assertEquals("http://127.0.0.1:1", NcEnvironment.get().getApiUrl());
        assertTrue(NcEnvironment.get().isImmersiveModeEnabled());
    }

    @Test
    public void storeAndForcedPayErrorFollowTheSettings() throws Exception {
        initialize(APP_ID, "1.0.0");
        NcMobileSdk.setStoreInfo("one", null);
        assertEquals("one", NcMobileSdk.getStore());
        // Sets "google" back for later tests.
        NcMobileSdk.setStoreInfo("google", null);

        // The forced pay-complete error holds only while logging is enabled: with the flag on, it
        // reads false with logging off and true with logging on.
        NcMobileSdk.setForceErrorPayComplete(true);
        NcMobileSdk.setEnableLog(false);
        assertFalse(NcMobileSdk.isForceErrorPayComplete());
        NcMobileSdk.setEnableLog(true);
        assertTrue(NcMobileSdk.isForceErrorPayComplete());
        NcMobileSdk.setEnableLog(false);
        NcMobileSdk.setForceErrorPayComplete(false);
    }

    @Test
    public void validationFailuresAnswerThroughTheCallback() throws Exception {
        // A null activity is reported through the callback rather than thrown, as
        // INVALID_PARAMETER with the parameter named in the message.
        NcResult result = await(cb -> NcMobileSdk.openWebView(null, "http://127.0.0.1/", false, cb));
        assertEquals(NcError.Error.INVALID_PARAMETER.getErrorCode(), result.getError().getInt("error"));
        assertEquals("Parameter 'activity' cannot be null.", result.getError().getString("message"));

        // The private static mInitialized flag is cleared by reflection to reach the
        // not-initialized path without undoing the shared initialization.
        Field initialized = NcMobileSdk.class.getDeclaredField("mInitialized");
        initialized.setAccessible(true);
        initialized.set(null, false);
        try {
            result = await(cb -> NcMobileSdk.getConfiguration("1.0.0", null, cb));
            assertEquals(NcError.Error.NOT_INITIALIZED.getErrorCode(), result.getError().getInt("error"));
            // The error also carries the domain of the API that failed, here getConfiguration.
            assertEquals(NcDomain.NcMobileSdk_GetConfiguration.getCode(), result.getError().getInt("domain"));
        } finally {
            // Restored in finally so that a failed assertion cannot leave the SDK uninitialized
            // for later tests.
            initialized.set(null, true);
        }
    }

    @Test
    public void runtimePermissionsAnswerAtOnceOrThroughThePermissionScreen() throws Exception {
        Activity activity = SdkTestSupport.activity();
        shadowOf(app).grantPermissions("android.permission.CAMERA");
        // With CAMERA already granted, the check answers at once without opening a screen.
        NcResult granted = await(cb -> NcMobileSdk.checkRuntimePermission(activity, "android.permission.CAMERA", cb));
        assertTrue(granted.getData().getBoolean("is_granted_all"));

        String[] asked = {"android.permission.CAMERA", "android.permission.READ_EXTERNAL_STORAGE"};
        NcResult[] answer = new NcResult[1];
        // A permission that is not yet granted opens a permission screen, and the callback stores
        // its answer for checking once the result arrives.
        NcMobileSdk.checkRuntimePermissions(activity, asked, result -> answer[0] = result);
        Activity screen = SdkTestSupport.launchStarted().get();
        // The screen asks for the permissions through startActivityForResult, passing every
        // requested name in order.
        android.content.Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Arrays.asList(asked), Arrays.asList(request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")));
        // Feeds back the results 0 (granted) and -1 (denied), PackageManager's values, one for
        // each name in order.
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, new android.content.Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{0, -1}));
        // Runs the main looper so that the result reaches the callback.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // One denied permission makes is_granted_all false, while the per-permission map still
        // shows CAMERA granted and the screen finishes itself.
        assertFalse(answer[0].getData().getBoolean("is_granted_all"));
        assertTrue(answer[0].getData().getJSONObject("permissions").getBoolean("android.permission.CAMERA"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void configurationServerUrlKeepsItsSetting() {
        NcMobileSdk.setConfigurationServerUrl("http://127.0.0.1:9", "BUCKET");
        assertEquals("http://127.0.0.1:9", NcMobileSdk.getConfigurationServerUrl());
        assertEquals("BUCKET", NcEnvironment.get().getConfigurationBucketName());
        // An empty URL is ignored and leaves the earlier one in place.
        NcMobileSdk.setConfigurationServerUrl("");
        assertEquals("http://127.0.0.1:9", NcMobileSdk.getConfigurationServerUrl());
    }
}
