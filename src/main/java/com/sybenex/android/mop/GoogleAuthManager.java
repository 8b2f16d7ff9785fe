/*
 * Bridges Google Sign-In and Play Games to the SDK's callbacks. Module calls arrive through the
 * callback that registerModule installs and are dispatched by an action code. Play Games actions
 * register a receiver under a callback id and then start GooglePlayGameFragment with the action in
 * its arguments. The receiver turns the fragment's answer into an NcResult. Sign-in results either
 * answer the caller directly or, for the session logins, become a Base64 authn token handed to
 * AuthManager.login.
 */
package com.sybenex.android.mop;

import android.app.Activity;
import android.os.Bundle;
import android.util.Base64;

import com.sybenex.android.mop.apigate.NcJSONObject;
import com.sybenex.android.mop.external.GooglePlayGameFragment;
import com.sybenex.android.mop.external.GooglePlayGameManager;
import com.sybenex.android.mop.internal.InternalCallback;
import com.sybenex.android.mop.internal.InternalCallbackHelper;
import com.sybenex.android.mop.utils.NcResultBuilder;
import com.sybenex.android.mop.utils.ResourceUtils;

import java.nio.charset.StandardCharsets;

/**
 * Google Sign-In and Google Play Games. The Play Games calls run in GooglePlayGameFragment, which
 * answers through its callback ids; the session logins then log in through AuthManager with the
 * Google provider. The authn token of a Google ID token is Base64 of "id_token=<token>", of a Play
 * Games server auth code Base64 of "server_auth_code=<code>".
 */
class GoogleAuthManager extends BaseManager {
    /**
     * Created lazily by get(); get is synchronized, so concurrent first calls share one instance.
     */
    private static GoogleAuthManager mInstance;

    static synchronized GoogleAuthManager get() {
        if (mInstance == null) {
            mInstance = new GoogleAuthManager();
        }
        return mInstance;
    }

    /** Registers the module callback through which NcAuth and AuthManager call Google. */
    void registerModule() {
        // The params are positional: [0] the action code, [1] the Activity, [2] the NcCallback,
        // then either a loginBehavior int and the MetaData or only the MetaData, depending on the
        // action.
        InternalCallbackHelper.get().registerCallback(InternalCallbackHelper.CallbackId.MODULE_GOOGLE_AUTH, new InternalCallback() {
            @Override
            public Object callback(Object... params) {
                Activity activity = (Activity) params[1];
                NcCallback callback = (NcCallback) params[2];
                // An action code not listed here matches no case: nothing runs, and the caller's
                // callback is not answered from here.
                switch ((int) params[0]) {
                    case 20001:
                        loginViaGoogle(activity, callback, (int) params[3], (MetaData) params[4]);
                        break;
                    case 20002:
                        logoutGoogle(activity, callback, (MetaData) params[3]);
                        break;
                    case 20005:
                        loginGoogle(activity, callback, (int) params[3], (MetaData) params[4]);
                        break;
                    case 20006:
                        getGoogleAuthnToken(activity, callback, (MetaData) params[3]);
                        break;
                    case 20007:
                        logoutGooglePlayGame(activity, callback, (MetaData) params[3]);
                        break;
                }
                return null;
            }
        });
    }

    /**
     * Joins key and value with '=' and encodes the UTF-8 bytes as Base64; NO_WRAP keeps the result
     * on one line. For example, authnToken("id_token", t) encodes the text id_token=t.
     */
    private static String authnToken(String key, String value) {
        return Base64.encodeToString((key + "=" + value).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /**
     * Read from the host app's string resources through the activity on every call.
     */
    private static String webClientId(Activity activity) {
        return ResourceUtils.getString(activity, "ncmop_google_web_client_id");
    }

    /** Starts a Play Games action; its answer, (true, value…) or (false, code, message), goes to the receiver. */
    private void startPlayGame(Activity activity, int action, InternalCallbackHelper.CallbackId callbackId, InternalCallback receiver) {
        startPlayGame(activity, action, null, callbackId, receiver);
    }

    private void startPlayGame(Activity activity, int action, String leaderboardId, InternalCallbackHelper.CallbackId callbackId, InternalCallback receiver) {
        // The receiver is registered before the fragment starts, so it is in place when the
        // fragment answers under the same callback id.
        InternalCallbackHelper.get().registerCallback(callbackId, receiver);
        Bundle args = new Bundle();
        args.putInt("extra_key_action", action);
        args.putString("extra_key_web_client_id", webClientId(activity));
        // Only the leaderboard action passes an id; the shorter overload passes null for every
        // other action.
        args.putString("extra_leaderboard_id", leaderboardId);
        Utils.startNcActivity(activity, GooglePlayGameFragment.class, args);
    }

    /** A receiver that answers the callback with data built from the success value. */
    private InternalCallback answer(final NcCallback callback, final MetaData metaData, final String key) {
        return new InternalCallback() {
            @Override
            public Object callback(Object... params) {
                // With no callback the answer is dropped, errors included.
                if (callback == null) {
                    return null;
                }
                // params[0] tells success. On failure the remaining params (code, message) go to
                // setErrorCallback unchanged.
                if (!(boolean) params[0]) {
                    setErrorCallback(callback, metaData, params);
                } else {
                    NcJSONObject data = new NcJSONObject();
                    // A null key yields empty success data, as for logout and the show actions.
                    // Otherwise the success value sits under the key, e.g. is_logged_in for the
                    // login check.
                    if (key != null) {
                        data.put(key, params[1]);
                    }
                    callback.onCompleted(NcResultBuilder.buildSuccess(data));
                }
                return null;
            }
        };
    }

    /**
     * Play Games sign-in; with a session it then logs in with the server auth code. The login
     * screen closes (GOOGLE_LOGIN_FINISH) once the whole login has answered.
     */
    private void playGameLogin(final Activity activity, final boolean withSession, final NcCallback callback, final MetaData metaData) {
        startPlayGame(activity, GooglePlayGameFragment.ACTION_LOGIN, InternalCallbackHelper.CallbackId.GOOGLE_LOGIN, new InternalCallback() {
            @Override
            public Object callback(Object... params) {
                // Wraps the caller's callback so GOOGLE_LOGIN_FINISH runs first on every outcome:
                // a failed sign-in, the AuthManager login's answer or the bare auth code.
                final NcCallback finish = new NcCallback() {
                    @Override
                    public void onCompleted(NcResult result) {
                        InternalCallbackHelper.get().executeCallback(InternalCallbackHelper.CallbackId.GOOGLE_LOGIN_FINISH);
                        if (callback != null) {
                            callback.onCompleted(result);
                        }
                    }
                };
                if (!(boolean) params[0]) {
                    setErrorCallback(finish, metaData, params);
                } else if (withSession) {
                    // The server auth code becomes the token Base64("server_auth_code=<code>"),
                    // and AuthManager answers finish with the session login's result.
                    AuthManager.get().login(activity, authnToken("server_auth_code", (String) params[1]), NcAuthProvider.Google, finish, metaData);
                } else {
                    NcJSONObject data = new NcJSONObject();
                    // Without a session the raw server auth code is returned, not Base64-encoded.
                    data.put("google_play_game_auth_code", params[1]);
                    finish.onCompleted(NcResultBuilder.buildSuccess(data));
                }
                return null;
            }
        });
    }

    void loginViaGooglePlayGame(Activity activity, NcCallback callback, int loginBehavior, MetaData metaData) {
        playGameLogin(activity, true, callback, metaData);
    }

    /**
     * Signs in to Play Games only and answers {google_play_game_auth_code}, with no session login.
     */
    void loginGooglePlayGame(Activity activity, NcCallback callback, int loginBehavior, MetaData metaData) {
        playGameLogin(activity, false, callback, metaData);
    }

    void logoutGooglePlayGame(Activity activity, NcCallback callback, MetaData metaData) {
        // Answers empty success data, or the fragment's error.
        startPlayGame(activity, GooglePlayGameFragment.ACTION_LOGOUT, InternalCallbackHelper.CallbackId.GOOGLE_LOGOUT, answer(callback, metaData, null));
    }

    void getGooglePlayGameLoginState(Activity activity, NcCallback callback, MetaData metaData) {
        // Answers {is_logged_in: value} with whatever the fragment sends as its success value.
        startPlayGame(activity, GooglePlayGameFragment.ACTION_CHECK_LOGIN, InternalCallbackHelper.CallbackId.GOOGLE_PLAY_GAME_LOGIN_CHECK,
                answer(callback, metaData, "is_logged_in"));
    }

    void getGooglePlayGameAuthnToken(Activity activity, final NcCallback callback, final MetaData metaData) {
        startPlayGame(activity, GooglePlayGameFragment.ACTION_GET_AUTH_CODE, InternalCallbackHelper.CallbackId.GOOGLE_PLAY_GAME_GET_TOKEN, new InternalCallback() {
            @Override
            public Object callback(Object... params) {
                if ((boolean) params[0]) {
                    // Only a successful answer is rewritten, in place, from the raw code to
                    // Base64("server_auth_code=<code>"). A failure's params reach answer
                    // untouched, so its code and message survive.
                    params[1] = authnToken("server_auth_code", (String) params[1]);
                }
                return answer(callback, metaData, "authn_token").callback(params);
            }
        });
    }

    void showAchievements(Activity activity, NcCallback callback, MetaData metaData) {
        startPlayGame(activity, GooglePlayGameFragment.ACTION_SHOW_ACHIEVEMENTS, InternalCallbackHelper.CallbackId.GOOGLE_PLAY_GAME_SHOW_ACHIEVEMENTS,
                answer(callback, metaData, null));
    }

    void showLeaderboard(Activity activity, String leaderboardId, NcCallback callback, MetaData metaData) {
        startPlayGame(activity, GooglePlayGameFragment.ACTION_SHOW_LEADERBOARD, leaderboardId, InternalCallbackHelper.CallbackId.GOOGLE_PLAY_GAME_SHOW_LEADERBOARD,
                answer(callback, metaData, null));
    }

    void showLeaderboards(Activity activity, NcCallback callback, MetaData metaData) {
        startPlayGame(activity, GooglePlayGameFragment.ACTION_SHOW_LEADERBOARDS, InternalCallbackHelper.CallbackId.GOOGLE_PLAY_GAME_SHOW_LEADERBOARDS,
                answer(callback, metaData, null));
    }

    /** Google Sign-In, silent first: {google_id_token}. */
    void loginGoogle(final Activity activity, final NcCallback callback, int loginBehavior, final MetaData metaData) {
        final String webClientId = webClientId(activity);
        // Success and cancel arrive as two Runnables; both are funnelled into answer, so they
        // share its null-callback and error handling.
        GooglePlayGameManager.signIn(true, new Runnable() {
            @Override
            public void run() {
                // The ID token is fetched for the web client id read before sign-in began and
                // answered as {google_id_token}.
                answer(callback, metaData, "google_id_token").callback(true, GooglePlayGameManager.getIdToken(webClientId));
            }
        }, new Runnable() {
            @Override
            public void run() {
                // A cancel is shaped like a failed fragment answer, (false, code, message), so
                // setErrorCallback reports it as USER_CANCELED.
                answer(callback, metaData, null).callback(false, NcError.Error.USER_CANCELED.getErrorCode(), "Google sign-in was cancelled.");
            }
        });
    }

    /** Google Sign-In, then the session login with its ID token. */
    void loginViaGoogle(final Activity activity, final NcCallback callback, int loginBehavior, final MetaData metaData) {
        loginGoogle(activity, new NcCallback() {
            @Override
            public void onCompleted(NcResult result) {
                // A failed sign-in is rebuilt for this call's API domain, so metaData must be
                // non-null here.
                if (result.hasError()) {
                    setCallbackBuildError(metaData.getApiDomain(), result, callback);
                } else {
                    // The ID token from loginGoogle's data becomes Base64("id_token=<token>");
                    // AuthManager then answers the caller's callback directly.
                    AuthManager.get().login(activity, authnToken("id_token", result.getData().optString("google_id_token")), NcAuthProvider.Google, callback, metaData);
                }
            }
        }, loginBehavior, metaData);
    }

    void logoutGoogle(Activity activity, NcCallback callback, MetaData metaData) {
        // Success is answered right after signOut returns, without checking any outcome.
        GooglePlayGameManager.signOut();
        if (callback != null) {
            callback.onCompleted(NcResultBuilder.buildSuccess());
        }
    }

    /** {authn_token} of the Google ID token. */
    void getGoogleAuthnToken(Activity activity, final NcCallback callback, final MetaData metaData) {
        // Runs the same sign-in as loginGoogle but only encodes the token; no session login
        // follows.
        loginGoogle(activity, new NcCallback() {
            @Override
            public void onCompleted(NcResult result) {
                if (result.hasError()) {
                    setCallbackBuildError(metaData.getApiDomain(), result, callback);
                } else if (callback != null) {
                    NcJSONObject data = new NcJSONObject();
                    data.put("authn_token", authnToken("id_token", result.getData().optString("google_id_token")));
                    callback.onCompleted(NcResultBuilder.buildSuccess(data));
                }
            }
        }, 1, metaData);
    }
}
