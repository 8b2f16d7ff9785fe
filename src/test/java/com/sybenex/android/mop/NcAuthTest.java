/*
 * Exercises NcAuth session operations end to end: login, token login, guest login, session checks,
 * logout, held sessions, game account moves, transfer codes and login errors. Each callback call
 * is made synchronous with await, and results are checked both in the returned data and in stored
 * preferences. setUp turns off based_on_user_id so login data carries game account ids, and
 * registers a listener that records "in" and "out" into events, compared as a list string.
 * newPlayncId gives tests fresh accounts so moves between accounts do not touch the fixed test
 * logins.
 */
package com.sybenex.android.mop;

import static com.sybenex.android.mop.SdkTestSupport.activity;
import static com.sybenex.android.mop.SdkTestSupport.await;
import static com.sybenex.android.mop.SdkTestSupport.initializeWithApiGate;
import static com.sybenex.android.mop.SdkTestSupport.login;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.sybenex.android.mop.internal.InternalCallbackHelper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/** NcAuth's session jobs against the stand-in API gate. */
@RunWith(RobolectricTestRunner.class)
public class NcAuthTest {
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        initializeWithApiGate();
        // With based_on_user_id off, login data carries game_account_id; one test switches it on,
        // after which a token login answers with user_id instead.
        NcMobileSdk.setEnvironment(Collections.singletonMap("based_on_user_id", "false"));
        AuthManager.get().addLoginListener("test", new OnLoginStateChangeListener() {
            @Override
            public void onLoggedIn() {
                events.add("in");
            }

            @Override
            public void onLoggedOut() {
                events.add("out");
            }
        });
    }

    private static String newPlayncId() {
        return "player-" + UUID.randomUUID();
    }

    @Test
    public void loginStoresTheSessionAndTellsTheListeners() throws Exception {
        NcResult result = login("alice");
        // Compared as one string, so the key order of the data object matters as well as its
        // values.
        assertEquals("{\"game_account_id\":\"G-1001\",\"login_name\":\"alice@example.com\",\"user_name\":\"Alice\"}", result.getData().toString());
        assertEquals("[in]", events.toString());
        assertTrue(NcAuth.getCurrentSession().has("session_secret"));
        assertEquals("plaync", NcAuth.getLastLoggedInAuthProviderCode());

        NcMobileSdk.setEnvironment(Collections.singletonMap("based_on_user_id", "true"));
        // The token issued for another app is then spent on tokenLogin.
        String token = await(cb -> NcAuth.getAuthnToken("other-app", cb)).getData().getString("authn_token");
        NcResult tokenLogin = await(cb -> NcAuth.tokenLogin(activity(), token, cb));
        assertEquals("U-1001", tokenLogin.getData().getString("user_id"));
        assertFalse(tokenLogin.getData().has("game_account_id"));
    }

    @Test
    public void theApiLogHidesTheTokenAndTheSession() throws Exception {
        NcMobileSdk.setEnableLog(true);
        try {
            login("alice");
        } finally {
            // The finally block turns logging off even if login throws, so later tests do not log.
            NcMobileSdk.setEnableLog(false);
        }
        StringBuilder apiLog = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("NcMop.ApiLogManager")) {
            apiLog.append(item.msg).append('\n');
        }
        // Only messages under the ApiLogManager tag are checked: Authorization must show as
        // (hidden), and neither the stored session nor its secret may appear.
        assertTrue(apiLog.toString(), apiLog.toString().contains("\"Authorization\":\"(hidden)\""));
        assertFalse(apiLog.toString().contains(NcPreference.getSession()));
        assertFalse(apiLog.toString().contains(NcPreference.getSessionSecret()));
    }

    @Test
    public void guestLoginKeepsItsTokenAndDropsARefusedOne() throws Exception {
        Activity activity = activity();
        String first = await(cb -> NcAuth.loginViaGuest(activity, cb)).getData().getString("game_account_id");
        String token = NcPreference.getGuestToken();
        // The second guest login reuses the stored token, so it reaches the same account and
        // leaves the token unchanged.
        assertEquals(first, await(cb -> NcAuth.loginViaGuest(activity, cb)).getData().getString("game_account_id"));
        assertEquals(token, NcPreference.getGuestToken());
        assertEquals("guest", NcAuth.getLastLoggedInAuthProviderCode());

        NcPreference.putGuestToken("refused");
        // A refused guest token answers 3002 and is removed from preferences, so removeGuestToken
        // answers false until a token is stored again.
        assertEquals(3002, await(cb -> NcAuth.loginViaGuest(activity, cb)).getError().getInt("error"));
        assertNull(NcPreference.getGuestToken());
        assertFalse(NcAuth.removeGuestToken());
        NcPreference.putGuestToken(token);
        assertTrue(NcAuth.removeGuestToken());
    }

    @Test
    public void verifySessionThenLogout() throws Exception {
        login("bob");
        NcResult verified = await(NcAuth::verifySession);
        assertEquals("G-1002", verified.getData().getString("game_account_id"));

        assertFalse(await(NcAuth::logout).hasError());
        assertNull(NcAuth.getCurrentSession());
        assertEquals("[in, out]", events.toString());
        // Logout keeps the last provider code but leaves no session, so verifySession afterwards
        // answers NOT_LOGGED_IN.
        assertEquals("plaync", NcAuth.getLastLoggedInAuthProviderCode());
        assertEquals(NcError.Error.NOT_LOGGED_IN.getErrorCode(), await(NcAuth::verifySession).getError().getInt("error"));
    }

    @Test
    public void createSessionIsHeldUntilUpdateSession() throws Exception {
        login("alice");
        String otherId = newPlayncId();
        // createSession holds a second session without switching to it: verifySession still
        // reports the first account.
        NcResult created = await(cb -> NcAuth.createSession(activity(), otherId, "plaync", cb));
        String otherAccount = created.getData().getString("game_account_id");
        assertEquals("G-1001", await(NcAuth::verifySession).getData().getString("game_account_id"));

        // updateSession switches only to the held session's account; any other id answers
        // SESSION_NOT_CREATED.
        assertEquals(NcError.Error.SESSION_NOT_CREATED.getErrorCode(), await(cb -> NcAuth.updateSession("G-1001", cb)).getError().getInt("error"));
        assertEquals(otherAccount, await(cb -> NcAuth.updateSession(otherAccount, cb)).getData().getString("game_account_id"));
        assertEquals(otherAccount, await(NcAuth::verifySession).getData().getString("game_account_id"));
    }

    @Test
    public void moveGameAccountIdMovesTheCurrentGameAccountToTheHeldSession() throws Exception {
        String source = login(newPlayncId()).getData().getString("game_account_id");
        String target = await(cb -> NcAuth.createSession(activity(), newPlayncId(), "plaync", cb)).getData().getString("game_account_id");

        // Moving onto the held target answers with the source account, which also becomes the
        // stored and verified account.
        NcResult moved = await(cb -> NcAuth.moveGameAccountId(target, cb));
        assertEquals(source, moved.getData().getString("game_account_id"));
        assertEquals(source, NcPreference.getGameAccountId());
        assertEquals(source, await(NcAuth::verifySession).getData().getString("game_account_id"));

        String next = await(cb -> NcAuth.createSession(activity(), newPlayncId(), "plaync", cb)).getData().getString("game_account_id");
        // transferAccount onto a new held session also answers with the source account.
        assertEquals(source, await(cb -> NcAuth.transferAccount(next, cb)).getData().getString("game_account_id"));
    }

    @Test
    public void transferCodeMovesAGameAccountToAnotherLogin() throws Exception {
        String source = login(newPlayncId()).getData().getString("game_account_id");
        // A movable state of 1 is expected before a transfer code is created.
        assertEquals(1, await(NcAuth::getGameAccountIdMovableState).getData().getInt("result"));
        String code = await(NcAuth::createTransferCode).getData().getString("transfer_code");

        // Logging in with another new id makes a different account current before the code is
        // spent.
        login(newPlayncId());
        assertEquals(source, await(cb -> NcAuth.getGameAccountInfoByTransferCode(code, cb)).getData().getString("game_account_id"));
        assertEquals(source, await(cb -> NcAuth.moveGameAccountIdByTransferCode(code, cb)).getData().getString("game_account_id"));
        assertEquals(source, NcPreference.getGameAccountId());
        // After the move, looking up the same code answers 3010, so a code serves one move.
        assertEquals(3010, await(cb -> NcAuth.getGameAccountInfoByTransferCode(code, cb)).getError().getInt("error"));
    }

    @Test
    public void guestPathsOfTheProviderCodeLogins() throws Exception {
        Activity activity = activity();
        // A guest provider login only returns an authn token; no guest token or session is stored.
        String token = await(cb -> NcAuth.loginAuthProvider(activity, "guest", cb)).getData().getString("authn_token");
        assertNull(NcPreference.getGuestToken());
        assertNull(NcAuth.getCurrentSession());

        String guestAccount = await(cb -> NcAuth.loginViaAuthProviderCode(activity, "guest", cb)).getData().getString("game_account_id");
        assertEquals("guest", NcAuth.getLastLoggedInAuthProviderCode());
        // With the guest token removed, the transfer login answers with a different account while
        // the stored current account stays the earlier guest one.
        NcPreference.removeGuestToken();
        NcResult transfer = await(cb -> NcAuth.loginForTransferAccount(activity, "guest", cb));
        assertNotEquals(guestAccount, transfer.getData().getString("game_account_id"));
        assertEquals(guestAccount, NcPreference.getGameAccountId());
        assertNotEquals(token, NcPreference.getGuestToken());

        assertEquals(NcError.Error.NOT_INITIALIZED.getErrorCode(), await(cb -> NcAuth.loginForTransferAccount(activity, "google", cb)).getError().getInt("error"));
    }

    @Test
    public void logoutAllLogsOutOfTheInitializedModulesOnly() throws Exception {
        List<Object> facebookCalls = new ArrayList<>();
        // Records the first parameter of each Facebook auth module call; the finally block
        // registers null so later tests record nothing.
        InternalCallbackHelper.get().registerCallback(InternalCallbackHelper.CallbackId.MODULE_FACEBOOK_AUTH, params -> facebookCalls.add(params[0]));
        try {
            login("alice");
            assertFalse(await(cb -> NcAuth.logoutAll(activity(), cb)).hasError());
            assertNull(NcAuth.getCurrentSession());
            assertEquals("[10002]", facebookCalls.toString());
        } finally {
            InternalCallbackHelper.get().registerCallback(InternalCallbackHelper.CallbackId.MODULE_FACEBOOK_AUTH, null);
        }
    }

    @Test
    public void anInvalidSessionLogsOut() throws Exception {
        login("alice");
        // An unknown stored session makes verifySession answer 3101, clear the session and tell
        // listeners "out".
        NcPreference.putSession("unknown-session");
        assertEquals(3101, await(NcAuth::verifySession).getError().getInt("error"));
        assertNull(NcAuth.getCurrentSession());
        assertEquals("[in, out]", events.toString());
    }

    @Test
    public void anExpiredPersistentSessionIsRefreshedOnceAndTheRequestSent() throws Exception {
        NcMobileSdk.setEnvironment(Collections.singletonMap("persistent_login", "true"));
        try {
            login("carol");
            JSONObject before = NcAuth.getCurrentSession();
            // After waiting 1100 ms, verifySession still answers for the same account but the
            // stored session value has changed, so the session was renewed during the call.
            Thread.sleep(1100);
            NcResult verified = await(NcAuth::verifySession);
            assertEquals("G-1003", verified.getData().getString("game_account_id"));
            assertNotEquals(before.getString("session"), NcAuth.getCurrentSession().getString("session"));
        } finally {
            // Restores persistent_login even if the checks fail.
            NcMobileSdk.setEnvironment(Collections.singletonMap("persistent_login", "false"));
        }
    }

    @Test
    public void loginErrors() throws Exception {
        // An empty token is rejected as INVALID_PARAMETER, an unissued one answers 3303, and a
        // refused login (3719) leaves no session, so createTransferCode answers NOT_LOGGED_IN.
        assertEquals(NcError.Error.INVALID_PARAMETER.getErrorCode(), await(cb -> NcAuth.tokenLogin(activity(), "", cb)).getError().getInt("error"));
        assertEquals(3303, await(cb -> NcAuth.tokenLogin(activity(), "not-issued", cb)).getError().getInt("error"));
        NcResult refused = login("mallory");
        assertEquals(3719, refused.getError().getInt("error"));
        assertNull(NcAuth.getCurrentSession());
        assertEquals(NcError.Error.NOT_LOGGED_IN.getErrorCode(), await(NcAuth::createTransferCode).getError().getInt("error"));
    }
}
