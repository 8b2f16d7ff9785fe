/*
 * Runs the SDK's Google, Play Games and Facebook paths against GoogleServices and
 * FacebookServices. setUp signs in alice-google and alice-fb; tearDown clears both accounts and
 * the two module callbacks. Calls that open a Play Games screen go through playGames, which
 * launches the screen, dismisses any alert it shows and waits for the answer; the others use
 * await. A login through either provider answers game account G-1001. The tests also cover tokens,
 * permissions, linking, the login dialog, and what happens with no account, activity or module.
 */
package com.sybenex.android.mop;

import static com.sybenex.android.mop.SdkTestSupport.activity;
import static com.sybenex.android.mop.SdkTestSupport.await;
import static com.sybenex.android.mop.SdkTestSupport.initializeWithApiGate;
import static com.sybenex.android.mop.SdkTestSupport.launchStarted;
import static com.sybenex.android.mop.SdkTestSupport.login;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.util.Base64;

import com.sybenex.android.mop.internal.InternalCallbackHelper;
import com.sybenex.android.mop.utils.ResourceUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

import standin.signin.FacebookServices;
import standin.signin.GoogleServices;

/** NcGoogleAuth, NcFacebookAuth, the Play Games screens and NcAuth's Google and Facebook paths. */
@RunWith(RobolectricTestRunner.class)
public class GoogleFacebookTest {
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        initializeWithApiGate();
        // Both provider modules are initialized after the SDK and before any provider call.
        NcGoogleSdk.initialize();
        NcFacebookSdk.initialize();
        GoogleServices.setAccount("alice-google");
        FacebookServices.setAccount("alice-fb");
        activity = activity();
    }

    @After
    public void tearDown() {
        // Nulling both module callbacks and both accounts leaves the shared singletons empty, so
        // no test inherits a signed-in account or a module from another.
        InternalCallbackHelper.get().registerCallback(InternalCallbackHelper.CallbackId.MODULE_GOOGLE_AUTH, null);
        InternalCallbackHelper.get().registerCallback(InternalCallbackHelper.CallbackId.MODULE_FACEBOOK_AUTH, null);
        GoogleServices.setAccount(null);
        FacebookServices.setAccount(null);
    }

    /** Starts a call that opens a Play Games screen, launches the screen and waits for the answer. */
    private static NcResult playGames(java.util.function.Consumer<NcCallback> call) throws InterruptedException {
        NcResult[] answer = new NcResult[1];
        // The call has to start before launchStarted, because the call is what asks for the
        // screen.
        call.accept(result -> answer[0] = result);
        Activity screen = launchStarted().get();
        // Up to 1000 rounds of 10 ms. Any showing AlertDialog is dismissed, as a user would, so
        // the flow can reach its answer.
        for (int i = 0; i < 1000 && answer[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog instanceof AlertDialog && dialog.isShowing()) {
                dialog.dismiss();
            }
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Whatever the answer, the screen must be finishing once it has answered.
        assertTrue(screen.isFinishing());
        return answer[0];
    }

    private static String base64(String text) {
        // NO_WRAP keeps the Base64 on one line, so it can equal the token exactly.
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    @Test
    public void googlePlayGames() throws Exception {
        // Play Games starts logged out even with alice-google set. loginGooglePlayGame then
        // answers that account as its auth code.
        assertFalse(playGames(cb -> NcGoogleAuth.getGooglePlayGameLoginState(activity, cb)).getData().getBoolean("is_logged_in"));
        assertEquals("alice-google", playGames(cb -> NcGoogleAuth.loginGooglePlayGame(activity, cb)).getData().getString("google_play_game_auth_code"));
        assertTrue(playGames(cb -> NcGoogleAuth.getGooglePlayGameLoginState(activity, cb)).getData().getBoolean("is_logged_in"));
        // The Play Games authn token is the Base64 of server_auth_code=alice-google. Plain Google
        // sign-in gives the Base64 of id_token=alice-google instead.
        assertEquals(base64("server_auth_code=alice-google"),
                playGames(cb -> NcGoogleAuth.getGooglePlayGameAuthnToken(activity, cb)).getData().getString("authn_token"));
        assertEquals("G-1001", playGames(cb -> NcGoogleAuth.loginViaGooglePlayGame(activity, cb)).getData().getString("game_account_id"));
        // Logging in via Play Games records google as the last provider.
        assertEquals("google", NcAuth.getLastLoggedInAuthProviderCode());

        assertFalse(playGames(cb -> NcGoogleAuth.logoutGooglePlayGame(activity, cb)).hasError());
        assertFalse(GoogleServices.isSignedIn());
    }

    @Test
    public void googleSignIn() throws Exception {
        assertEquals("alice-google", await(cb -> NcGoogleAuth.loginGoogle(activity, cb)).getData().getString("google_id_token"));
        assertEquals("G-1001", await(cb -> NcGoogleAuth.loginViaGoogle(activity, cb)).getData().getString("game_account_id"));
        assertEquals(base64("id_token=alice-google"), await(cb -> NcGoogleAuth.getGoogleAuthnToken(activity, cb)).getData().getString("authn_token"));
        assertFalse(await(cb -> NcGoogleAuth.logoutGoogle(activity, cb)).hasError());
        assertFalse(GoogleServices.isSignedIn());
    }

    @Test
    public void facebookLoginTokensAndPermissions() throws Exception {
        assertFalse(await(NcFacebookAuth::getFacebookLoginState).getData().getBoolean("is_logged_in"));
        assertEquals("alice-fb", await(cb -> NcFacebookAuth.loginFacebook(activity, cb)).getData().getString("facebook_access_token"));
        assertEquals("G-1001", await(cb -> NcFacebookAuth.loginViaFacebook(activity, cb)).getData().getString("game_account_id"));
        assertEquals("alice-fb", await(cb -> NcFacebookAuth.getFacebookAccessToken(activity, cb)).getData().getString("facebook_access_token"));
        // The Facebook authn token is the access token itself, unlike Google's Base64 pair.
        assertEquals("alice-fb", await(cb -> NcFacebookAuth.getFacebookAuthnToken(activity, cb)).getData().getString("authn_token"));
        assertTrue(await(NcFacebookAuth::getFacebookLoginState).getData().getBoolean("is_logged_in"));

        assertFalse(await(cb -> NcFacebookAuth.addFacebookPublishPermissions(activity, new String[]{"publish_actions"}, cb)).hasError());
        assertTrue(FacebookServices.getPermissions().contains("publish_actions"));
        // A null permission list still answers success.
        assertFalse(await(cb -> NcFacebookAuth.addFacebookPublishPermissions(activity, null, cb)).hasError());

        assertFalse(await(NcFacebookAuth::revokeFacebookAllPermissions).hasError());
        // Revoking all permissions logs the user out. A second revoke then fails with
        // FACEBOOK_GRAPH_REQUEST_FAIL.
        assertFalse(await(NcFacebookAuth::getFacebookLoginState).getData().getBoolean("is_logged_in"));
        assertEquals(NcError.Error.FACEBOOK_GRAPH_REQUEST_FAIL.getErrorCode(), await(NcFacebookAuth::revokeFacebookAllPermissions).getError().getInt("error"));
        assertFalse(await(NcFacebookAuth::logoutFacebook).hasError());
    }

    @Test
    public void linkFacebookAddsItToTheAccountLoggedIn() throws Exception {
        // Random names give a new game account and a Facebook id that no earlier run has linked.
        String account = login("player-" + UUID.randomUUID()).getData().getString("game_account_id");
        FacebookServices.setAccount("fb-" + UUID.randomUUID());
        assertFalse(await(cb -> NcFacebookAuth.linkFacebook(activity, cb)).hasError());
        // After the link, logging in via that Facebook id reaches the same game account.
        assertEquals(account, await(cb -> NcFacebookAuth.loginViaFacebook(activity, cb)).getData().getString("game_account_id"));

        FacebookServices.setAccount("alice-fb");
        // alice-fb already logs in to G-1001, so linking it to this other account is expected to
        // fail with 3329.
        assertEquals(3329, await(cb -> NcFacebookAuth.linkFacebook(activity, cb)).getError().getInt("error"));
    }

    @Test
    public void playGamesScreensOpenAndCloseWithSuccess() throws Exception {
        // Signs in to Play Games first, with a listener that ignores the outcome, so the screens
        // open for a signed-in user.
        GoogleServices.signIn(false, new GoogleServices.SignInListener() {
            @Override
            public void onSignedIn(String account) {
            }

            @Override
            public void onFailure(int reason) {
            }
        });
        assertFalse(playGames(cb -> NcGoogleAchievement.showAchievements(activity, cb)).hasError());
        NcResult[] answer = new NcResult[1];
        NcGoogleLeaderboard.showLeaderboard(activity, "weekly", result -> answer[0] = result);
        launchStarted();
        // The single-leaderboard screen is an AlertDialog titled with the leaderboard id, and its
        // positive button answers success.
        AlertDialog leaderboard = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Leaderboard weekly", shadowOf(leaderboard).getTitle().toString());
        leaderboard.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(answer[0].hasError());
        assertFalse(playGames(cb -> NcGoogleLeaderboard.showLeaderboards(activity, cb)).hasError());

        GoogleServices.signOut();
        // After sign-out, the same leaderboards screen answers NOT_LOGGED_IN.
        assertEquals(NcError.Error.NOT_LOGGED_IN.getErrorCode(), playGames(cb -> NcGoogleLeaderboard.showLeaderboards(activity, cb)).getError().getInt("error"));
    }

    @Test
    public void ncAuthGoogleAndFacebookPaths() throws Exception {
        // NcAuth routes the google and facebook codes to their modules. loginAuthProvider answers
        // each provider's authn token in that module's format.
        assertEquals(base64("id_token=alice-google"), await(cb -> NcAuth.loginAuthProvider(activity, "google", cb)).getData().getString("authn_token"));
        assertEquals("alice-fb", await(cb -> NcAuth.loginAuthProvider(activity, "facebook", cb)).getData().getString("authn_token"));
        assertEquals("G-1001", await(cb -> NcAuth.loginViaAuthProviderCode(activity, "google", cb)).getData().getString("game_account_id"));

        login("bob");
        // Logged in as bob, the transfer login answers the Facebook account G-1001, while the
        // stored game account id is G-1002.
        assertEquals("G-1001", await(cb -> NcAuth.loginForTransferAccount(activity, "facebook", cb)).getData().getString("game_account_id"));
        assertEquals("G-1002", NcPreference.getGameAccountId());

        // logoutAll signs out of both Google and Facebook.
        assertFalse(await(cb -> NcAuth.logoutAll(activity, cb)).hasError());
        assertFalse(GoogleServices.isSignedIn());
        assertFalse(await(NcFacebookAuth::getFacebookLoginState).getData().getBoolean("is_logged_in"));
    }

    @Test
    public void theLoginScreensGoogleAndFacebookButtons() throws Exception {
        NcResult[] answer = new NcResult[1];
        NcAuth.showLogin(activity, Arrays.asList("google", "facebook"), true, result -> answer[0] = result);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog screen = ShadowDialog.getLatestDialog();
        // Clicking the facebook_login button logs in through Facebook, closes the dialog and
        // answers the game account.
        screen.findViewById(ResourceUtils.getIdResId(activity, "facebook_login")).performClick();
        for (int i = 0; i < 1000 && answer[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals("G-1001", answer[0].getData().getString("game_account_id"));
        assertFalse(screen.isShowing());

        answer[0] = null;
        NcAuth.showLogin(activity, Arrays.asList("google", "facebook"), true, result -> answer[0] = result);
        shadowOf(Looper.getMainLooper()).idle();
        // The google_login button, clicked the same way, leaves google as the last provider.
        ShadowDialog.getLatestDialog().findViewById(ResourceUtils.getIdResId(activity, "google_login")).performClick();
        for (int i = 0; i < 1000 && answer[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals("google", NcAuth.getLastLoggedInAuthProviderCode());
    }

    @Test
    public void withoutAnAccountOrAnActivity() throws Exception {
        GoogleServices.setAccount(null);
        FacebookServices.setAccount(null);
        // With no account, both Google logins and the Facebook login answer USER_CANCELED.
        assertEquals(NcError.Error.USER_CANCELED.getErrorCode(), await(cb -> NcGoogleAuth.loginGoogle(activity, cb)).getError().getInt("error"));
        assertEquals(NcError.Error.USER_CANCELED.getErrorCode(),
                playGames(cb -> NcGoogleAuth.loginViaGooglePlayGame(activity, cb)).getError().getInt("error"));
        assertEquals(NcError.Error.USER_CANCELED.getErrorCode(), await(cb -> NcFacebookAuth.loginViaFacebook(activity, cb)).getError().getInt("error"));
        // A null activity is rejected as INVALID_PARAMETER.
        assertEquals(NcError.Error.INVALID_PARAMETER.getErrorCode(), await(cb -> NcGoogleAuth.loginGoogle(null, cb)).getError().getInt("error"));

        // Clearing the Facebook module callback makes NcAuth answer NOT_INITIALIZED for the
        // facebook code.
        InternalCallbackHelper.get().registerCallback(InternalCallbackHelper.CallbackId.MODULE_FACEBOOK_AUTH, null);
        assertEquals(NcError.Error.NOT_INITIALIZED.getErrorCode(),
                await(cb -> NcAuth.loginViaAuthProviderCode(activity, "facebook", cb)).getError().getInt("error"));
    }
}
