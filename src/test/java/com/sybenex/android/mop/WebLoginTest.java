/*
 * Exercises the web logins that NcAuth opens on the SDK's NcActivity screen. Each test starts a
 * login with a callback that stores its result in a one-element array, picks up the launched
 * screen with launchStarted, and drives it with navigate, usually to the URL that submitPage gives
 * for a filled-in form. Some results are read at once after navigating, others through
 * awaitAnswer, which spins the main looper until the result arrives. The tests cover the plaync
 * login and token hand-off, cancelling by closing the screen, third-party and transfer logins,
 * sign-up, the web logout callback, and the login dialog's buttons.
 */
package com.sybenex.android.mop;

import static com.sybenex.android.mop.SdkTestSupport.activity;
import static com.sybenex.android.mop.SdkTestSupport.await;
import static com.sybenex.android.mop.SdkTestSupport.initializeWithApiGate;
import static com.sybenex.android.mop.SdkTestSupport.launchStarted;
import static com.sybenex.android.mop.SdkTestSupport.loadedUrl;
import static com.sybenex.android.mop.SdkTestSupport.login;
import static com.sybenex.android.mop.SdkTestSupport.navigate;
import static com.sybenex.android.mop.SdkTestSupport.server;
import static com.sybenex.android.mop.SdkTestSupport.submitPage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sybenex.android.mop.utils.ResourceUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/** The web logins on the SDK's web screen, driven as the stand-in's pages would drive them. */
@RunWith(RobolectricTestRunner.class)
public class WebLoginTest {
    /**
     * The activity that starts each login, created fresh in setUp after the SDK is initialized.
     */
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        initializeWithApiGate();
        activity = activity();
    }

    /** Runs the main looper until the answer arrives. */
    private static NcResult awaitAnswer(NcResult[] answer) throws InterruptedException {
        // Up to 1000 rounds of running the looper and sleeping 10 ms, about ten seconds, then
        // answers whatever is there, which can still be null.
        for (int i = 0; i < 1000 && answer[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return answer[0];
    }

    @Test
    public void playncLoginWebLogsInOrHandsTheToken() throws Exception {
        // A one-element array, so the lambda can store the result in a local it cannot reassign.
        NcResult[] answer = new NcResult[1];
        NcAuth.loginViaPlaync(activity, result -> answer[0] = result);
        Activity screen = launchStarted().get();
        assertEquals(server().getUrl() + "/login?return_url=ncmop%3A%2F%2Flogin", loadedUrl(screen));
        navigate(screen, submitPage(screen, "id", "alice"));
        assertEquals("G-1001", awaitAnswer(answer).getData().getString("game_account_id"));
        // A successful login finishes the web screen.
        assertTrue(screen.isFinishing());

        // loginPlaync does not log in itself; it hands back a token, which tokenLogin then
        // exchanges, giving bob's account G-1002.
        NcAuth.loginPlaync(activity, result -> answer[0] = result);
        screen = launchStarted().get();
        navigate(screen, submitPage(screen, "id", "bob"));
        String token = answer[0].getData().getString("plaync_authn_token");
        assertEquals("G-1002", await(cb -> NcAuth.tokenLogin(activity, token, cb)).getData().getString("game_account_id"));
    }

    @Test
    public void closingTheLoginWebCancels() throws Exception {
        NcResult[] answer = new NcResult[1];
        NcAuth.loginViaPlaync(activity, result -> answer[0] = result);
        ActivityController<NcActivity> screen = launchStarted();
        // Tearing the screen down before any login ends it, and the callback has already fired
        // with USER_CANCELED, without running the looper.
        screen.pause().stop().destroy();
        assertEquals(NcError.Error.USER_CANCELED.getErrorCode(), answer[0].getError().getInt("error"));
    }

    @Test
    public void thirdPartyWebLogins() throws Exception {
        NcResult[] answer = new NcResult[1];
        NcAuth.loginAuthProvider(activity, "twitter", result -> answer[0] = result);
        Activity screen = launchStarted().get();
        assertTrue(loadedUrl(screen).startsWith(server().getUrl() + "/thirdparty?auth_provider_code=twitter&return_url=ncmop%3A%2F%2Fweb-login"));
        navigate(screen, submitPage(screen, "id", "bob"));
        assertTrue(answer[0].getData().getString("authn_token").length() > 0);
        // loginAuthProvider only answers an authn_token; no session is created.
        assertNull(NcAuth.getCurrentSession());

        answer[0] = null;
        NcAuth.loginViaAuthProviderCode(activity, "appleid", result -> answer[0] = result);
        screen = launchStarted().get();
        navigate(screen, submitPage(screen, "id", "alice-apple"));
        assertTrue(awaitAnswer(answer).getData().has("game_account_id"));
        // loginViaAuthProviderCode logs in and records the provider it used.
        assertEquals("appleid", NcAuth.getLastLoggedInAuthProviderCode());

        login("alice");
        answer[0] = null;
        // A transfer login made while alice is logged in answers bob's account, G-1002, but the
        // stored game account id stays alice's G-1001.
        NcAuth.loginForTransferAccount(activity, "twitter", result -> answer[0] = result);
        screen = launchStarted().get();
        navigate(screen, submitPage(screen, "id", "bob"));
        assertEquals("G-1002", awaitAnswer(answer).getData().getString("game_account_id"));
        assertEquals("G-1001", NcPreference.getGameAccountId());

        // With the third-party web URL cleared, the login answers NOT_SET_SERVER_URL.
        NcEnvironment.get().setThirdpartyAuthWebUrl(null);
        assertEquals(NcError.Error.NOT_SET_SERVER_URL.getErrorCode(),
                await(cb -> NcAuth.loginViaAuthProviderCode(activity, "line", cb)).getError().getInt("error"));
    }

    @Test
    public void aLoginThatNeedsSignUpOpensTheSignUpPage() throws Exception {
        NcResult[] answer = new NcResult[1];
        NcAuth.loginViaAuthProviderCode(activity, "line", result -> answer[0] = result);
        Activity screen = launchStarted().get();
        navigate(screen, submitPage(screen, "id", "dave"));

        Activity signUp = null;
        // The sign-up screen is started only after the first page's answer, so this loop polls for
        // a started activity for up to about ten seconds.
        for (int i = 0; i < 1000 && signUp == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null) {
                signUp = launchStarted().get();
            }
            Thread.sleep(10);
        }
        assertTrue(loadedUrl(signUp).startsWith(server().getUrl() + "/signup/proc?from=msdk&signup_session="));
        // Submitting the sign-up page with no fields completes the original login with account
        // G-1005, recorded as plaync although it was started with line.
        navigate(signUp, submitPage(signUp));
        assertEquals("G-1005", awaitAnswer(answer).getData().getString("game_account_id"));
        assertEquals("plaync", NcAuth.getLastLoggedInAuthProviderCode());
    }

    @Test
    public void aPageThatLogsOutTellsTheWebLogoutCallback() throws Exception {
        NcResult[] logout = new NcResult[1];
        NcAuth.registerWebLogoutCallback(result -> logout[0] = result);
        NcMobileSdk.openWebView(activity, server().getUrl() + "/account", true, null);
        Activity screen = launchStarted().get();
        navigate(screen, "ncmop://logout");
        assertFalse(logout[0].hasError());

        logout[0] = null;
        NcAuth.unregisterWebLogoutCallback();
        // Once the callback is unregistered, the same URL leaves it untouched.
        navigate(screen, "ncmop://logout");
        assertNull(logout[0]);
    }

    @Test
    public void theLoginScreenOpensTheWebLogins() throws Exception {
        NcResult[] answer = new NcResult[1];
        NcAuth.showLogin(activity, Arrays.asList("plaync", "twitter", "line", "appleid"), true, result -> answer[0] = result);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ViewGroup area = dialog.findViewById(ResourceUtils.getIdResId(activity, "layout_login_area"));
        // The provider buttons sit at the end of the login area; counting from the end, the
        // second-last is Line and the third-last is the twitter one clicked below.
        assertEquals("Line", ((TextView) area.getChildAt(area.getChildCount() - 2)).getText().toString());

        dialog.findViewById(ResourceUtils.getIdResId(activity, "plaync_login")).performClick();
        ActivityController<NcActivity> web = launchStarted();
        assertTrue(loadedUrl(web.get()).startsWith(server().getUrl() + "/login?"));
        // Closing the plaync web screen leaves the login dialog open and answers nothing, so the
        // user can pick another provider.
        web.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.isShowing());
        assertNull(answer[0]);

        area.getChildAt(area.getChildCount() - 3).performClick();
        Activity screen = launchStarted().get();
        assertTrue(loadedUrl(screen).contains("auth_provider_code=twitter"));
        navigate(screen, submitPage(screen, "id", "bob"));
        // A successful third-party login answers the callback and closes the dialog.
        assertEquals("G-1002", awaitAnswer(answer).getData().getString("game_account_id"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals(View.GONE, dialog.findViewById(ResourceUtils.getIdResId(activity, "guest_login")).getVisibility());
    }
}
