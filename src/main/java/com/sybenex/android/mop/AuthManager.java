/*
 * Runs sign-in, session and game-account-transfer flows through one shared instance that turns
 * provider credentials into server sessions. Credentials come either from module callbacks looked
 * up in InternalCallbackHelper, or from a web page started by startLoginWeb, whose result arrives
 * through a handler registered just before launch. Tokens then pass through login, which requests
 * a login session, may detour through a sign-up page, and ends in loginFinish.
 * LoginSessionListener receives the outcome and by default applies the session with loginInternal
 * before completing the caller's NcCallback. createSession instead parks the session in
 * mCreatedSessionInfo, which only updateSession or moveGameAccountId later apply, and
 * session-bound calls read the stored session from NcPreference and pass server errors through
 * checkSessionError.
 */
package com.sybenex.android.mop;

import android.app.Activity;
import android.app.FragmentManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;

import com.android.volley.Request;
import com.sybenex.android.mop.apigate.BaseHttpRequest;
import com.sybenex.android.mop.apigate.HttpResponse;
import com.sybenex.android.mop.apigate.NcJSONObject;
import com.sybenex.android.mop.apigate.requests.AuthRequest;
import com.sybenex.android.mop.apigate.requests.GuardianRequest;
import com.sybenex.android.mop.apigate.requests.UserRequest;
import com.sybenex.android.mop.internal.GuardianDialog;
import com.sybenex.android.mop.internal.InternalCallback;
import com.sybenex.android.mop.internal.InternalCallbackHelper;
import com.sybenex.android.mop.utils.DialogUtils;
import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.NcResultBuilder;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnLoginStateChangeListener so it can close its own login-selection dialog when a
 * login completes.
 */
class AuthManager extends BaseManager implements OnLoginStateChangeListener {
    private static final String TAG = AuthManager.class.getSimpleName();

    /**
     * Assigned by calling get() during class initialization: get() sees the default null, builds
     * the instance and returns it, so the field is already set before any outside caller reaches
     * get().
     */
    private static AuthManager mInstance = AuthManager.get();

    /**
     * Session data from the most recent createSession, held aside rather than applied;
     * updateSession and moveGameAccountId promote it with loginInternal and then set it back to
     * null. Null means no session is pending.
     */
    private NcJSONObject mCreatedSessionInfo;
    /**
     * Login-selection dialog shown by showLogin; reused while non-null, and set to null on close
     * or dismissal so the next showLogin builds a fresh one.
     */
    private NcLoginDialogFragment mLoginDialogFragment;

    /**
     * Private so instances come only from get(); registers this object, keyed by TAG, as a
     * login-state listener through the inherited addLoginListener.
     */
    private AuthManager() {
        addLoginListener(TAG, this);
    }

    /**
     * Double-checked lookup: the outer null test skips locking once the instance exists, and the
     * inner test under the class lock stops two threads that both saw null from each building one.
     */
    public static AuthManager get() {
        if (mInstance == null) {
            synchronized (AuthManager.class) {
                if (mInstance == null) {
                    mInstance = new AuthManager();
                }
            }
        }
        return mInstance;
    }

    /**
     * Closes any open login-selection dialog once a login succeeds; both dismiss helpers act on
     * the same field, so the second call finds it null and does nothing.
     */
    @Override
    public void onLoggedIn() {
        dismissLoginSelect();
        dismissIntegratedLoginSelect();
    }

    @Override
    public void onLoggedOut() {
        // do nothing.
    }

    /**
     * Full login through the web page: stores the caller's callback under CallbackId.Login,
     * registers a PLAYNC_LOGIN handler, then opens the page with action code 101. The handler gets
     * params[0] as a success flag and params[1] as either an int error code or the session-info
     * string, which is exchanged for a session through login with provider Np. Registration
     * happens before the page opens so the handler is in place when the result comes back.
     */
    void loginViaPlaync(final Activity activity,
                        final int action,
                        final NcCallback callback,
                        final int loginBehavior,
                        final MetaData metaData) {
        // A missing login web URL ends the call at once with NOT_SET_SERVER_URL, before any
        // callback is registered or any page opened.
        if (!isValidLoginWebUrl()) {
            responseLoginUrlError(metaData.getApiDomain(), callback);
            return;
        }

        CallbackHelper.get().registerCallback(CallbackHelper.CallbackId.Login, callback);
        InternalCallbackHelper.get().registerCallback(InternalCallbackHelper.CallbackId.PLAYNC_LOGIN, new InternalCallback() {
            @Override
            public Object callback(Object... params) {
                boolean isSuccess = (boolean) params[0];
                // The whole failure branch sits inside the null-callback test, so with no callback
                // nothing is shown at all, not even the failure dialog.
                if (!isSuccess) {
                    if (callback != null) {
                        final int error = (int) params[1];
                        // loginBehavior picks how failures surface: 1 reports the error to the
                        // callback; 3 never calls the callback and instead stops the dialog's
                        // running state on user cancel or shows the failure view for other errors;
                        // any other value drops the error.
                        switch (loginBehavior) {
                            case 1:
                                callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), NcError.Error.getError(error)));
                                return null;
                            case 3: {
                                if (error == NcError.Error.USER_CANCELED.getErrorCode()) {
                                    // Only when the shared ShowLoginStatus still marks a login as
                                    // running is the flag cleared and its progress spinner, if one
                                    // exists, dismissed.
                                    if (NcLoginDialogFragment.ShowLoginStatus.getInstance().isRunning()) {
                                        NcLoginDialogFragment.ShowLoginStatus.getInstance().setRunning(false);
                                        if (NcLoginDialogFragment.ShowLoginStatus.getInstance().progressSpinner != null) {
                                            NcLoginDialogFragment.ShowLoginStatus.getInstance().progressSpinner.dismiss();
                                        }
                                    }
                                } else {
                                    DialogUtils.showLoginFailView(activity, error);
                                }
                                return null;
                            }
                        }
                    }
                    return null;
                }

                final String sessionInfoString = (String) params[1];
                // The success payload becomes the authn token for login. This listener overrides
                // onError, so the default onPreError hook does not run, and behaviors 1 and 3 both
                // hand the error object to the callback through NcResultBuilder.build with no
                // data.
                login(activity, sessionInfoString, NcAuthProvider.Np, new LoginSessionListener(callback, metaData) {
                    @Override
                    void onError(NcJSONObject error) {
                        switch (loginBehavior) {
                            case 1: {
                                if (callback != null) {
                                    callback.onCompleted(NcResultBuilder.build(null, error));
                                }
                                return;
                            }
                            case 3: {
                                if (callback != null) {
                                    callback.onCompleted(NcResultBuilder.build(null, error));
                                }
                                return;
                            }
                        }
                    }
                });
                return null;
            }
        });
        startLoginWeb(activity, action, 101, null);
    }

    /**
     * Same web flow as loginViaPlaync, but it stops after the web step: on success the string in
     * params[1] goes back to the callback as plaync_authn_token without creating a session, and on
     * failure the int in params[1] becomes an NcError for the callback whatever loginBehavior is.
     */
    void loginPlaync(final Activity activity,
                     final int action,
                     final NcCallback callback,
                     final int loginBehavior, final MetaData metaData) {
        if (!isValidLoginWebUrl()) {
            responseLoginUrlError(metaData.getApiDomain(), callback);
            return;
        }

        CallbackHelper.get().registerCallback(CallbackHelper.CallbackId.Login, callback);
        InternalCallbackHelper.get().registerCallback(InternalCallbackHelper.CallbackId.PLAYNC_LOGIN, new InternalCallback() {
            @Override
            public Object callback(Object... params) {
                boolean isSuccess = (boolean) params[0];
                if (!isSuccess) {
                    if (callback != null) {
                        final int error = (int) params[1];
                        callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), NcError.Error.getError(error)));
                    }
                    return null;
                }

                String authnToken = (String) params[1];
                if (callback != null) {
                    NcJSONObject resData = new NcJSONObject();
                    // This key is read back by loginAuthProvider, which renames it to authn_token,
                    // and by loginForTransferAccount, which passes it to createSessionInternal.
                    resData.put("plaync_authn_token", authnToken);
                    callback.onCompleted(NcResultBuilder.buildSuccess(resData));
                }
                return null;
            }
        });
        startLoginWeb(activity, action, 101, null);
    }

    /**
     * Obtains a provider-specific authn token without creating a session and reports it under the
     * common key authn_token. Module-backed providers are driven through callbacks fetched from
     * InternalCallbackHelper, the web providers through loginThirdPartyAuthWeb without the session
     * step, guest through a stored or freshly requested guest token, and plaync through
     * loginPlaync. An unknown code falls to default and the callback is never completed.
     */
    void loginAuthProvider(final Activity activity,
                           final NcAuthProvider authProvider,
                           final NcCallback callback,
                           final int loginBehavior,
                           final MetaData metaData) {

        switch (authProvider.getCode()) {
            case "facebook": {
                // The module callback is looked up and invoked directly with a request code, the
                // activity, a result callback, a behavior value of 1 and the metadata; the module
                // answers through the NcCallback.
                InternalCallbackHelper.get().getCallback(InternalCallbackHelper.CallbackId.MODULE_FACEBOOK_AUTH).callback(
                        10004, activity, new NcCallback() {
                            @Override
                            public void onCompleted(NcResult result) {
                                if (result.hasError()) {
                                    LogUtils.e(TAG, "loginAuthProvider/loginFacebook - Error : %s", result.getError());

                                    if (callback != null) {
                                        // setCallbackBuildError passes the module's failed result
                                        // on to the caller's callback.
                                        setCallbackBuildError(metaData.getApiDomain(), result, callback);
                                    }
                                    return;
                                }

                                LogUtils.d(TAG, "loginAuthProvider/loginFacebook - Success. result : %s", result.getData());
                                try {
                                    // getString throws JSONException when the key is absent, and
                                    // the catch turns that into INVALID_JSON_DATA; the Facebook
                                    // token itself is forwarded without encoding.
                                    final String facebookAccessToken = result.getData().getString("facebook_access_token");
                                    NcJSONObject resData = new NcJSONObject();
                                    resData.put("authn_token", facebookAccessToken);

                                    if (callback != null) {
                                        callback.onCompleted(NcResultBuilder.buildSuccess(resData));
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    if (callback != null) {
                                        callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), NcError.Error.INVALID_JSON_DATA));
                                    }
                                }
                            }
                        }, 1, metaData);
                break;
            }
            case "google": {
                InternalCallbackHelper.get().getCallback(InternalCallbackHelper.CallbackId.MODULE_GOOGLE_AUTH).callback(
                        20005, activity, new NcCallback() {
                            @Override
                            public void onCompleted(NcResult result) {
                                if (result.hasError()) {
                                    LogUtils.e(TAG, "loginAuthProvider/loginGoogle - Error : %s", result.getError());

                                    if (callback != null) {
                                        setCallbackBuildError(metaData.getApiDomain(), result, callback);
                                    }
                                    return;
                                }

                                LogUtils.d(TAG, "loginAuthProvider/loginGoogle - Success. result : %s", result.getData());
                                try {
                                    final String googleIdToken = result.getData().getString("google_id_token");
                                    // The Google ID token is wrapped as id_token=<token> and
                                    // Base64-encoded with NO_WRAP so the result has no line
                                    // breaks; for a token abc the bytes of id_token=abc encode to
                                    // aWRfdG9rZW49YWJj.
                                    String encodedCredential = Base64.encodeToString(("id_token=" + googleIdToken).getBytes(), Base64.NO_WRAP);

                                    NcJSONObject resData = new NcJSONObject();
                                    resData.put("authn_token", encodedCredential);

                                    if (callback != null) {
                                        callback.onCompleted(NcResultBuilder.buildSuccess(resData));
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();

                                    if (callback != null) {
                                        callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), NcError.Error.INVALID_JSON_DATA));
                                    }
                                }
                            }
                        }, 1, metaData);
                break;
            }
            case "gamania": {
                InternalCallbackHelper.get().getCallback(InternalCallbackHelper.CallbackId.MODULE_BEANFUN_AUTH).callback(
                        30003, activity, new NcCallback() {
                            @Override
                            public void onCompleted(NcResult result) {
                                if (result.hasError()) {
                                    LogUtils.e(TAG, "loginAuthProvider/loginBeanfun - Error : %s", result.getError());

                                    if (callback != null) {
                                        setCallbackBuildError(metaData.getApiDomain(), result, callback);
                                    }
                                    return;
                                }

                                LogUtils.d(TAG, "loginAuthProvider/loginBeanfun - Success. result : %s", result.getData());
                                try {
                                    final String beanfunAccessToken = result.getData().getString("beanfun_access_token");
                                    // Same wrapping as the google branch but with a token= prefix;
                                    // for a token xyz, token=xyz encodes to dG9rZW49eHl6.
                                    String encodedCredential = Base64.encodeToString(("token=" + beanfunAccessToken).getBytes(), Base64.NO_WRAP);

                                    NcJSONObject resData = new NcJSONObject();
                                    resData.put("authn_token", encodedCredential);

                                    if (callback != null) {
                                        callback.onCompleted(NcResultBuilder.buildSuccess(resData));
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();

                                    if (callback != null) {
                                        callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), NcError.Error.INVALID_JSON_DATA));
                                    }
                                }
                            }
                        }, 1, metaData);
                break;
            }
            // These codes reuse the third-party web flow with executeNpLogin false, so the
            // callback receives the raw authn_token and no session is made.
            case "twitter":
            case "line":
            case "appleid":
                loginThirdPartyAuthWeb(activity, authProvider, false, callback, loginBehavior, metaData);
                break;
            case "guest": {
                // A cached guest token is returned as is without contacting the server; only when
                // it is empty is a new one requested.
                final String guestToken = NcPreference.getGuestToken();
                if (!TextUtils.isEmpty(guestToken)) {
                    try {
                        final JSONObject resultJson = new JSONObject();
                        resultJson.put("authn_token", guestToken);
                        if (callback != null) {
                            callback.onCompleted(NcResultBuilder.buildSuccess(resultJson));
                        }
                    } catch (JSONException e) {
                        LogUtils.e(TAG, "JSONException: " + e.getMessage());
                        if (callback != null) {
                            callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), NcError.Error.INVALID_JSON_DATA));
                        }
                    }
                    break;
                }

                // The fetched token is only returned to the caller; unlike loginForTransferAccount
                // and guestLoginInternal, this branch does not write it to NcPreference.
                getGuestToken(new BaseHttpRequest.Listener() {
                    @Override
                    public void onResponse(HttpResponse response) {
                        // optString yields an empty string when authn_token is missing, which
                        // counts as a failed response and is reported using the response itself.
                        final String authnToken = response.getData().optString("authn_token");
                        if (TextUtils.isEmpty(authnToken)) {
                            if (callback != null) {
                                callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), response));
                            }
                            return;
                        }

                        try {
                            final JSONObject resultJson = new JSONObject();
                            resultJson.put("authn_token", authnToken);
                            if (callback != null) {
                                callback.onCompleted(NcResultBuilder.buildSuccess(resultJson));
                            }
                        } catch (JSONException e) {
                            LogUtils.e(TAG, "JSONException: " + e.getMessage());
                            if (callback != null) {
                                callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), NcError.Error.INVALID_JSON_DATA));
                            }
                        }
                    }

                    @Override
                    public void onError(HttpResponse error) {
                        if (callback != null) {
                            callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), error));
                        }
                    }
                }, metaData);
                break;
            }
            case "plaync": {
                // Runs the web token flow with action 1 and then renames plaync_authn_token to
                // authn_token, so every branch of this method returns the same key.
                loginPlaync(activity, 1, new NcCallback() {
                    @Override
                    public void onCompleted(NcResult result) {
                        if (result.hasError()) {
                            if (callback != null) {
                                callback.onCompleted(NcResultBuilder.buildError(result.getError()));
                            }
                            return;
                        }

                        final JSONObject data = result.getData();
                        try {
                            final String authnToken = data.getString("plaync_authn_token");
                            final NcJSONObject resData = new NcJSONObject();
                            resData.put("authn_token", authnToken);

                            if (callback != null) {
                                callback.onCompleted(NcResultBuilder.buildSuccess(resData));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (callback != null) {
                                callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), NcError.Error.INVALID_JSON_DATA));
                            }
                        }
                    }
                }, loginBehavior, metaData);
                break;
            }
            default: {
                // do nothing.
                break;
            }
        }
    }

    /**
     * Opens the third-party auth web page for twitter, line or appleid and handles its result
     * through a WEB_LOGIN handler registered before launch. With executeNpLogin true the returned
     * token is exchanged for a session through login; with false it is handed back as authn_token.
     * The handler's params follow the other web handlers: a boolean, then an int error or the
     * token string.
     */
    void loginThirdPartyAuthWeb(final Activity activity,
                                final NcAuthProvider authProvider,
                                final boolean executeNpLogin,
                                final NcCallback callback,
                                final int loginBehavior,
                                final MetaData metaData) {
        // Checks the third-party auth URL rather than the login web URL; an empty value ends the
        // call with NOT_SET_SERVER_URL.
        if (!isValidThirdPartyAuthWebUrl()) {
            responseLoginUrlError(metaData.getApiDomain(), callback);
            return;
        }

        CallbackHelper.get().registerCallback(CallbackHelper.CallbackId.Login, callback);
        InternalCallbackHelper.get().registerCallback(InternalCallbackHelper.CallbackId.WEB_LOGIN, new InternalCallback() {
            @Override
            public Object callback(Object... params) {
                boolean isSuccess = (boolean) params[0];
                if (!isSuccess) {
                    int error = (int) params[1];
                    // Every failure first stops the login dialog's running state and spinner,
                    // whether or not a session login was requested.
                    if (NcLoginDialogFragment.ShowLoginStatus.getInstance().isRunning()) {
                        NcLoginDialogFragment.ShowLoginStatus.getInstance().setRunning(false);
                        if (NcLoginDialogFragment.ShowLoginStatus.getInstance().progressSpinner != null) {
                            NcLoginDialogFragment.ShowLoginStatus.getInstance().progressSpinner.dismiss();
                        }
                    }

                    // With executeNpLogin true the failure follows loginBehavior (1: callback
                    // error; 3: failure view unless cancelled, no callback; others: nothing); with
                    // false the error goes to the callback whenever one is present.
                    if (executeNpLogin) {
                        switch (loginBehavior) {
                            case 1: {
                                if (callback != null) {
                                    callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), NcError.Error.getError(error)));
                                }
                                return null;
                            }
                            case 3: {
                                if (error != NcError.Error.USER_CANCELED.getErrorCode()) {
                                    DialogUtils.showLoginFailView(activity, error);
                                }
                                return null;
                            }
                        }
                    } else {
                        if (callback != null) {
                            callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), NcError.Error.getError(error)));
                        }
                    }
                    return null;
                }

                String authnToken = (String) params[1];
                if (executeNpLogin) {
                    // Overriding onError leaves the success path at its default (loginInternal,
                    // then callback) while errors are passed through unchanged for behaviors 1 and
                    // 3 and dropped for any other value.
                    login(activity, authnToken, authProvider, new LoginSessionListener(callback, metaData) {
                        @Override
                        void onError(NcJSONObject error) {
                            switch (loginBehavior) {
                                case 1: {
                                    if (callback != null) {
                                        callback.onCompleted(NcResultBuilder.build(null, error));
                                    }
                                    return;
                                }
                                case 3: {
                                    if (callback != null) {
                                        callback.onCompleted(NcResultBuilder.build(null, error));
                                    }
                                    return;
                                }
                            }
                        }
                    });
                } else {
                    NcJSONObject resData = new NcJSONObject();
                    resData.put("authn_token", authnToken);
                    if (callback != null) {
                        callback.onCompleted(NcResultBuilder.buildSuccess(resData));
                    }
                }
                return null;
            }
        });

        // Maps each provider code to the page's action and action code; for example line gives
        // action 5 with code 106, and any other code gets the fallback pair 99 and 199.
        int action;
        int actionCode;
        switch (authProvider.getCode()) {
            case "twitter": {
                action = 4;
                actionCode = 105;
                break;
            }
            case "line": {
                action = 5;
                actionCode = 106;
                break;
            }
            case "appleid": {
                action = 6;
                actionCode = 107;
                break;
            }
            default: {
                action = 99;
                actionCode = 199;
                break;
            }
        }

        // The provider code also goes into the launch bundle under extra_key_auth_provider_code.
        startLoginWeb(activity, action, actionCode, authProvider.getCode(), null);
    }

    /**
     * Overload for callers that have no provider code.
     */
    private void startLoginWeb(Activity activity, int action, int actionCode, HashMap<String, String> params) {
        startLoginWeb(activity, action, actionCode, null, params);
    }

    /**
     * Packs the launch arguments for NcWebViewFragment and starts it through
     * Utils.startNcActivity. The provider code is added only when non-empty and params only when
     * it has entries, so callers may pass null for both; params is stored as a Serializable
     * HashMap under extra_params.
     */
    private void startLoginWeb(Activity activity, int action, int actionCode, String authProviderCode, HashMap<String, String> params) {
        Bundle bundle = new Bundle();
        bundle.putInt("extra_action", action);
        bundle.putInt("action_code", actionCode);

        if (!TextUtils.isEmpty(authProviderCode)) {
            bundle.putString("extra_key_auth_provider_code", authProviderCode);
        }

        if (params != null && params.size() > 0) {
            bundle.putSerializable("extra_params", params);
        }

        Utils.startNcActivity(activity, NcWebViewFragment.class, bundle);
    }

    /**
     * Full guest login: uses the stored guest token if there is one, otherwise requests a new one
     * from the server and continues with it; either way guestLoginInternal performs the session
     * login.
     */
    void loginViaGuest(final Activity activity, final NcCallback callback, final MetaData metaData) {
        final String guestToken = NcPreference.getGuestToken();
        if (!TextUtils.isEmpty(guestToken)) {
            guestLoginInternal(activity, guestToken, callback, metaData);
        } else {
            // A response with no authn_token is reported as an error and no login is attempted;
            // the metadata is sent with the token request.
            getGuestToken(new BaseHttpRequest.Listener() {
                @Override
                public void onResponse(HttpResponse response) {
                    final String authnToken = response.getData().optString("authn_token");
                    if (TextUtils.isEmpty(authnToken)) {
                        if (callback != null) {
                            callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), response));
                        }
                        return;
                    }

                    guestLoginInternal(activity, authnToken, callback, metaData);
                }

                @Override
                public void onError(HttpResponse error) {
                    if (callback != null) {
                        callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), error));
                    }
                }
            }, metaData);
        }
    }

    /**
     * Logs in with provider Guest and keeps the stored guest token in step with server outcomes
     * through the listener's two pre-hooks.
     */
    private void guestLoginInternal(final Activity activity, final String guestToken, final NcCallback callback, final MetaData metaData) {
        login(activity, guestToken, NcAuthProvider.Guest, new LoginSessionListener(callback, metaData) {
            @Override
            protected void onPreResponse(HttpResponse response) {
                if (!TextUtils.equals(guestToken, NcPreference.getGuestToken())) {
                    NcPreference.putGuestToken(guestToken);
                }
            }

            @Override
            protected void onPreError(NcJSONObject error) {
                int errorCode = error.optInt("error");
                if (errorCode == NcError.NP.EXTERNAL_ASSOCIATION_NOT_FOUND ||
                        errorCode == NcError.NP.EXTERNAL_ASSOCIATION_EXISTS ||
                        errorCode == NcError.NP.ACCOUNT_NOT_FOUND) {
                    NcPreference.removeGuestToken();
                }
            }
        });
    }

    /**
     * NcCallback overload: wraps the callback in a default LoginSessionListener, so a success
     * applies the session through loginInternal.
     */
    void login(Activity activity, String authnToken, NcAuthProvider authProvider, NcCallback callback, MetaData metaData) {
        login(activity, authnToken, authProvider, new LoginSessionListener(callback, metaData));
    }

    /**
     * Logs in but does not apply the session: the overridden onResponse skips loginInternal and
     * onPreResponse and keeps the whole response data in mCreatedSessionInfo, to be promoted later
     * by updateSession or moveGameAccountId. The callback gets user_id or game_account_id
     * depending on isBasedOnUserId, plus user_name and login_name.
     */
    void createSession(final Activity activity,
                       final String authnToken,
                       final NcAuthProvider authProvider,
                       final NcCallback callback,
                       final MetaData metaData) {
        login(activity, authnToken, authProvider, new LoginSessionListener(callback, metaData) {
            @Override
            public void onResponse(HttpResponse response) {
                NcJSONObject data = response.getData();

                // Overwrites any earlier pending session, so only the latest createSession can be
                // promoted.
                mCreatedSessionInfo = data;

                String userId = data.optString("user_id");
                String gameAccountId = data.optString("game_account_id");
                String userName = data.optString("user_name");
                String loginName = data.optString("login_name");

                if (callback != null) {
                    NcJSONObject resData = new NcJSONObject();
                    if (NcEnvironment.get().isBasedOnUserId()) {
                        resData.put("user_id", userId);
                    } else {
                        resData.put("game_account_id", gameAccountId);
                    }

                    resData.put("user_name", userName);
                    resData.put("login_name", loginName);
                    callback.onCompleted(NcResultBuilder.buildSuccess(resData));
                }
            }
        });
    }

    /**
     * Promotes the pending session from createSession. The given id must be non-empty and equal to
     * the pending session's game_account_id; for example a pending id G1 with argument G2 fails
     * with SESSION_NOT_CREATED and leaves the pending data in place.
     */
    void updateSession(final String gameAccountId, final NcCallback callback, final MetaData metaData) {
        if (mCreatedSessionInfo == null || TextUtils.isEmpty(gameAccountId) ||
                !TextUtils.equals(gameAccountId, mCreatedSessionInfo.optString("game_account_id"))) {
            if (callback != null) {
                callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), NcError.Error.SESSION_NOT_CREATED));
            }
            return;
        }

        // The current local session is cleared before the pending one is applied, and the pending
        // field is nulled afterwards so it cannot be promoted twice.
        logoutInternal();

        loginInternal(mCreatedSessionInfo);
        mCreatedSessionInfo = null;

        if (callback != null) {
            NcJSONObject resData = new NcJSONObject();
            resData.put("game_account_id", gameAccountId);
            callback.onCompleted(NcResultBuilder.buildSuccess(resData));
        }
    }

    /**
     * Overload without a PolicyOpenListener.
     */
    void login(Activity activity, String authnToken, NcAuthProvider authProvider, LoginSessionListener loginSessionListener) {
        login(activity, authnToken, authProvider, loginSessionListener, null);
    }

    /**
     * Two-step session login: loginSessionToken trades the authn token for a login session and its
     * id, then loginFinish completes it. A NEED_SIGNUP error that carries a signup_session opens
     * the sign-up web page instead, and a successful sign-up restarts login with the returned
     * token as an NpAccount login. Every outcome ends at the given LoginSessionListener.
     */
    void login(final Activity activity,
               final String authnToken,
               final NcAuthProvider authProvider,
               final LoginSessionListener loginSessionListener,
               final PolicyOpenListener policyOpenListener) {
        // Carries the activity and provider across the asynchronous steps, and later the login
        // session and its id.
        final LoginSessionInfo loginSessionInfo = new LoginSessionInfo(activity, authProvider);
        // The isPersistent setting from NcEnvironment is sent with the token, and the request runs
        // with the listener's metadata.
        AuthRequest.loginSessionToken(authnToken, authProvider, NcEnvironment.get().isPersistent(), new BaseHttpRequest.Listener() {
            @Override
            public void onResponse(HttpResponse response) {
                LogUtils.d(TAG, "onResponse : %s", response);

                String session = response.getData().optString("session");
                String loginSessionId = response.getData().optString("login_session_id");
                // Both session and login_session_id must be non-empty because loginFinish needs
                // them; otherwise the login ends with INVALID_RESPONSE_DATA.
                if (TextUtils.isEmpty(session) || TextUtils.isEmpty(loginSessionId)) {
                    loginSessionListener.onGeneralError(NcError.Error.INVALID_RESPONSE_DATA);
                    return;
                }

                loginSessionInfo.setLoginSession(session);
                loginSessionInfo.setLoginSessionId(loginSessionId);

                loginFinish(loginSessionInfo, loginSessionListener, policyOpenListener);
            }

            @Override
            public void onError(HttpResponse error) {
                int errorCode = error.getError().optInt("error");
                String signUpSession = error.getError().optString("signup_session");

                if (errorCode == NcError.NP.NEED_SIGNUP && !TextUtils.isEmpty(signUpSession)) {
                    // Without a sign-up policy URL the page cannot be built, so the flow ends with
                    // NOT_SET_SERVER_URL.
                    if (TextUtils.isEmpty(NcEnvironment.get().getSignUpPolicyUrl())) {
                        loginSessionListener.onGeneralError(NcError.Error.NOT_SET_SERVER_URL, "sign_up_policy_url is not set");
                    } else {
                        // The SIGN_UP handler gets a success flag, then either a login token or an
                        // int error; on success the provider switches to NpAccount and login is
                        // re-entered through the four-argument overload, so a PolicyOpenListener
                        // is not carried over.
                        InternalCallbackHelper.get().registerCallback(InternalCallbackHelper.CallbackId.SIGN_UP, new InternalCallback() {
                            @Override
                            public Object callback(Object... params) {
                                boolean isSuccess = (boolean) params[0];
                                if (isSuccess) {
                                    String loginToken = (String) params[1];
                                    loginSessionInfo.setAuthProvider(NcAuthProvider.NpAccount);
                                    login(loginSessionInfo.getActivity(), loginToken, loginSessionInfo.getAuthProvider(), loginSessionListener);
                                } else {
                                    int error = (int) params[1];
                                    loginSessionListener.onGeneralError(NcError.Error.getError(error));
                                }

                                return null;
                            }
                        });

                        // The app's ncmop sign-up return URI is URL-encoded and sent as
                        // signup_return_url, together with from=msdk and the signup session, under
                        // the policy URL's /signup/proc path.
                        String returnUrl = Utils.UrlEncode("ncmop" + "://" + "sign-up");
                        String finalUrl = String.format(NcEnvironment.get().getSignUpPolicyUrl() + "/signup/proc?from=msdk&signup_session=%s&signup_return_url=%s", signUpSession, returnUrl);

                        Bundle args = new Bundle();
                        // Sign-up opens in the same web fragment with action code 104 and a custom
                        // URL, with custom auth turned off.
                        args.putInt("extra_action", NcWebViewFragment.ACTION_SIGN_UP);
                        args.putInt("action_code", 104);
                        args.putString("extra_key_custom_url", finalUrl);
                        args.putBoolean("extra_key_custom_auth_required", false);
                        Utils.startNcActivity(activity, NcWebViewFragment.class, args);
                    }
                } else {
                    // Every other login error is reported as an NP error built from the response.
                    loginSessionListener.onNpError(error);
                }
            }
        }).execute(loginSessionListener.getMetaData());
    }

    /**
     * Completes a login session. A response whose next_step is missing or JSON null counts as
     * success and goes to the listener's onResponse; any other next_step is reported as
     * NOT_IMPLEMENTATION_POLICY instead of being handled.
     */
    private void loginFinish(final LoginSessionInfo loginSessionInfo, final LoginSessionListener loginSessionListener, final PolicyOpenListener policyOpenListener) {
        LogUtils.d(TAG, "call loginFinish");

        AuthRequest.loginFinish(loginSessionInfo.getLoginSession(), loginSessionInfo.getLoginSessionId(), new BaseHttpRequest.Listener() {
            @Override
            public void onResponse(HttpResponse response) {
                LogUtils.d(TAG, "loginFinish onResponse : %s", response);
                JSONObject jsonObj = response.getData();
                if (jsonObj.isNull("next_step")) {
                    loginSessionListener.onResponse(response);
                } else {
                    // no checkMarketPolicy.
                    loginSessionListener.onGeneralError(NcError.Error.NOT_IMPLEMENTATION_POLICY);
                }
            }

            @Override
            public void onError(HttpResponse error) {
                LogUtils.d(TAG, "loginFinish onError : %s", error);
                loginSessionListener.onNpError(error);
            }
        }).execute(loginSessionListener.getMetaData());
    }

    /**
     * Submits market-policy consent using the login info's policy session and the given params.
     * For MARKET_POLICY_FOR_NEW_ACCOUNT it signs up and logs in again with the returned
     * login_token as NpAccount; otherwise it records the agreements and runs loginFinish again. A
     * NEED_GUARDIAN_AGREEMENT error carrying a guardian_session hands over to showGuardian.
     */
    private void checkMarketPolicy(final LoginSessionInfo loginSessionInfo, final LoginSessionListener loginSessionListener, HashMap<String, String> params, PolicyOpenListener policyOpenListener) {
        // mType is a short that starts at 0, which equals MARKET_POLICY_FOR_NEW_ACCOUNT, so the
        // sign-up branch is taken unless setType was called with another value.
        if (loginSessionInfo.getType() == LoginSessionInfo.MARKET_POLICY_FOR_NEW_ACCOUNT) {
            UserRequest.signup(loginSessionInfo.getPolicySession(), params, new BaseHttpRequest.Listener() {
                @Override
                public void onResponse(HttpResponse response) {
                    // An empty login_token means the sign-up cannot continue, and the flow ends
                    // with INVALID_RESPONSE_DATA.
                    String loginToken = response.getData().optString("login_token");
                    if (TextUtils.isEmpty(loginToken)) {
                        loginSessionListener.onGeneralError(NcError.Error.INVALID_RESPONSE_DATA);
                        return;
                    }
                    loginSessionInfo.setAuthProvider(NcAuthProvider.NpAccount);
                    // This re-login uses the four-argument overload, so the PolicyOpenListener
                    // does not follow it.
                    login(loginSessionInfo.getActivity(), loginToken, loginSessionInfo.getAuthProvider(), loginSessionListener);
                }

                @Override
                public void onError(HttpResponse error) {
                    int errorCode = error.getError().optInt("error");
                    String guardianSession = error.getError().optString("guardian_session");

                    if (errorCode == NcError.NP.NEED_GUARDIAN_AGREEMENT && !TextUtils.isEmpty(guardianSession)) {
                        showGuardian(loginSessionInfo, guardianSession, loginSessionListener, policyOpenListener);
                    } else {
                        loginSessionListener.onNpError(error);
                    }
                }
            }).execute(loginSessionListener.getMetaData());
        } else {
            UserRequest.agreementsMarketPolicies(loginSessionInfo.getPolicySession(), params, new BaseHttpRequest.Listener() {
                @Override
                public void onResponse(HttpResponse response) {
                    // Once the agreements are accepted, the same login session is finished again.
                    loginFinish(loginSessionInfo, loginSessionListener, policyOpenListener);
                }

                @Override
                public void onError(HttpResponse error) {
                    int errorCode = error.getError().optInt("error");
                    String guardianSession = error.getError().optString("guardian_session");

                    if (errorCode == NcError.NP.NEED_GUARDIAN_AGREEMENT && !TextUtils.isEmpty(guardianSession)) {
                        showGuardian(loginSessionInfo, guardianSession, loginSessionListener, policyOpenListener);
                    } else {
                        loginSessionListener.onNpError(error);
                    }
                }
            }).execute(loginSessionListener.getMetaData());
        }
    }

    /**
     * Fetches guardian policies and shows the guardian consent dialog for the first policy's
     * age_limit. A SHOW_GUARDIAN handler is registered before the dialog is shown; on success it
     * retries checkMarketPolicy with guardian_token as the only param, so the cycle repeats until
     * consent is accepted or another error ends it.
     */
    private void showGuardian(final LoginSessionInfo loginSessionInfo, final String guardianSession, final LoginSessionListener loginSessionListener, final PolicyOpenListener policyOpenListener) {
        LogUtils.d(TAG, "showGuardian");
        GuardianRequest.getPolicies(new BaseHttpRequest.Listener() {
            @Override
            public void onResponse(HttpResponse response) {
                LogUtils.d(TAG, "onResponse : %s", response);
                String ageLimit = null;
                try {
                    // getJSONArray throws when policies is missing; the catch only logs, leaving
                    // ageLimit null, which ends in INVALID_RESPONSE_DATA below. An empty array
                    // also leaves it null.
                    JSONArray policies = response.getData().getJSONArray("policies");
                    if (policies != null && policies.length() > 0) {
                        ageLimit = policies.getJSONObject(0).optString("age_limit");
                    }
                } catch (JSONException e) {
                    LogUtils.e(TAG, "JSONException : ", e);
                }

                if (!TextUtils.isEmpty(ageLimit)) {
                    InternalCallbackHelper.get().registerCallback(InternalCallbackHelper.CallbackId.SHOW_GUARDIAN, new InternalCallback() {
                        @Override
                        public Object callback(Object... params) {
                            boolean isSuccess = (boolean) params[0];
                            if (isSuccess) {
                                final String guardianToken = (String) params[1];
                                HashMap<String, String> guardianParams = new HashMap<>();
                                guardianParams.put("guardian_token", guardianToken);
                                checkMarketPolicy(loginSessionInfo, loginSessionListener, guardianParams, policyOpenListener);
                            } else {
                                // Here params[1] is an NcError.Error value, not an int code as in
                                // the other handlers.
                                NcError.Error error = (NcError.Error) params[1];
                                loginSessionListener.onGeneralError(error);
                            }
                            return null;
                        }
                    });

                    final GuardianDialog guardianDialog = GuardianDialog.build(loginSessionInfo.getActivity(), guardianSession, ageLimit, loginSessionListener.getMetaData());
                    guardianDialog.show();
                    // The policyOpenListener is told only after the dialog has been shown.
                    if (policyOpenListener != null) {
                        policyOpenListener.onOpen();
                    }
                } else {
                    loginSessionListener.onGeneralError(NcError.Error.INVALID_RESPONSE_DATA);
                }
            }

            @Override
            public void onError(HttpResponse error) {
                LogUtils.d(TAG, "showGuardian onError : %s", error);
                loginSessionListener.onNpError(error);
            }
        }).execute(loginSessionListener.getMetaData());
    }

    /**
     * Checks the stored session with the server and refreshes stored identity values from the
     * reply. With no stored session it calls logoutInternalWithCallback and sends no request.
     */
    void verifySession(final NcCallback callback, MetaData metaData) {
        final String session = NcPreference.getSession();
        if (TextUtils.isEmpty(session)) {
            logoutInternalWithCallback(metaData.getApiDomain(), callback);
            return;
        }

        // The path template holds one %s slot and is handed to UrlFormatWithSession rather than
        // formatted here.
        NcHttpRequest.UrlFormatWithSession urlFormat = new NcHttpRequest.UrlFormatWithSession("/sessions/v1.0/%s");
        NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.SESSION, session);
        BaseHttpRequest.Listener listener = new BaseHttpRequest.Listener() {
            @Override
            public void onResponse(HttpResponse response) {
                final String resUserId = response.getData().optString("user_id");
                final String resGameAccountId = response.getData().optString("game_account_id");
                final String userName = response.getData().optString("user_name");
                final String loginName = response.getData().optString("login_name");

                // Stored user and game account ids are replaced only by non-empty values, so a
                // reply missing one keeps the old stored value.
                if (!TextUtils.isEmpty(resUserId)) {
                    NcPreference.putUserId(resUserId);
                }

                if (!TextUtils.isEmpty(resGameAccountId)) {
                    NcPreference.putGameAccountId(resGameAccountId);
                }

                JSONObject externalAccount = response.getData().optJSONObject("external_account");
                if (externalAccount != null) {
                    final String authProviderCode = externalAccount.optString("auth_provider_code");
                    // When an external_account object exists but has no provider code, the code of
                    // NcAuthProvider.Plaync is stored instead; with no external_account the stored
                    // code is left alone.
                    NcPreference.putAuthProviderCode(TextUtils.isEmpty(authProviderCode) ? NcAuthProvider.Plaync.getCode() : authProviderCode);
                }

                if (callback != null) {
                    NcJSONObject resData = new NcJSONObject();
                    // Which id is returned follows isBasedOnUserId; for example when it is false
                    // the result holds game_account_id and no user_id.
                    if (NcEnvironment.get().isBasedOnUserId()) {
                        resData.put("user_id", resUserId);
                    } else {
                        resData.put("game_account_id", resGameAccountId);
                    }

                    resData.put("user_name", userName);
                    resData.put("login_name", loginName);
                    callback.onCompleted(NcResultBuilder.buildSuccess(resData));
                }
            }

            @Override
            public void onError(HttpResponse error) {
                // Errors go through checkSessionError first, and the callback's error is built
                // from the response it hands back.
                checkSessionError(error, new CheckSessionCallback() {
                    @Override
                    public void onCompleted(HttpResponse response) {
                        if (callback != null) {
                            callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), response));
                        }
                    }
                }, metaData);
            }
        };

        NcHttpRequest request = new NcHttpRequest(Request.Method.GET, urlFormat, null, accessToken, listener);
        request.execute(metaData);
    }

    /**
     * Returns the stored session and session secret as JSON, or null only when both are null.
     * Empty strings count as present because the checks test for null; for example session s with
     * no secret gives an object holding only session.
     */
    JSONObject getCurrentSession() {
        final String session = NcPreference.getSession();
        final String sessionSecret = NcPreference.getSessionSecret();

        if (session == null && sessionSecret == null) {
            return null;
        }

        JSONObject json = null;
        try {
            json = new JSONObject();
            if (session != null) {
                json.put("session", session);
            }
            if (sessionSecret != null) {
                json.put("session_secret", sessionSecret);
            }
        } catch (JSONException e) {
            LogUtils.e(TAG, "getCurrentSession", e);
            return null;
        }

        return json;
    }

    void logout(final BaseHttpRequest.Listener listener, MetaData metaData) {
        logout(null, listener, metaData);
    }

    void logout(final NcCallback callback, MetaData metaData) {
        logout(callback, null, metaData);
    }

    /**
     * Ends the session on the server when one is stored, and clears local state in every case. The
     * NcCallback always receives success, even when the server call fails, while the optional
     * listener receives the raw server response or error. With no stored session only local state
     * is cleared and the listener is not called.
     */
    void logout(final NcCallback callback, final BaseHttpRequest.Listener listener, final MetaData metaData) {
        final String session = NcPreference.getSession();
        if (TextUtils.isEmpty(session)) {
            logoutInternal();
            if (callback != null) {
                callback.onCompleted(NcResultBuilder.buildSuccess());
            }
            return;
        }

        BaseHttpRequest.Listener requestListener = new BaseHttpRequest.Listener() {
            @Override
            public void onResponse(HttpResponse response) {
                // Local state is cleared before either callback runs, so both run after the logout
                // has taken effect locally.
                logoutInternal();
                if (callback != null) {
                    callback.onCompleted(NcResultBuilder.buildSuccess());
                }

                if (listener != null) {
                    listener.onResponse(response);
                }
            }

            @Override
            public void onError(HttpResponse error) {
                logoutInternal();
                if (callback != null) {
                    callback.onCompleted(NcResultBuilder.buildSuccess());
                }

                if (listener != null) {
                    listener.onError(error);
                }
            }
        };

        AuthRequest.logout(session, requestListener).execute(metaData);
    }

    void authnToken(final String loginToken, final BaseHttpRequest.Listener listener, final MetaData metaData) {
        authnToken(loginToken, null, listener, metaData);
    }

    void authnToken(final String loginToken, final NcCallback callback, final MetaData metaData) {
        authnToken(loginToken, callback, null, metaData);
    }

    /**
     * Exchanges a login token plus the stored session for an authn token. The listener receives
     * the raw response before the callback gets a result holding only authn_token, which is an
     * empty string when the field is absent. The stored session is sent as read, even if empty.
     */
    void authnToken(final String loginToken, final NcCallback callback, final BaseHttpRequest.Listener listener, final MetaData metaData) {
        String session = NcPreference.getSession();
        final BaseHttpRequest.Listener requestListener = new BaseHttpRequest.Listener() {
            @Override
            public void onResponse(HttpResponse response) {
                if (listener != null) {
                    listener.onResponse(response);
                }

                if (callback != null) {
                    final String authnToken = response.getData().optString("authn_token");
                    final NcJSONObject resData = new NcJSONObject();
                    resData.put("authn_token", authnToken);
                    callback.onCompleted(NcResultBuilder.buildSuccess(resData));
                }
            }

            @Override
            public void onError(HttpResponse error) {
                // Session errors go through checkSessionError, and both the listener and the
                // callback receive the response it hands back.
                checkSessionError(error, new CheckSessionCallback() {
                    @Override
                    public void onCompleted(HttpResponse response) {
                        if (listener != null) {
                            listener.onError(response);
                        }

                        if (callback != null) {
                            callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), response));
                        }
                    }
                }, metaData);
            }
        };

        AuthRequest.getAuthnToken(loginToken, session, requestListener).execute(metaData);
    }

    /**
     * grant_type 2는 App credential을 통해 access token을 얻기 위한 코드이다.
     * user session 없이 API를 사용하고 싶을 때 사용.
     */
    void oauthToken(final BaseHttpRequest.Listener listener, MetaData metaData) {
        // The access token is of Type.APP with a null value, so no user session is involved in
        // this request.
        NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.APP, null);

        final NcJSONObject body = new NcJSONObject();
        // grant_type 2 and the app id form the whole request body, posted to the OAuth token path.
        body.put("grant_type", 2);
        body.put("app_id", NcMobileSdk.getAppIdInternal());

        // Only forwards both outcomes to the listener; there is no session error check here since
        // no session is used.
        BaseHttpRequest.Listener requestListener = new BaseHttpRequest.Listener() {
            @Override
            public void onResponse(HttpResponse response) {
                if (listener != null) {
                    listener.onResponse(response);
                }
            }

            @Override
            public void onError(HttpResponse error) {
                if (listener != null) {
                    listener.onError(error);
                }
            }
        };
        NcHttpRequest request = new NcHttpRequest(
                Request.Method.POST, "/oauth2/v1.0/token", body, accessToken, requestListener);
        request.execute(metaData);
    }

    /**
     * Attaches a provider authn token to the current session with a PUT to that session's
     * access_token path; the session string is formatted straight into the path and also used as
     * the access token.
     */
    void putAccessTokenByProvider(final String authnToken, final NcAuthProvider authProvider, final BaseHttpRequest.Listener listener, final MetaData metaData) {
        String session = NcPreference.getSession();
        String path = String.format("/sessions/v1.0/%s/access_token", session);

        NcJSONObject body = new NcJSONObject();
        body.put("auth_provider_code", authProvider.getCode());
        body.put("authn_token", authnToken);

        NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.SESSION, session);

        BaseHttpRequest.Listener requestListener = new BaseHttpRequest.Listener() {
            @Override
            public void onResponse(HttpResponse response) {
                if (listener != null) {
                    listener.onResponse(response);
                }
            }

            @Override
            public void onError(HttpResponse error) {
                checkSessionError(error, new CheckSessionCallback() {
                    @Override
                    public void onCompleted(HttpResponse response) {
                        if (listener != null) {
                            listener.onError(error);
                        }
                    }
                }, metaData);
            }
        };

        NcHttpRequest request = new NcHttpRequest(Request.Method.PUT, path, body, accessToken, requestListener);
        request.execute(metaData);
    }

    /**
     * Asks whether the game account can be moved; the result holds is_user_changeable as an int, 0
     * when the field is absent. No stored session ends in logoutInternalWithCallback without a
     * request.
     */
    void getGameAccountIdMovableState(final NcCallback callback, MetaData metaData) {
        String session = NcPreference.getSession();
        if (TextUtils.isEmpty(session)) {
            logoutInternalWithCallback(metaData.getApiDomain(), callback);
            return;
        }

        NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.SESSION, session);
        BaseHttpRequest.Listener listener = new BaseHttpRequest.Listener() {
            @Override
            public void onResponse(HttpResponse response) {
                // Without a callback the response is ignored.
                if (callback == null) {
                    return;
                }
                JSONObject respData = response.getData();
                NcJSONObject resData = new NcJSONObject();
                resData.put("result", respData.optInt("is_user_changeable", 0));
                callback.onCompleted(NcResultBuilder.buildSuccess(resData));
            }

            @Override
            public void onError(HttpResponse error) {
                checkSessionError(error, new CheckSessionCallback() {
                    @Override
                    public void onCompleted(HttpResponse response) {
                        if (callback != null) {
                            callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), response));
                        }
                    }
                }, metaData);
            }
        };

        NcHttpRequest request = new NcHttpRequest(
                Request.Method.GET, "/users/v1.0/me/game_accounts/move;check", null, accessToken, listener);
        request.execute(metaData);
    }

    /**
     * Overload that sends the guest-token request with null metadata.
     */
    private void getGuestToken(BaseHttpRequest.Listener listener) {
        getGuestToken(listener, null);
    }

    /**
     * Requests a new guest token for this app id with an APP access token; the listener gets the
     * raw response, whose authn_token field holds the token.
     */
    private void getGuestToken(BaseHttpRequest.Listener listener, MetaData metaData) {
        NcJSONObject json = new NcJSONObject();
        json.put("app_id", NcMobileSdk.getAppIdInternal());

        NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.APP, null);
        new NcHttpRequest(Request.Method.POST, "/sessions/v1.0/guest_token", json, accessToken, listener).execute(metaData);
    }

    /**
     * Returns whatever NcPreference reports for removing the stored guest token.
     */
    boolean removeGuestToken() {
        return NcPreference.removeGuestToken();
    }

    /**
     * Links a provider account to the signed-in user by posting provider code, authn token and app
     * id with the session token; errors pass through checkSessionError before reaching the
     * listener.
     */
    void linkExternalAccount(final NcAuthProvider authProvider, final String authnToken, final BaseHttpRequest.Listener listener, final MetaData metaData) {
        String session = NcPreference.getSession();
        NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.SESSION, session);

        NcJSONObject json = new NcJSONObject();
        json.put("auth_provider_code", authProvider.getCode());
        json.put("authn_token", authnToken);
        json.put("app_id", NcMobileSdk.getAppIdInternal());

        BaseHttpRequest.Listener requestListener = new BaseHttpRequest.Listener() {
            @Override
            public void onResponse(HttpResponse response) {
                if (listener != null) {
                    listener.onResponse(response);
                }
            }

            @Override
            public void onError(HttpResponse error) {
                checkSessionError(error, new CheckSessionCallback() {
                    @Override
                    public void onCompleted(HttpResponse response) {
                        if (listener != null) {
                            listener.onError(response);
                        }
                    }
                }, metaData);
            }
        };

        new NcHttpRequest(Request.Method.POST, "/users/v1.0/me/external_account/link", json, accessToken, requestListener).execute(metaData);
    }

    /**
     * Same request body as linkExternalAccount but posted to the credentials path; on success the
     * listener is told first and then the stored provider code is updated to this provider.
     */
    @Deprecated
    void associateAccount(final NcAuthProvider authProvider, final String authnToken, final BaseHttpRequest.Listener listener, final MetaData metaData) {
        String session = NcPreference.getSession();
        NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.SESSION, session);

        NcJSONObject json = new NcJSONObject();
        json.put("auth_provider_code", authProvider.getCode());
        json.put("authn_token", authnToken);
        json.put("app_id", NcMobileSdk.getAppIdInternal());

        BaseHttpRequest.Listener requestListener = new BaseHttpRequest.Listener() {
            @Override
            public void onResponse(HttpResponse response) {
                if (listener != null) {
                    listener.onResponse(response);
                }

                // The stored provider code changes only after the listener has returned.
                updateAuthProviderCode(authProvider.getCode());
            }

            @Override
            public void onError(HttpResponse error) {
                checkSessionError(error, new CheckSessionCallback() {
                    @Override
                    public void onCompleted(HttpResponse response) {
                        if (listener != null) {
                            listener.onError(response);
                        }
                    }
                }, metaData);
            }
        };

        new NcHttpRequest(Request.Method.POST, "/users/v1.0/me/account/credentials", json, accessToken, requestListener).execute(metaData);
    }

    /**
     * start movingGameAccountId 호출 후 transfer code를 얻는다.
     */
    void createTransferCode(final NcCallback callback, MetaData metaData) {
        // With no stored session no move is started; the caller gets the
        // logoutInternalWithCallback result instead.
        String session = NcPreference.getSession();
        if (TextUtils.isEmpty(session)) {
            logoutInternalWithCallback(metaData.getApiDomain(), callback);
            return;
        }

        startMovingGameAccountIdInternal(new BaseHttpRequest.Listener() {
            @Override
            public void onResponse(HttpResponse response) {
                // The move's token_secret is what the caller sees as transfer_code; an absent
                // field gives an empty string.
                String transferCode = response.getData().optString("token_secret");
                NcJSONObject resData = new NcJSONObject();
                resData.put("transfer_code", transferCode);
                if (callback != null) {
                    callback.onCompleted(NcResultBuilder.buildSuccess(resData));
                }
            }

            @Override
            public void onError(HttpResponse error) {
                if (callback != null) {
                    callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), error));
                }
            }
        }, metaData);
    }

    /**
     * Completes a move by sending the transfer code as token_secret, with no token_id, under the
     * current session. On success the stored game account id is updated before the callback gets
     * the new id; errors reach the callback without a session error check, since
     * finishMovingGameAccountIdInternal forwards them as is.
     */
    void moveGameAccountIdByTransferCode(final String transferCode, final NcCallback callback, MetaData metaData) {
        String session = NcPreference.getSession();
        if (TextUtils.isEmpty(session)) {
            logoutInternalWithCallback(metaData.getApiDomain(), callback);
            return;
        }

        finishMovingGameAccountIdInternal(transferCode, null, session, new BaseHttpRequest.Listener() {
            @Override
            public void onResponse(HttpResponse response) {
                final String resGameAccountId = response.getData().optString("game_account_id");
                NcJSONObject resData = new NcJSONObject();
                resData.put("game_account_id", resGameAccountId);

                updateGameAccountId(resGameAccountId);

                if (callback != null) {
                    callback.onCompleted(NcResultBuilder.buildSuccess(resData));
                }
            }

            @Override
            public void onError(HttpResponse error) {
                if (callback != null) {
                    callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), error));
                }
            }
        }, metaData);
    }

    /**
     * Looks up the game account behind a transfer code with a GET whose path holds the code.
     * user_name and login_name are added to the result only when non-empty, while game_account_id
     * is always present, possibly as an empty string.
     */
    void getGameAccountInfoByTransferCode(final String transferCode, final NcCallback callback, final MetaData metaData) {
        String session = NcPreference.getSession();
        if (TextUtils.isEmpty(session)) {
            logoutInternalWithCallback(metaData.getApiDomain(), callback);
            return;
        }

        // The transfer code goes straight into the path, and app_id is attached as a body on this
        // GET request.
        final String path = String.format("/users/v1.0/me/game_accounts/%s", transferCode);
        final NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.SESSION, session);

        final NcJSONObject body = new NcJSONObject();
        body.put("app_id", NcMobileSdk.getAppIdInternal());

        final BaseHttpRequest.Listener listener = new BaseHttpRequest.Listener() {
            @Override
            public void onResponse(HttpResponse response) {
                if (callback == null) {
                    return;
                }

                final NcJSONObject resData = new NcJSONObject();
                final NcJSONObject jsonData = response.getData();
                resData.put("game_account_id", jsonData.optString("game_account_id"));

                final String userName = jsonData.optString("user_name");
                final String loginName = jsonData.optString("login_name");
                if (!TextUtils.isEmpty(userName)) {
                    resData.put("user_name", userName);
                }

                if (!TextUtils.isEmpty(loginName)) {
                    resData.put("login_name", loginName);
                }

                callback.onCompleted(NcResultBuilder.buildSuccess(resData));
            }

            @Override
            public void onError(HttpResponse error) {
                checkSessionError(error, new CheckSessionCallback() {
                    @Override
                    public void onCompleted(HttpResponse response) {
                        if (callback != null) {
                            callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), response));
                        }
                    }
                }, metaData);
            }
        };

        new NcHttpRequest(Request.Method.GET, path, body, accessToken, listener).execute(metaData);
    }

    /**
     * Sends the SMS opt-in choice as 1 or 0 with the phone number. The sent flag is stored right
     * after the request is queued, without waiting for the reply, and the response is ignored;
     * errors go only to checkSessionError, with no callback.
     */
    private void putSmsAgreement(boolean smsMarketingAgreement, String mobilePhoneNumber, final MetaData metaData) {
        String session = NcPreference.getSession();

        NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.SESSION, session);

        NcJSONObject json = new NcJSONObject();
        json.put("mobile_phone_number", mobilePhoneNumber);
        json.put("opt_in_sms", smsMarketingAgreement ? 1 : 0);

        BaseHttpRequest.Listener requestListener = new BaseHttpRequest.Listener() {
            @Override
            public void onResponse(HttpResponse response) {
            }

            @Override
            public void onError(HttpResponse error) {
                AuthManager.this.checkSessionError(error, null, metaData);
            }
        };

        new NcHttpRequest(Request.Method.PUT, "/account/v1.0/my/contacts/sms_optin", json, accessToken, requestListener).execute(metaData);
        NcPreference.putSmsAgreementSentToServer(true);
    }

    /**
     * movingGameAccountId 시작을 요청한다.
     */
    private void startMovingGameAccountIdInternal(final BaseHttpRequest.Listener listener, MetaData metaData) {
        // Uses the stored session; the POST has no body, and its response carries the token_id and
        // token_secret that the callers read.
        String session = NcPreference.getSession();

        NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.SESSION, session);

        BaseHttpRequest.Listener requestListener = new BaseHttpRequest.Listener() {
            @Override
            public void onResponse(HttpResponse response) {
                if (listener != null) {
                    listener.onResponse(response);
                }
            }

            @Override
            public void onError(HttpResponse error) {
                AuthManager.this.checkSessionError(error, new CheckSessionCallback() {
                    @Override
                    public void onCompleted(HttpResponse response) {
                        if (listener != null) {
                            listener.onError(response);
                        }
                    }
                }, metaData);
            }
        };

        NcHttpRequest request = new NcHttpRequest(
                Request.Method.POST, "/users/v1.0/me/game_accounts/move;start", null, accessToken, requestListener);
        request.execute(metaData);
    }

    /**
     * Ends a game-account move with token_secret and, when non-empty, token_id, authenticated by
     * the session passed in rather than the stored one, so moveGameAccountId can finish under the
     * pending session. Both outcomes are forwarded unchanged.
     */
    private void finishMovingGameAccountIdInternal(String transferCode, String tokenId, String session, final BaseHttpRequest.Listener listener, MetaData metaData) {
        NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.SESSION, session);

        NcJSONObject jsonObj = new NcJSONObject();
        jsonObj.put("token_secret", transferCode);
        if (!TextUtils.isEmpty(tokenId)) {
            jsonObj.put("token_id", tokenId);
        }

        BaseHttpRequest.Listener requestListener = new BaseHttpRequest.Listener() {
            @Override
            public void onResponse(HttpResponse response) {
                if (listener != null) {
                    listener.onResponse(response);
                }
            }

            @Override
            public void onError(HttpResponse error) {
                if (listener != null) {
                    listener.onError(error);
                }
            }
        };

        NcHttpRequest request = new NcHttpRequest(
                Request.Method.POST, "/users/v1.0/me/game_accounts/move;end", jsonObj, accessToken, requestListener);
        request.execute(metaData);
    }

    /**
     * Registers the callback under CallbackId.Login and shows the login-selection dialog. An
     * existing dialog is reused, so its provider list and flags stay as first built, while the
     * close listener is replaced on every call. A dialog that is already added is not shown again;
     * only an error is logged.
     */
    void showLogin(Activity activity, List<String> authProviders, boolean enableSns, boolean enableGuest, final NcCallback callback, final MetaData metaData) {
        CallbackHelper.get().registerCallback(CallbackHelper.CallbackId.Login, callback);

        if (mLoginDialogFragment == null) {
            mLoginDialogFragment = NcLoginDialogFragment.newInstance(authProviders, enableSns, enableGuest, metaData);
        }

        final FragmentManager fragmentManager = activity.getFragmentManager();
        mLoginDialogFragment.setOnCloseListener(new NcLoginDialogFragment.OnCloseListener() {
            @Override
            public void onClose() {
                // A close after cancellation reports USER_CANCELED; the reference is cleared on
                // every close so the next showLogin creates a new dialog.
                if (mLoginDialogFragment != null && mLoginDialogFragment.isCancelled() && callback != null) {
                    callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), NcError.Error.USER_CANCELED));
                }

                if (mLoginDialogFragment != null) {
                    mLoginDialogFragment = null;
                }
            }
        });

        if (!mLoginDialogFragment.isAdded()) {
            mLoginDialogFragment.show(fragmentManager, "nc_dialog_fragment_key");
        } else {
            LogUtils.e(TAG, "LoginDialogFragment is already added.");
        }
    }

    /**
     * dismissAllowingStateLoss lets the dialog close even after the activity has saved its state;
     * the field is nulled so later calls do nothing.
     */
    private void dismissLoginSelect() {
        if (mLoginDialogFragment != null) {
            mLoginDialogFragment.dismissAllowingStateLoss();
            mLoginDialogFragment = null;
        }
    }

    /**
     * Acts on the same field with the same steps as dismissLoginSelect; the error and completion
     * helpers below call this one.
     */
    private void dismissIntegratedLoginSelect() {
        if (mLoginDialogFragment != null) {
            mLoginDialogFragment.dismissAllowingStateLoss();
            mLoginDialogFragment = null;
        }
    }

    /**
     * Only checks that a login web URL is set, not its form.
     */
    private boolean isValidLoginWebUrl() {
        return !TextUtils.isEmpty(NcEnvironment.get().getLoginWebUrl());
    }

    /**
     * Checks the separate third-party auth URL that loginThirdPartyAuthWeb needs.
     */
    private boolean isValidThirdPartyAuthWebUrl() {
        return !TextUtils.isEmpty(NcEnvironment.get().getThirdpartyAuthWebUrl());
    }

    /**
     * Logs the message and, when a callback exists, returns NOT_SET_SERVER_URL with that message
     * for the given API domain.
     */
    private void responseLoginUrlError(int apiDomain, NcCallback callback) {
        final String errorMsg = "Login web url is not set. Please call 'NcMobileSdk.setAddress()'.";
        LogUtils.e(TAG, errorMsg);
        if (callback != null) {
            callback.onCompleted(NcResultBuilder.buildError(apiDomain,
                    NcError.Error.NOT_SET_SERVER_URL, errorMsg));
        }
    }

    /**
     * Signs in with another account to prepare a game-account transfer. The current game account
     * id is captured first, and each provider branch ends in createSessionInternal, which creates
     * a pending session and compares the two ids. Module-backed providers make two module calls,
     * one to sign in and one to fetch the authn token; web providers use loginAuthProvider; guest
     * and plaync get tokens directly. Unknown codes do nothing.
     */
    void loginForTransferAccount(Activity activity,
                                 String authProviderCode,
                                 NcCallback callback,
                                 MetaData metaData) {
        String session = NcPreference.getSession();
        if (TextUtils.isEmpty(session)) {
            logoutInternalWithCallback(metaData.getApiDomain(), callback);
            return;
        }

        // Read before any sign-in starts, so it holds the account being moved from.
        final String oldGameAccountId = UserManager.get().getGameAccountId();
        switch (authProviderCode) {
            case "facebook": {
                InternalCallbackHelper.get().getCallback(InternalCallbackHelper.CallbackId.MODULE_FACEBOOK_AUTH).callback(
                        10004, activity, new NcCallback() {
                            @Override
                            public void onCompleted(NcResult result) {
                                if (result.hasError()) {
                                    LogUtils.e(TAG, "loginForTransferAccount/loginFacebook - Error : %s", result.getError());

                                    if (callback != null) {
                                        setCallbackBuildError(metaData.getApiDomain(), result, callback);
                                    }
                                    return;
                                }

                                LogUtils.d(TAG, "loginForTransferAccount/loginFacebook - Success. result : %s", result.getData());
                                // After the module sign-in succeeds, a second module request
                                // fetches the authn token for the session step.
                                getFacebookAuthnTokenInternal(activity, authProviderCode, oldGameAccountId, callback, metaData);
                            }
                        }, 1, metaData);
                break;
            }
            case "google": {
                InternalCallbackHelper.get().getCallback(InternalCallbackHelper.CallbackId.MODULE_GOOGLE_AUTH).callback(
                        20005, activity, new NcCallback() {
                            @Override
                            public void onCompleted(NcResult result) {
                                if (result.hasError()) {
                                    LogUtils.e(TAG, "loginForTransferAccount/loginGoogle - Error : %s", result.getError());

                                    if (callback != null) {
                                        setCallbackBuildError(metaData.getApiDomain(), result, callback);
                                    }
                                    return;
                                }

                                LogUtils.d(TAG, "loginForTransferAccount/loginGoogle - Success. result : %s", result.getData());
                                getGoogleAuthnTokenInternal(activity, authProviderCode, oldGameAccountId, callback, metaData);
                            }
                        }, 1, metaData);
                break;
            }
            case "gamania": {
                InternalCallbackHelper.get().getCallback(InternalCallbackHelper.CallbackId.MODULE_BEANFUN_AUTH).callback(
                        30003, activity, new NcCallback() {
                            @Override
                            public void onCompleted(NcResult result) {
                                if (result.hasError()) {
                                    LogUtils.e(TAG, "loginForTransferAccount/loginBeanfun - Error : %s", result.getError());

                                    if (callback != null) {
                                        setCallbackBuildError(metaData.getApiDomain(), result, callback);
                                    }
                                    return;
                                }

                                LogUtils.d(TAG, "loginForTransferAccount/loginBeanfun - Success. result : %s", result.getData());
                                getBeanfunAuthnTokenInternal(activity, authProviderCode, oldGameAccountId, callback, metaData);
                            }
                        }, 1, metaData);
                break;
            }
            case "twitter":
            case "line":
            case "appleid": {
                // For these codes loginAuthProvider returns a raw authn_token without creating a
                // session, which createSessionInternal then uses.
                AuthManager.get().loginAuthProvider(activity, NcAuthProvider.get(authProviderCode), new NcCallback() {
                    @Override
                    public void onCompleted(NcResult result) {
                        if (result.hasError()) {
                            LogUtils.e(TAG, "loginForTransferAccount/loginAuthProvider - Error : %s", result.getError());

                            if (callback != null) {
                                setCallbackBuildError(metaData.getApiDomain(), result, callback);
                            }
                            return;
                        }

                        LogUtils.d(TAG, "loginForTransferAccount/loginAuthProvider - Success. result : %s", result.getData());
                        String authnToken = result.getData().optString("authn_token");
                        createSessionInternal(activity, authnToken, authProviderCode, oldGameAccountId, callback, metaData);
                    }
                }, 1, metaData);
                break;
            }
            case "guest": {
                final String guestToken = NcPreference.getGuestToken();
                if (!TextUtils.isEmpty(guestToken)) {
                    LogUtils.d(TAG, "loginForTransferAccount/loginGuest - Success.");
                    createSessionInternal(activity, guestToken, authProviderCode, oldGameAccountId, callback, metaData);
                } else {
                    getGuestToken(new BaseHttpRequest.Listener() {
                        @Override
                        public void onResponse(HttpResponse response) {
                            final String authnToken = response.getData().optString("authn_token");
                            if (TextUtils.isEmpty(authnToken)) {
                                if (callback != null) {
                                    callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), response));
                                }
                                return;
                            }

                            LogUtils.d(TAG, "loginForTransferAccount/loginGuest - Success.");

                            // Unlike the guest branch of loginAuthProvider, the newly fetched
                            // guest token is stored here before the session is created.
                            NcPreference.putGuestToken(authnToken);
                            createSessionInternal(activity, authnToken, authProviderCode, oldGameAccountId, callback, metaData);
                        }

                        @Override
                        public void onError(HttpResponse error) {
                            LogUtils.e(TAG, "loginForTransferAccount/loginGuest - Error : %s", error);
                            if (callback != null) {
                                callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), error));
                            }
                        }
                    }, metaData);
                }
                break;
            }
            case "plaync": {
                loginPlaync(activity, 1, new NcCallback() {
                    @Override
                    public void onCompleted(NcResult result) {
                        if (result.hasError()) {
                            LogUtils.e(TAG, "loginForTransferAccount/loginPlaync - Error : %s", result.getError());

                            if (callback != null) {
                                setCallbackBuildError(metaData.getApiDomain(), result, callback);
                            }
                            return;
                        }

                        LogUtils.d(TAG, "loginForTransferAccount/loginPlaync - Success. result : %s", result.getData());
                        // loginPlaync returns plaync_authn_token; an absent key becomes an empty
                        // token passed on to createSessionInternal.
                        String playncAuthnToken = result.getData().optString("plaync_authn_token");
                        createSessionInternal(activity, playncAuthnToken, authProviderCode, oldGameAccountId, callback, metaData);
                    }
                }, 1, metaData);
                break;
            }
            default: {
                // do nothing.
                break;
            }
        }
    }

    /**
     * Second step of the google transfer branch: asks the module for an authn token with its own
     * request code and passes it to createSessionInternal; module errors go to the caller's
     * callback.
     */
    private void getGoogleAuthnTokenInternal(final Activity activity,
                                             final String authProviderCode,
                                             final String oldGameAccountId,
                                             final NcCallback callback,
                                             final MetaData metaData) {

        InternalCallbackHelper.get().getCallback(InternalCallbackHelper.CallbackId.MODULE_GOOGLE_AUTH).callback(
                20006, activity, new NcCallback() {
                    @Override
                    public void onCompleted(NcResult result) {
                        if (result.hasError()) {
                            LogUtils.e(TAG, "loginForTransferAccount/getGoogleAuthnToken - Error : %s", result.getError());

                            if (callback != null) {
                                setCallbackBuildError(metaData.getApiDomain(), result, callback);
                            }
                            return;
                        }

                        LogUtils.d(TAG, "loginForTransferAccount/getGoogleAuthnToken - Success. result : %s", result.getData());
                        String authnToken = result.getData().optString("authn_token");
                        createSessionInternal(activity, authnToken, authProviderCode, oldGameAccountId, callback, metaData);
                    }
                }, metaData);

    }

    /**
     * Facebook counterpart of getGoogleAuthnTokenInternal, using the Facebook module callback and
     * its own request code.
     */
    private void getFacebookAuthnTokenInternal(final Activity activity,
                                               final String authProviderCode,
                                               final String oldGameAccountId,
                                               final NcCallback callback,
                                               final MetaData metaData) {
        InternalCallbackHelper.get().getCallback(InternalCallbackHelper.CallbackId.MODULE_FACEBOOK_AUTH).callback(
                10005, activity, new NcCallback() {
                    @Override
                    public void onCompleted(NcResult result) {
                        if (result.hasError()) {
                            LogUtils.e(TAG, "loginForTransferAccount/getFacebookAuthnToken - Error : %s", result.getError());

                            if (callback != null) {
                                setCallbackBuildError(metaData.getApiDomain(), result, callback);
                            }
                            return;
                        }

                        LogUtils.d(TAG, "loginForTransferAccount/getFacebookAuthnToken - Success. result : %s", result.getData());
                        String authnToken = result.getData().optString("authn_token");
                        createSessionInternal(activity, authnToken, authProviderCode, oldGameAccountId, callback, metaData);
                    }
                }, metaData);
    }

    private void getTwitterAuthnTokenInternal(final Activity activity,
                                              final String authProviderCode,
                                              final String oldGameAccountId,
                                              final NcCallback callback,
                                              final MetaData metaData) {
        InternalCallbackHelper.get().getCallback(InternalCallbackHelper.CallbackId.MODULE_TWITTER_AUTH).callback(
                40005, activity, new NcCallback() {
                    @Override
                    public void onCompleted(NcResult result) {
                        if (result.hasError()) {
                            LogUtils.e(TAG, "loginForTransferAccount/getTwitterAuthnToken - Error : %s", result.getError());

                            if (callback != null) {
                                setCallbackBuildError(metaData.getApiDomain(), result, callback);
                            }
                            return;
                        }

                        LogUtils.d(TAG, "loginForTransferAccount/getTwitterAuthnToken - Success. result : %s", result.getData());
                        String authnToken = result.getData().optString("authn_token");
                        createSessionInternal(activity, authnToken, authProviderCode, oldGameAccountId, callback, metaData);
                    }
                }, metaData);

    }

    private void getAppleAuthnTokenInternal(final Activity activity,
                                            final String authProviderCode,
                                            final String oldGameAccountId,
                                            final NcCallback callback,
                                            final MetaData metaData) {
        InternalCallbackHelper.get().getCallback(InternalCallbackHelper.CallbackId.MODULE_APPLE_AUTH).callback(
                60004, new NcCallback() {
                    @Override
                    public void onCompleted(NcResult result) {
                        if (result.hasError()) {
                            LogUtils.e(TAG, "loginForTransferAccount/getAppleAuthnToken - Error: %s", result.getError());
                            if (callback != null) {
                                setCallbackBuildError(metaData.getApiDomain(), result, callback);
                            }
                            return;
                        }

                        LogUtils.d(TAG, "loginForTransferAccount/getAppleAuthnToken - Success. result: %s", result.getData());
                        String authnToken = result.getData().optString("authn_token");
                        createSessionInternal(activity, authnToken, authProviderCode, oldGameAccountId, callback, metaData);
                    }
                }, metaData);
    }

    /**
     * Counterpart for the gamania branch; this module call takes no activity argument.
     */
    private void getBeanfunAuthnTokenInternal(final Activity activity,
                                              final String authProviderCode,
                                              final String oldGameAccountId,
                                              final NcCallback callback,
                                              final MetaData metaData) {
        InternalCallbackHelper.get().getCallback(InternalCallbackHelper.CallbackId.MODULE_BEANFUN_AUTH).callback(
                30004, new NcCallback() {
                    @Override
                    public void onCompleted(NcResult result) {
                        if (result.hasError()) {
                            LogUtils.e(TAG, "loginForTransferAccount/getBeanfunAuthnToken - Error : %s", result.getError());

                            if (callback != null) {
                                setCallbackBuildError(metaData.getApiDomain(), result, callback);
                            }
                            return;
                        }

                        LogUtils.d(TAG, "loginForTransferAccount/getBeanfunAuthnToken - Success. result : %s", result.getData());
                        String authnToken = result.getData().optString("authn_token");
                        createSessionInternal(activity, authnToken, authProviderCode, oldGameAccountId, callback, metaData);
                    }
                }, metaData);
    }

    /**
     * Creates a pending session for the new account and checks that it points at a different game
     * account. createSession keeps the session in mCreatedSessionInfo, so nothing changes locally
     * yet; a later moveGameAccountId or updateSession applies it.
     */
    private void createSessionInternal(final Activity activity,
                                       final String authnToken,
                                       final String authProviderCode,
                                       final String oldGameAccountId,
                                       final NcCallback callback,
                                       final MetaData metaData) {
        AuthManager.get().createSession(activity, authnToken, NcAuthProvider.get(authProviderCode), new NcCallback() {
            @Override
            public void onCompleted(NcResult result) {
                if (result.hasError()) {
                    LogUtils.e(TAG, "loginForTransferAccount/createSessionInternal - Error : %s", result.getError());

                    if (callback != null) {
                        setCallbackBuildError(metaData.getApiDomain(), result, callback);
                    }
                    return;
                }

                LogUtils.d(TAG, "loginForTransferAccount/createSessionInternal - Success. result : %s", result.getData());
                JSONObject jsonData = result.getData();
                String newGameAccountId = jsonData.optString("game_account_id");
                String newLoginName = jsonData.optString("login_name");
                String newUserName = jsonData.optString("user_name");

                // A null current id ends the transfer check with GAME_ACCOUNT_ID_NOT_FOUND.
                if (oldGameAccountId == null || newGameAccountId == null) {
                    if (callback != null) {
                        callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(),
                                NcError.Error.GAME_ACCOUNT_ID_NOT_FOUND.getErrorCode(),
                                "The value of the current gameAccountId or target gameAccountId does not exist."));
                    }
                    return;
                }

                // Worked case: current A1 and new A1 gives GAME_ACCOUNT_ID_ARE_THE_SAME; new B2
                // gives success holding B2 together with the new user and login names.
                if (oldGameAccountId.equals(newGameAccountId)) {
                    if (callback != null) {
                        callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(),
                                NcError.Error.GAME_ACCOUNT_ID_ARE_THE_SAME.getErrorCode(),
                                "The gameAccountId of the account transform is the same."));
                    }
                    return;
                }

                if (callback != null) {
                    NcJSONObject resData = new NcJSONObject();
                    resData.put("game_account_id", newGameAccountId);
                    resData.put("user_name", newUserName);
                    resData.put("login_name", newLoginName);
                    callback.onCompleted(NcResultBuilder.buildSuccess(resData));
                }
            }
        }, metaData);
    }

    /**
     * Moves the game account to the pending session's account. It needs a stored session and a
     * pending session from createSession whose game_account_id equals the target. The move starts
     * under the current session and finishes under the pending session, and on success the pending
     * session is promoted to the active one.
     */
    void moveGameAccountId(final String targetGameAccountId, final NcCallback callback, final MetaData metaData) {
        String session = NcPreference.getSession();
        if (TextUtils.isEmpty(session)) {
            logoutInternalWithCallback(metaData.getApiDomain(), callback);
            return;
        }

        if (mCreatedSessionInfo == null || TextUtils.isEmpty(targetGameAccountId) ||
                !TextUtils.equals(targetGameAccountId, mCreatedSessionInfo.optString("game_account_id"))) {
            if (callback != null) {
                callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), NcError.Error.SESSION_NOT_CREATED));
            }
            return;
        }

        startMovingGameAccountIdInternal(new BaseHttpRequest.Listener() {
            @Override
            public void onResponse(HttpResponse response) {
                final String tokenId = response.getData().optString("token_id");
                final String tokenSecret = response.getData().optString("token_secret");

                NcJSONObject resData = new NcJSONObject();
                resData.put("token_id", tokenId);
                resData.put("token_secret", tokenSecret);

                // The finish step authenticates with the session string saved in
                // mCreatedSessionInfo, not the stored one, and passes both token parts from the
                // start step.
                finishMovingGameAccountIdInternal(tokenSecret, tokenId, mCreatedSessionInfo.optString("session"), new BaseHttpRequest.Listener() {
                    @Override
                    public void onResponse(HttpResponse response) {
                        String resGameAccountId = response.getData().optString("game_account_id");
                        onSuccessResponse(resGameAccountId);
                    }

                    @Override
                    public void onError(HttpResponse error) {
                        int errorCode = error.getError().optInt("error");

                        // Session failures at this stage become MOVE_ACCOUNT_INVALID_SESSION
                        // instead of the server's error.
                        if (isSessionError(errorCode)) {
                            if (callback != null) {
                                callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), NcError.Error.MOVE_ACCOUNT_INVALID_SESSION));
                            }
                        } else {
                            if (errorCode == NcError.NP.IDENTICAL_USER) {
                                // treated as success with the target gameAccountId.
                                onSuccessResponse(targetGameAccountId);
                            } else {
                                if (callback != null) {
                                    callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), error));
                                }
                            }
                        }
                    }

                    // Clears the old local session, writes the final game account id into the
                    // pending data, applies it through loginInternal and clears the pending field,
                    // so loginInternal receives the updated id.
                    private void onSuccessResponse(String gameAccountId) {
                        NcJSONObject resData = new NcJSONObject();
                        resData.put("game_account_id", gameAccountId);

                        logoutInternal();

                        mCreatedSessionInfo.put("game_account_id", gameAccountId);
                        loginInternal(mCreatedSessionInfo);
                        mCreatedSessionInfo = null;

                        if (callback != null) {
                            callback.onCompleted(NcResultBuilder.buildSuccess(resData));
                        }
                    }
                }, metaData);
            }

            @Override
            public void onError(HttpResponse error) {
                if (callback == null) {
                    return;
                }
                callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), error));
            }
        }, metaData);
    }

    /**
     * Full login dispatched by provider code. Module-backed providers use their login request
     * codes and forward the module's data unchanged; twitter, line and appleid go through the
     * third-party web flow with executeNpLogin true and behavior 1; guest and plaync use
     * loginViaGuest and loginViaPlaync. Errors go through setCallbackBuildError, and an unknown
     * code completes nothing.
     */
    void loginViaAuthProviderCode(final Activity activity, String authProviderCode, final NcCallback callback, final MetaData metaData) {
        switch (authProviderCode) {
            case "facebook": {
                InternalCallbackHelper.get().getCallback(InternalCallbackHelper.CallbackId.MODULE_FACEBOOK_AUTH).callback(
                        10001, activity, new NcCallback() {
                            @Override
                            public void onCompleted(NcResult result) {
                                if (result.hasError()) {
                                    LogUtils.e(TAG, "loginViaAuthProviderCode/loginViaFacebook - Error : %s", result.getError());

                                    if (callback != null) {
                                        setCallbackBuildError(metaData.getApiDomain(), result, callback);
                                    }
                                    return;
                                }

                                LogUtils.d(TAG, "loginViaAuthProviderCode/loginViaFacebook - Success. result : %s" + result.getData());
                                if (callback != null) {
                                    callback.onCompleted(NcResultBuilder.buildSuccess(result.getData()));
                                }
                            }
                        }, 1, metaData);
                break;
            }

            case "google": {
                InternalCallbackHelper.get().getCallback(InternalCallbackHelper.CallbackId.MODULE_GOOGLE_AUTH).callback(
                        20001, activity, new NcCallback() {
                            @Override
                            public void onCompleted(NcResult result) {
                                if (result.hasError()) {
                                    LogUtils.e(TAG, "loginViaAuthProviderCode/loginViaGoogle - Error : %s", result.getError());

                                    if (callback != null) {
                                        setCallbackBuildError(metaData.getApiDomain(), result, callback);
                                    }
                                    return;
                                }

                                LogUtils.d(TAG, "loginViaAuthProviderCode/loginViaGoogle - Success. result : %s", result.getData());
                                if (callback != null) {
                                    callback.onCompleted(NcResultBuilder.buildSuccess(result.getData()));
                                }
                            }
                        }, 1, metaData);
                break;
            }

            case "gamania": {
                InternalCallbackHelper.get().getCallback(InternalCallbackHelper.CallbackId.MODULE_BEANFUN_AUTH).callback(
                        30001, activity, new NcCallback() {
                            @Override
                            public void onCompleted(NcResult result) {
                                if (result.hasError()) {
                                    LogUtils.e(TAG, "loginViaAuthProviderCode/loginViaBeanfun - Error : %s", result.getError());

                                    if (callback != null) {
                                        setCallbackBuildError(metaData.getApiDomain(), result, callback);
                                    }
                                    return;
                                }

                                LogUtils.d(TAG, "loginViaAuthProviderCode/loginViaBeanfun - Success. result : %s", result.getData());
                                if (callback != null) {
                                    callback.onCompleted(NcResultBuilder.buildSuccess(result.getData()));
                                }
                            }
                        }, 1, metaData);
                break;
            }

            case "twitter":
            case "line":
            case "appleid": {
                AuthManager.get().loginThirdPartyAuthWeb(activity, NcAuthProvider.get(authProviderCode), true, new NcCallback() {
                    @Override
                    public void onCompleted(NcResult result) {
                        if (result.hasError()) {
                            LogUtils.e(TAG, "loginViaAuthProviderCode/loginViaThidpartyAuthWeb - Error : %s", result.getError());

                            if (callback != null) {
                                setCallbackBuildError(metaData.getApiDomain(), result, callback);
                            }
                            return;
                        }

                        LogUtils.d(TAG, "loginViaAuthProviderCode/loginViaThidpartyAuthWeb - Success. result : %s", result.getData());
                        if (callback != null) {
                            callback.onCompleted(NcResultBuilder.buildSuccess(result.getData()));
                        }
                    }
                }, 1, metaData);
                break;
            }

            case "guest": {
                AuthManager.get().loginViaGuest(activity, new NcCallback() {
                    @Override
                    public void onCompleted(NcResult result) {
                        if (result.hasError()) {
                            LogUtils.e(TAG, "loginViaAuthProviderCode/loginViaGuest - Error : %s", result.getError());

                            if (callback != null) {
                                setCallbackBuildError(metaData.getApiDomain(), result, callback);
                            }
                            return;
                        }

                        LogUtils.d(TAG, "loginViaAuthProviderCode/loginViaGuest - Success. result : %s", result.getData());
                        if (callback != null) {
                            callback.onCompleted(NcResultBuilder.buildSuccess(result.getData()));
                        }
                    }
                }, metaData);
                break;
            }

            case "plaync": {
                AuthManager.get().loginViaPlaync(activity, 1, new NcCallback() {
                    @Override
                    public void onCompleted(NcResult result) {
                        if (result.hasError()) {
                            LogUtils.e(TAG, "loginViaAuthProviderCode/loginViaPlaync - Error : %s", result.getError());

                            if (callback != null) {
                                setCallbackBuildError(metaData.getApiDomain(), result, callback);
                            }
                            return;
                        }

                        LogUtils.d(TAG, "loginViaAuthProviderCode/loginViaPlaync - Success. result : %s", result.getData());
                        if (callback != null) {
                            callback.onCompleted(NcResultBuilder.buildSuccess(result.getData()));
                        }
                    }
                }, 1, metaData);
                break;
            }

            default: {
                // do nothing.
                break;
            }
        }
    }

    /**
     * Logs out of the session first, then signs out of each provider SDK that checkSdkInitialize
     * reports as set up, and finally reports success. logout's NcCallback always receives success,
     * so the provider sign-outs run even when the server logout fails.
     */
    void logoutAll(final Activity activity, final NcCallback callback, final MetaData metaData) {
        AuthManager.get().logout(new NcCallback() {
            @Override
            public void onCompleted(NcResult result) {
                LogUtils.d(TAG, "logoutAll/logout - Success. result : %s", result.getData());

                // Each provider check is independent, so several SDKs can be signed out in one
                // call; none of their results reach the caller.
                if (checkSdkInitialize("google")) {
                    googleLogoutInternal(activity, metaData);
                }

                if (checkSdkInitialize("google_play_game")) {
                    googlePlayGameLogoutInternal(activity, metaData);
                }

                if (checkSdkInitialize("facebook")) {
                    facebookLogoutInternal(metaData);
                }

                if (checkSdkInitialize("gamania")) {
                    beanfunLogoutInternal(metaData);
                }

                if (callback != null) {
                    callback.onCompleted(NcResultBuilder.buildSuccess());
                }
            }
        }, metaData);
    }

    /**
     * Asks the google module to sign out with its sign-out request code, passing no result
     * callback.
     */
    private void googleLogoutInternal(Activity activity, MetaData metaData) {
        InternalCallbackHelper.get().getCallback(InternalCallbackHelper.CallbackId.MODULE_GOOGLE_AUTH).callback(20002, activity, null, metaData);
    }

    /**
     * Same google module with a different request code, used when the google_play_game SDK is set
     * up.
     */
    private void googlePlayGameLogoutInternal(Activity activity, MetaData metaData) {
        InternalCallbackHelper.get().getCallback(InternalCallbackHelper.CallbackId.MODULE_GOOGLE_AUTH).callback(20007, activity, null, metaData);
    }

    /**
     * Facebook module sign-out with no activity and no result callback.
     */
    private void facebookLogoutInternal(MetaData metaData) {
        InternalCallbackHelper.get().getCallback(InternalCallbackHelper.CallbackId.MODULE_FACEBOOK_AUTH).callback(10002, null, metaData);
    }

    /**
     * Module sign-out for gamania; its result is only logged.
     */
    private void beanfunLogoutInternal(MetaData metaData) {
        InternalCallbackHelper.get().getCallback(InternalCallbackHelper.CallbackId.MODULE_BEANFUN_AUTH).callback(30002, new NcCallback() {
            @Override
            public void onCompleted(NcResult result) {
                if (result.hasError()) {
                    LogUtils.e(TAG, "logoutAll/beanfunLogout - Error : %s", result.getError());
                    return;
                }

                LogUtils.d(TAG, "logoutAll/beanfunLogout - Success. result : %s", result.getData());
            }
        }, metaData);
    }

    private void twitterLogoutInternal(MetaData metaData) {
        InternalCallbackHelper.get().getCallback(InternalCallbackHelper.CallbackId.MODULE_TWITTER_AUTH).callback(40002, null, metaData);
    }

    private void lineLogoutInternal(MetaData metaData) {
        InternalCallbackHelper.get().getCallback(InternalCallbackHelper.CallbackId.MODULE_LINE_AUTH).callback(50002, null, metaData);
    }

    private void appleLogoutInternal(MetaData metaData) {
        InternalCallbackHelper.get().getCallback(InternalCallbackHelper.CallbackId.MODULE_APPLE_AUTH).callback(60002, null, metaData);
    }

    /**
     * Decides how a provider failure in the login dialog flow is shown; params[1] must be the int
     * error code. User cancels are ignored; when ShowLoginStatus says errors are handled, the
     * dialog closes and the error goes through setErrorCallback, otherwise a failure view is
     * shown. For Google, a Play services unavailable error gets its own view first.
     */
    void errorShowLoginByThirdPartyLogin(NcAuthProvider authProvider, Activity activity, NcCallback callback, MetaData metaData, Object... params) {
        int error = (int) params[1];
        if (authProvider == NcAuthProvider.Google) {
            if (error == NcError.Error.GOOGLE_PLAY_SERVICES_NOT_AVAILABLE.getErrorCode()) {
                DialogUtils.showGooglePlayServicesNotAvailableView(activity, error);
            } else if (error == NcError.Error.USER_CANCELED.getErrorCode()) {
                // do nothing.
            } else if (NcLoginDialogFragment.ShowLoginStatus.getInstance().isHandle()) {
                dismissIntegratedLoginSelect();
                setErrorCallback(callback, metaData, params);
            } else {
                DialogUtils.showLoginFailView(activity, error);
            }
        } else {
            if (error != NcError.Error.USER_CANCELED.getErrorCode()) {
                if (NcLoginDialogFragment.ShowLoginStatus.getInstance().isHandle()) {
                    dismissIntegratedLoginSelect();
                    setErrorCallback(callback, metaData, params);
                } else {
                    DialogUtils.showLoginFailView(activity, error);
                }
            } else {
                // do nothing.
            }
        }

        // Whichever path was taken, the running flag is cleared at the end so no login is left
        // marked as running.
        if (NcLoginDialogFragment.ShowLoginStatus.getInstance().isRunning()) {
            NcLoginDialogFragment.ShowLoginStatus.getInstance().setRunning(false);
        }
    }

    /**
     * Same routing for a server error object: with handling on, dismiss and pass the error to the
     * callback; otherwise show the failure view using the error's code, which optInt makes 0 when
     * absent.
     */
    void errorShowLoginByNp(Activity activity, NcCallback callback, NcJSONObject error) {
        if (NcLoginDialogFragment.ShowLoginStatus.getInstance().isHandle()) {
            dismissIntegratedLoginSelect();
            if (callback != null) {
                callback.onCompleted(NcResultBuilder.buildError(error));
            }
        } else {
            DialogUtils.showLoginFailView(activity, error.optInt("error"));
        }

        if (NcLoginDialogFragment.ShowLoginStatus.getInstance().isRunning()) {
            NcLoginDialogFragment.ShowLoginStatus.getInstance().setRunning(false);
        }
    }

    /**
     * Success always closes the dialog and reaches the callback; an error does so only when
     * ShowLoginStatus says errors are handled, otherwise the failure view is shown. Example: an
     * error result with handling off shows the view and the callback is never called.
     */
    void completeShowLoginByNc(Activity activity, NcCallback callback, NcResult result) {
        if (!result.hasError() || NcLoginDialogFragment.ShowLoginStatus.getInstance().isHandle()) {
            dismissIntegratedLoginSelect();
            if (callback != null) {
                callback.onCompleted(result);
            }
        } else {
            DialogUtils.showLoginFailView(activity, result.getError().optInt("error"));
        }

        if (NcLoginDialogFragment.ShowLoginStatus.getInstance().isRunning()) {
            NcLoginDialogFragment.ShowLoginStatus.getInstance().setRunning(false);
        }
    }

    /**
     * Mutable state for one login attempt: the activity for any page or dialog, the provider
     * (switched to NpAccount after sign-up), the login session and its id from loginSessionToken,
     * and the policy session and type read by checkMarketPolicy.
     */
    class LoginSessionInfo {
        /**
         * Values for mType; the field's default of 0 equals the new-account value.
         */
        public final static short MARKET_POLICY_FOR_NEW_ACCOUNT = 0;
        public final static short MARKET_POLICY_FOR_EXISTING_ACCOUNT = 1;

        private Activity mActivity;
        private short mType;
        private NcAuthProvider mAuthProvider;
        private String mLoginSession;
        private String mLoginSessionId;
        private String mPolicySession;

        public LoginSessionInfo(Activity activity, NcAuthProvider authProvider) {
            mActivity = activity;
            mAuthProvider = authProvider;
        }

        public Activity getActivity() {
            return mActivity;
        }

        public void setActivity(Activity activity) {
            mActivity = activity;
        }

        public short getType() {
            return mType;
        }

        public void setType(short type) {
            mType = type;
        }

        public NcAuthProvider getAuthProvider() {
            return mAuthProvider;
        }

        public void setAuthProvider(NcAuthProvider authProvider) {
            mAuthProvider = authProvider;
        }

        public String getLoginSession() {
            return mLoginSession;
        }

        public void setLoginSession(String loginSession) {
            mLoginSession = loginSession;
        }

        public String getLoginSessionId() {
            return mLoginSessionId;
        }

        public void setLoginSessionId(String loginSessionId) {
            mLoginSessionId = loginSessionId;
        }

        public String getPolicySession() {
            return mPolicySession;
        }

        public void setPolicySession(String policySession) {
            mPolicySession = policySession;
        }
    }

    /**
     * Default outcome handler for login. Success applies the session through loginInternal, runs
     * onPreResponse, then returns the user or game account id with names; failure runs onPreError,
     * then returns the error. Subclasses adjust this through the two pre-hooks or by overriding
     * onResponse or onError.
     */
    public static class LoginSessionListener {
        private NcCallback mCallback;
        private MetaData mMetaData;

        LoginSessionListener(NcCallback callback, MetaData metaData) {
            mCallback = callback;
            mMetaData = metaData;
        }

        public MetaData getMetaData() {
            return mMetaData;
        }

        /**
         * loginInternal comes first, so onPreResponse and the callback run with the session
         * already applied.
         */
        void onResponse(HttpResponse response) {
            AuthManager.get().loginInternal(response.getData());
            onPreResponse(response);

            NcJSONObject object = new NcJSONObject();
            if (NcEnvironment.get().isBasedOnUserId()) {
                object.put("user_id", response.getData().optString("user_id"));
            } else {
                object.put("game_account_id", response.getData().optString("game_account_id"));
            }
            object.put("login_name", response.getData().optString("login_name"));
            object.put("user_name", response.getData().optString("user_name"));
            if (mCallback != null) {
                mCallback.onCompleted(NcResultBuilder.buildSuccess(object));
            }
        }

        /**
         * onNpError and both onGeneralError overloads end here, so overriding this method captures
         * every kind of failure.
         */
        void onError(NcJSONObject error) {
            onPreError(error);

            if (mCallback != null) {
                mCallback.onCompleted(NcResultBuilder.buildError(error));
            }
        }

        protected void onPreResponse(HttpResponse response) {
            // called before callback of onResponse.
            // inheritance purpose.
        }

        protected void onPreError(NcJSONObject error) {
            // called before callback of onError.
            // inheritance purpose.
        }

        /**
         * Final so every NP error is built the same way, from the response with this listener's
         * API domain.
         */
        final void onNpError(HttpResponse response) {
            onError(NcJSONObject.buildNpError(mMetaData.getApiDomain(), response));
        }

        /**
         * Builds a local error from an NcError value with the listener's API domain.
         */
        final void onGeneralError(NcError.Error error) {
            onError(NcJSONObject.buildError(mMetaData.getApiDomain(), error));
        }

        final void onGeneralError(NcError.Error error, String message) {
            onError(NcJSONObject.buildError(mMetaData.getApiDomain(), error, message));
        }
    }

    /**
     * Told when the guardian consent dialog opens, so the caller can react to a policy screen
     * appearing.
     */
    public interface PolicyOpenListener {
        void onOpen();
    }
}
