package com.sybenex.android.mop;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.security.KeyPairGenerator;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import standin.PlatformServer;

/**
 * What the tests share: the stand-in server in this process, an initialized SDK pointed at it,
 * waiting for an answer, and launching the SDK's screen that the code started.
 */
public final class SdkTestSupport {
    public static final String APP_ID = "security";
    private static PlatformServer sServer;
    private static String sSignature;

    public static synchronized PlatformServer server() throws Exception {
        if (sServer == null) {
            sServer = new PlatformServer(0);
            sServer.start();
        }
        return sServer;
    }

    /** An app signature as the game hands it in: a PEM PKCS#8 private key. */
    public static synchronized String signature() throws Exception {
        if (sSignature == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            sSignature = "-----BEGIN PRIVATE KEY-----\n"
                    + Base64.encodeToString(generator.generateKeyPair().getPrivate().getEncoded(), Base64.DEFAULT)
                    + "-----END PRIVATE KEY-----\n";
        }
        return sSignature;
    }

    /** Initializes the SDK for an app version, with the stand-in server as configuration server. */
    public static void initialize(String appId, String appVersion) throws Exception {
        NcMobileSdk.initialize(RuntimeEnvironment.getApplication(), appId, signature(), appVersion);
        NcMobileSdk.setConfigurationServerUrl(server().getUrl(), "SECURITY.Android");
    }

    /** Initializes the SDK and reads the configuration, which points the API gate at the server. */
    public static void initializeWithApiGate() throws Exception {
        initialize(APP_ID, "1.0.0");
        assertFalse(await(cb -> NcMobileSdk.getConfiguration("1.0.0", null, cb)).hasError());
    }

    /** Logs in with a PLAYNC account id as the provider's token. */
    public static NcResult login(String playncId) throws InterruptedException {
        return await(cb -> NcAuth.login(activity(), playncId, "plaync", cb));
    }

    /** Makes the call with a callback and runs the main looper until the callback answers. */
    public static NcResult await(Consumer<NcCallback> call) throws InterruptedException {
        AtomicReference<NcResult> result = new AtomicReference<>();
        call.accept(result::set);
        for (int i = 0; i < 1000 && result.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNotNull("no answer", result.get());
        return result.get();
    }

    /** Launches the screen that the SDK started, as Android would. */
    public static ActivityController<NcActivity> launchStarted() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no screen started", intent);
        return Robolectric.buildActivity(NcActivity.class, intent).setup();
    }

    public static Activity activity() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }
}
