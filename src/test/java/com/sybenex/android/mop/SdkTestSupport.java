package com.sybenex.android.mop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.net.Uri;
import android.util.Base64;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.provider.MediaStore;

import com.sybenex.android.mop.utils.ResourceUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import net.calravex.unitynotification.DeepLink;

import org.json.JSONObject;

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

    /** The URL that the SDK's web screen loaded. */
    public static String loadedUrl(Activity screen) {
        WebView webView = screen.findViewById(ResourceUtils.getIdResId(screen, "webview"));
        return shadowOf(webView).getLastLoadedUrl();
    }

    /**
     * What a person does on the stand-in's page that the web screen shows: submits its form, with
     * the page's query as its hidden fields. Answers where the server then sends the browser.
     */
    public static String submitPage(Activity screen, String... fields) throws Exception {
        return submitPage((WebView) screen.findViewById(ResourceUtils.getIdResId(screen, "webview")), fields);
    }

    /** The same on the page that a WebView holds. */
    public static String submitPage(WebView webView, String... fields) throws Exception {
        Uri page = Uri.parse(shadowOf(webView).getLastLoadedUrl());
        StringBuilder form = new StringBuilder();
        for (String name : page.getQueryParameterNames()) {
            form.append(name).append('=').append(URLEncoder.encode(page.getQueryParameter(name), "UTF-8")).append('&');
        }
        for (int i = 0; i < fields.length; i += 2) {
            form.append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8")).append('&');
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(page.buildUpon().clearQuery().build().toString()).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.getOutputStream().write(form.toString().getBytes(StandardCharsets.UTF_8));
        assertEquals(302, connection.getResponseCode());
        return connection.getHeaderField("Location");
    }

    /** The page of the web screen navigates to a URL that the SDK takes, as its WebView would on a device. */
    public static void navigate(Activity screen, String url) {
        assertTrue(navigate((WebView) screen.findViewById(ResourceUtils.getIdResId(screen, "webview")), url));
    }

    /**
     * A WebView's page navigates to a URL as on a device: its WebViewClient may take the URL,
     * else the WebView loads it. Answers whether the client took it.
     */
    public static boolean navigate(WebView webView, String url) {
        WebResourceRequest request = new WebResourceRequest() {
            @Override
            public Uri getUrl() {
                return Uri.parse(url);
            }

            @Override
            public boolean isForMainFrame() {
                return true;
            }

            @Override
            public boolean isRedirect() {
                return true;
            }

            @Override
            public boolean hasGesture() {
                return false;
            }

            @Override
            public String getMethod() {
                return "GET";
            }

            @Override
            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
        WebViewClient client = shadowOf(webView).getWebViewClient();
        if (client != null && client.shouldOverrideUrlLoading(webView, request)) {
            return true;
        }
        webView.loadUrl(url);
        return false;
    }

    /** The gallery app's content provider: the file path of the picked image. */
    public static class Gallery extends ContentProvider {
        public static String sPath;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{sPath});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The events that the stand-in's MAP log received. */
    public static org.json.JSONArray mapLogs() throws Exception {
        try (java.io.InputStream in = new URL(server().getUrl() + "/map/v1.0/logs").openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("logs");
        }
    }

    /** Unity's messages, as the Unity stand-in prints them. */
    private static final List<String> sUnityMessages = new ArrayList<>();

    /** Unity's view of the bridges: the DeepLink activity as Unity's player activity. */
    public static Activity unityActivity() {
        synchronized (sUnityMessages) {
            if (!(System.out instanceof UnityMessages)) {
                System.setOut(new UnityMessages(System.out));
            }
        }
        return Robolectric.buildActivity(DeepLink.class).setup().get();
    }

    private static class UnityMessages extends PrintStream {
        UnityMessages(PrintStream out) {
            super(out, true);
        }

        @Override
        public void println(String line) {
            if (line != null && line.startsWith("UnitySendMessage ")) {
                synchronized (sUnityMessages) {
                    sUnityMessages.add(line);
                }
            }
            super.println(line);
        }
    }

    /** A bridge's call as Unity makes it: (object, method, callback id, JSON). */
    public interface BridgeCall {
        void call(String unityObjectName, String unityCallbackName, String callbackId, String json);
    }

    /** Makes the call as Unity does and answers its callback id. */
    public static String unityCall(BridgeCall call, String json) {
        String callbackId = UUID.randomUUID().toString();
        call.call("GameObject", "OnResult", callbackId, json);
        return callbackId;
    }

    /** The message Unity received for a callback id, or null while there is none. */
    public static JSONObject unityMessage(String callbackId) throws Exception {
        synchronized (sUnityMessages) {
            for (String line : sUnityMessages) {
                if (line.contains(callbackId)) {
                    sUnityMessages.remove(line);
                    assertTrue(line.startsWith("UnitySendMessage GameObject.OnResult "));
                    return new JSONObject(line.substring("UnitySendMessage GameObject.OnResult ".length()));
                }
            }
        }
        return null;
    }

    /** The data of a successful message to Unity. */
    public static JSONObject data(JSONObject message) throws Exception {
        assertTrue(message.toString(), message.getBoolean("result"));
        return message.getJSONObject("data");
    }

    /** The error code of a failed message to Unity. */
    public static int error(JSONObject message) throws Exception {
        assertFalse(message.toString(), message.getBoolean("result"));
        return message.getJSONObject("error").getInt("error");
    }

    /** Makes the call and waits for the message Unity receives for it; launches a screen it starts. */
    public static JSONObject unity(BridgeCall call, String json) throws Exception {
        String callbackId = unityCall(call, json);
        for (int i = 0; i < 1500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            JSONObject message = unityMessage(callbackId);
            if (message != null) {
                return message;
            }
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            if (started != null && started.getComponent() != null && started.getComponent().getClassName().equals(NcActivity.class.getName())) {
                launchStarted();
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no message for " + json);
    }

    /**
     * FileProvider keeps each authority's roots for the process, while every test has files dirs
     * of its own: forget them before a test uses the provider.
     */
    public static void forgetFileProviderRoots() throws Exception {
        java.lang.reflect.Field cache = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    public static Activity activity() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }
}
