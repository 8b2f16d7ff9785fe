/*
 * Exposes the authentication API as static entry points. Each callback-based method tags its own
 * MetaData with the class, method and domain, wraps the caller's callback with ApiLogHelper, and
 * gates on a Validate built from both. Only if that passes does it hand off to the AuthManager
 * singleton, or to CallbackHelper for web-logout registration. The synchronous getters skip the
 * wrapper: they return their value directly and close the API log themselves through
 * ApiLogManager.end. Login methods that take provider codes also check a fixed whitelist and then
 * a per-code readiness check. Module-backed codes need a callback registered in
 * InternalCallbackHelper, and web-based codes need a third-party auth URL in NcEnvironment.
 */
package com.sybenex.android.mop;

import android.app.Activity;
import android.text.TextUtils;

import com.sybenex.android.mop.apigate.BaseHttpRequest;
import com.sybenex.android.mop.internal.InternalCallbackHelper;
import com.sybenex.android.mop.internal.validate.NotEmptyValidator;
import com.sybenex.android.mop.internal.validate.NotNullValidator;
import com.sybenex.android.mop.internal.validate.Validate;
import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.NcResultBuilder;

import java.util.List;

import org.json.JSONObject;

/**
 * All members are static. Every public API comes as a short overload that forwards null MetaData
 * and a full overload that passes the MetaData to MetaData.get before tagging it.
 */
public class NcAuth {
    /**
     * The simple class name, used as the class part of every setApiInfo call and as the log tag.
     */
    private static final String TAG = NcAuth.class.getSimpleName();

    /**
     * Private, so the class cannot be instantiated and callers use only the static methods.
     */
    private NcAuth() {

    }

    public static void showLogin(final Activity activity,
                                 final List<String> loginTypes, final boolean skipLoginSession,
                                 final NcCallback callback) {
        // Forwards with autoLogin false and no MetaData.
        showLogin(activity, loginTypes, skipLoginSession, false, callback);
    }

    public static void showLogin(final Activity activity,
                                 final List<String> loginTypes, final boolean skipLoginSession, final boolean autoLogin,
                                 final NcCallback callback) {
        // Forwards with no MetaData.
        showLogin(activity, loginTypes, skipLoginSession, autoLogin, callback, null);
    }

    public static void showLogin(final Activity activity,
                                 final List<String> loginTypes, final boolean skipLoginSession, final boolean autoLogin,
                                 final NcCallback callback, final MetaData metaData) {
        // The same MetaData object goes to ApiLogHelper.wrap, to Validate and to AuthManager, and
        // its domain is stamped on every error this method builds itself.
        final MetaData metaDataForThisApi = MetaData.get(metaData).setApiInfo(TAG, "showLogin", NcDomain.NcAuth_ShowLogin);
        // Every early return below reports through logCallback, never the raw callback, so each
        // outcome passes through the wrapper built from this call's MetaData.
        final NcCallback logCallback = ApiLogHelper.wrap(callback, metaDataForThisApi);
        final Validate validate = new Validate(logCallback, metaDataForThisApi);
        // This is only logging. The format labels skipLoginSession as cancelable and autoLogin as
        // handleable, so search logs for those words, not the parameter names.
        validate.setLog("loginTypes=%s, cancelable=%s, handleable=%s", loginTypes, skipLoginSession, autoLogin);
        // Only the activity goes through Validate. loginTypes is checked by hand below, where each
        // failure carries its own message.
        validate.addValidator(new NotNullValidator("activity", activity));
        // On rejection the method returns without reaching AuthManager; reporting the failure is
        // left to Validate, which holds logCallback.
        if (!validate.isValid()) {
            return;
        }
        // Checks run in a fixed order and the first failure wins: null, empty, more than
        // MAX_OF_LOGIN_TYPE_SIZE, unknown code, google module, facebook module, then the
        // third-party URL. For example, ["google", "twitter"] with the google module unregistered
        // and no URL set reports NOT_INITIALIZED, not NOT_SET_SERVER_URL.
        if (loginTypes == null) {
            logCallback.onCompleted(NcResultBuilder.buildError(metaDataForThisApi.getApiDomain(), NcError.Error.INVALID_PARAMETER, "loginType is null"));
            return;
        }
        if (loginTypes.size() < 1) {
            logCallback.onCompleted(NcResultBuilder.buildError(metaDataForThisApi.getApiDomain(), NcError.Error.INVALID_PARAMETER, "loginType is empty"));
            return;
        }
        // The cap counts list entries, not distinct codes, and duplicates are not rejected. Nine
        // entries fail here even if all are "guest", while ["google", "google"] passes.
        if (loginTypes.size() > MAX_OF_LOGIN_TYPE_SIZE) {
            logCallback.onCompleted(NcResultBuilder.buildError(metaDataForThisApi.getApiDomain(), NcError.Error.INVALID_PARAMETER, "There are too many loginTypes"));
            return;
        }
        // Whitelist of seven codes. Anything else fails with INVALID_PARAMETER and no message,
        // including a null element, which TextUtils.equals finds unequal to every literal. gamania
        // is accepted by the transfer and provider-code logins but not here.
        for (String loginType : loginTypes) {
            if (!TextUtils.equals(loginType, "google") && !TextUtils.equals(loginType, "facebook")
                    && !TextUtils.equals(loginType, "twitter") && !TextUtils.equals(loginType, "line")
                    && !TextUtils.equals(loginType, "plaync") && !TextUtils.equals(loginType, "guest")
                    && !TextUtils.equals(loginType, "appleid")) {
                logCallback.onCompleted(NcResultBuilder.buildError(metaDataForThisApi.getApiDomain(), NcError.Error.INVALID_PARAMETER));
                return;
            }
        }
        // Only module-backed codes are checked this way. plaync and guest need no readiness check
        // and reach AuthManager once the other checks pass.
        if (loginTypes.contains("google") && !checkSdkInitialize("google")) {
            LogUtils.e(TAG, "showLogin - NcGoogleSdk is not initialized");
            logCallback.onCompleted(NcResultBuilder.buildError(metaDataForThisApi.getApiDomain(), NcError.Error.NOT_INITIALIZED, "NcGoogleSdk is not initialized"));
            return;
        }
        if (loginTypes.contains("facebook") && !checkSdkInitialize("facebook")) {
            LogUtils.e(TAG, "showLogin - NcFacebookSdk is not initialized");
            logCallback.onCompleted(NcResultBuilder.buildError(metaDataForThisApi.getApiDomain(), NcError.Error.NOT_INITIALIZED, "NcFacebookSdk is not initialized"));
            return;
        }
        // twitter, line and appleid share one requirement: a non-empty third-party auth web URL.
        // TextUtils.isEmpty treats null and an empty string alike, so either one fails.
        if (loginTypes.contains("twitter") || loginTypes.contains("line") || loginTypes.contains("appleid")) {
            if (TextUtils.isEmpty(NcEnvironment.get().getThirdpartyAuthWebUrl())) {
                LogUtils.e(TAG, "showLogin - thirdparty_auth_web_url is not set");
                logCallback.onCompleted(NcResultBuilder.buildError(metaDataForThisApi.getApiDomain(), NcError.Error.NOT_SET_SERVER_URL, "thirdparty_auth_web_url is not set"));
                return;
            }
        }
        // All checks passed. The list is handed over unchanged, together with the wrapped callback
        // and this call's MetaData.
        AuthManager.get().showLogin(activity, loginTypes, skipLoginSession, autoLogin, logCallback, metaDataForThisApi);
    }

    /**
     * Upper bound on loginTypes entries in showLogin: a list of exactly 8 is accepted and 9 is
     * rejected.
     */
    private static final int MAX_OF_LOGIN_TYPE_SIZE = 8;

    // An SDK module counts as initialized when its auth callback is registered.
    static boolean checkSdkInitialize(String code) {
        final InternalCallbackHelper.CallbackId callbackId;
        // Maps a provider code to its module callback slot: google_play_game shares google's slot
        // and gamania uses the beanfun slot. A code outside the cases leaves callbackId null, and
        // that null is still passed to getCallback. A null code makes the String switch throw
        // NullPointerException; the shown callers pass only literals.
        switch (code) {
            case "google":
            case "google_play_game":
                callbackId = InternalCallbackHelper.CallbackId.MODULE_GOOGLE_AUTH;
                break;
            case "facebook":
                callbackId = InternalCallbackHelper.CallbackId.MODULE_FACEBOOK_AUTH;
                break;
            case "gamania":
                callbackId = InternalCallbackHelper.CallbackId.MODULE_BEANFUN_AUTH;
                break;
            default:
                callbackId = null;
        }
        // The answer reflects registration at the moment of the call, so a module registered later
        // passes a later check without any cached result.
        return InternalCallbackHelper.get().getCallback(callbackId) != null;
    }

    public static void getAuthnToken(final String targetAppId, final NcCallback callback) {
        getAuthnToken(targetAppId, callback, null);
    }

    public static void getAuthnToken(final String targetAppId, final NcCallback callback, final MetaData metaData) {
        final MetaData metaDataForThisApi = MetaData.get(metaData).setApiInfo(TAG, "getAuthnToken", NcDomain.NcAuth_GetAuthnToken);
        final NcCallback logCallback = ApiLogHelper.wrap(callback, metaDataForThisApi);
        final Validate validate = new Validate(logCallback, metaDataForThisApi);
        // Only targetAppId is validated. The request itself and the delivery of its result are
        // left to AuthManager.authnToken.
        validate.addValidator(new NotEmptyValidator("targetAppId", targetAppId));
        if (!validate.isValid()) {
            return;
        }

        AuthManager.get().authnToken(targetAppId, logCallback, metaDataForThisApi);
    }

    public static void tokenLogin(final Activity activity, final String authnToken, final NcCallback callback) {
        tokenLogin(activity, authnToken, callback, null);
    }

    public static void tokenLogin(final Activity activity, final String authnToken, final NcCallback callback, final MetaData metaData) {
        final MetaData metaDataForThisApi = MetaData.get(metaData).setApiInfo(TAG, "tokenLogin", NcDomain.NcAuth_TokenLogin);
        final NcCallback logCallback = ApiLogHelper.wrap(callback, metaDataForThisApi);
        final Validate validate = new Validate(logCallback, metaDataForThisApi);
        validate.addValidator(new NotEmptyValidator("authnToken", authnToken));
        if (!validate.isValid()) {
            return;
        }

        // Unlike login, the provider is fixed to NcAuthProvider.Np and the activity is not
        // validated, so a null activity can reach AuthManager.login.
        AuthManager.get().login(activity, authnToken, NcAuthProvider.Np, logCallback, metaDataForThisApi);
    }

    public static void login(final Activity activity, final String authnToken, final String authProviderCode, final NcCallback callback) {
        login(activity, authnToken, authProviderCode, callback, null);
    }

    public static void login(final Activity activity, final String authnToken, final String authProviderCode, final NcCallback callback, final MetaData metaData) {
        final MetaData metaDataForThisApi = MetaData.get(metaData).setApiInfo(TAG, "login", NcDomain.NcAuth_Login);
        final NcCallback logCallback = ApiLogHelper.wrap(callback, metaDataForThisApi);
        final Validate validate = new Validate(logCallback, metaDataForThisApi);
        // authProviderCode is only logged, never validated or whitelisted. Whatever code arrives,
        // including null or an unknown value, is resolved by NcAuthProvider.get.
        validate.setLog("authProviderCode=%s", authProviderCode);
        validate.addValidator(new NotEmptyValidator("authnToken", authnToken));
        if (!validate.isValid()) {
            return;
        }

        AuthManager.get().login(activity, authnToken, NcAuthProvider.get(authProviderCode), logCallback, metaDataForThisApi);
    }

    public static void loginViaGuest(final Activity activity, final NcCallback callback) {
        loginViaGuest(activity, callback, null);
    }

    public static void loginViaGuest(final Activity activity, final NcCallback callback, final MetaData metaData) {
        final MetaData metaDataForThisApi = MetaData.get(metaData).setApiInfo(TAG, "loginViaGuest", NcDomain.NcAuth_LoginViaGuest);
        final NcCallback logCallback = ApiLogHelper.wrap(callback, metaDataForThisApi);
        // No validators are added and the activity is not checked, so only whatever Validate
        // checks on its own can stop this call.
        final Validate validate = new Validate(logCallback, metaDataForThisApi);
        if (!validate.isValid()) {
            return;
        }

        AuthManager.get().loginViaGuest(activity, logCallback, metaDataForThisApi);
    }

    public static void loginViaPlaync(final Activity activity, final NcCallback callback) {
        loginViaPlaync(activity, callback, null);
    }

    public static void loginViaPlaync(final Activity activity, final NcCallback callback, final MetaData metaData) {
        final MetaData metaDataForThisApi = MetaData.get(metaData).setApiInfo(TAG, "loginViaPlaync", NcDomain.NcAuth_LoginViaPlaync);
        final NcCallback logCallback = ApiLogHelper.wrap(callback, metaDataForThisApi);
        final Validate validate = new Validate(logCallback, metaDataForThisApi);
        validate.addValidator(new NotNullValidator("activity", activity));
        if (!validate.isValid()) {
            return;
        }

        // Both numeric arguments are passed as the literal 1, the same values loginPlaync passes
        // to a different AuthManager method.
        AuthManager.get().loginViaPlaync(activity, 1, logCallback, 1, metaDataForThisApi);
    }

    public static void loginPlaync(final Activity activity, final NcCallback callback) {
        loginPlaync(activity, callback, null);
    }

    public static void loginPlaync(final Activity activity, final NcCallback callback, final MetaData metaData) {
        final MetaData metaDataForThisApi = MetaData.get(metaData).setApiInfo(TAG, "loginPlaync", NcDomain.NcAuth_LoginPlaync);
        final NcCallback logCallback = ApiLogHelper.wrap(callback, metaDataForThisApi);
        final Validate validate = new Validate(logCallback, metaDataForThisApi);
        validate.addValidator(new NotNullValidator("activity", activity));
        if (!validate.isValid()) {
            return;
        }

        // Built the same way as loginViaPlaync, with the same activity check and the same fixed
        // arguments. The two differ only in the AuthManager method called and the domain recorded.
        AuthManager.get().loginPlaync(activity, 1, logCallback, 1, metaDataForThisApi);
    }

    public static void loginAuthProvider(final Activity activity, final String authProviderCode, final NcCallback callback) {
        loginAuthProvider(activity, authProviderCode, callback, null);
    }

    public static void loginAuthProvider(final Activity activity, final String authProviderCode, final NcCallback callback, final MetaData metaData) {
        final MetaData metaDataForThisApi = MetaData.get(metaData).setApiInfo(TAG, "loginAuthProvider", NcDomain.NcAuth_LoginAuthProvider);
        final NcCallback logCallback = ApiLogHelper.wrap(callback, metaDataForThisApi);
        final Validate validate = new Validate(logCallback, metaDataForThisApi);
        validate.addValidator(new NotNullValidator("activity", activity));
        // authProviderCode gets only NotNullValidator here and no whitelist.
        // loginViaAuthProviderCode uses NotEmptyValidator for the same parameter and also checks
        // it against a fixed list of codes.
        validate.addValidator(new NotNullValidator("authProviderCode", authProviderCode));
        if (!validate.isValid()) {
            return;
        }

        // The code is resolved to an NcAuthProvider before the call, and the trailing 1 matches
        // the value the plaync login methods pass.
        AuthManager.get().loginAuthProvider(activity, NcAuthProvider.get(authProviderCode), logCallback, 1, metaDataForThisApi);
    }

    public static void verifySession(final NcCallback callback) {
        verifySession(callback, null);
    }

    public static void verifySession(final NcCallback callback, final MetaData metaData) {
        final MetaData metaDataForThisApi = MetaData.get(metaData).setApiInfo(TAG, "verifySession", NcDomain.NcAuth_VerifySession);
        final NcCallback logCallback = ApiLogHelper.wrap(callback, metaDataForThisApi);
        final Validate validate = new Validate(logCallback, metaDataForThisApi);
        if (!validate.isValid()) {
            return;
        }

        // There are no parameters to check; the session check and its result belong entirely to
        // AuthManager.verifySession.
        AuthManager.get().verifySession(logCallback, metaDataForThisApi);
    }

    public static void registerWebLogoutCallback(final NcCallback callback) {
        registerWebLogoutCallback(callback, null);
    }

    public static void registerWebLogoutCallback(final NcCallback callback, final MetaData metaData) {
        final MetaData metaDataForThisApi = MetaData.get(metaData).setApiInfo(TAG, "registerWebLogoutCallback", NcDomain.NcAuth_RegisterWebLogoutCallback);
        final NcCallback logCallback = ApiLogHelper.wrap(callback, metaDataForThisApi);
        final Validate validate = new Validate(logCallback, metaDataForThisApi);
        if (!validate.isValid()) {
            return;
        }

        // Nothing is reported at registration time. The wrapped callback is stored under the
        // WebLogout id for CallbackHelper to invoke later.
        CallbackHelper.get().registerCallback(CallbackHelper.CallbackId.WebLogout, logCallback);
    }

    public static void unregisterWebLogoutCallback() {
        unregisterWebLogoutCallback(null);
    }

    public static void unregisterWebLogoutCallback(final MetaData metaData) {
        final MetaData metaDataForThisApi = MetaData.get(metaData).setApiInfo(TAG, "unregisterWebLogoutCallback", NcDomain.NcAuth_UnregisterWebLogoutCallback);
        // There is no callback here, so Validate is built from MetaData alone and the outcome is
        // reported to no caller.
        final Validate validate = new Validate(metaDataForThisApi);
        if (!validate.isValid()) {
            return;
        }

        CallbackHelper.get().unregisterCallback(CallbackHelper.CallbackId.WebLogout);
        // With no wrapped callback to complete, the API log is closed explicitly after
        // unregistering. The synchronous getters below follow the same pattern.
        ApiLogManager.get().end(metaDataForThisApi);
    }

    public static void logout(final NcCallback callback) {
        logout(callback, null);
    }

    public static void logout(final NcCallback callback, final MetaData metaData) {
        final MetaData metaDataForThisApi = MetaData.get(metaData).setApiInfo(TAG, "logout", NcDomain.NcAuth_Logout);
        final NcCallback logCallback = ApiLogHelper.wrap(callback, metaDataForThisApi);
        final Validate validate = new Validate(logCallback, metaDataForThisApi);
        if (!validate.isValid()) {
            return;
        }

        // Validation has no parameters to check; the logout and its result are handled by
        // AuthManager.logout.
        AuthManager.get().logout(logCallback, metaDataForThisApi);
    }

    public static void createSession(final Activity activity, final String authnToken, final String authProviderCode, final NcCallback callback) {
        createSession(activity, authnToken, authProviderCode, callback, null);
    }

    public static void createSession(final Activity activity, final String authnToken, final String authProviderCode, final NcCallback callback, final MetaData metaData) {
        final MetaData metaDataForThisApi = MetaData.get(metaData).setApiInfo(TAG, "createSession", NcDomain.NcAuth_CreateSession);
        final NcCallback logCallback = ApiLogHelper.wrap(callback, metaDataForThisApi);
        final Validate validate = new Validate(logCallback, metaDataForThisApi);
        validate.setLog("authProviderCode=%s", authProviderCode);
        // Same input rules as login: authnToken is validated, authProviderCode is only logged, and
        // the activity is not checked. Only the AuthManager method and the domain differ.
        validate.addValidator(new NotEmptyValidator("authnToken", authnToken));
        if (!validate.isValid()) {
            return;
        }
        AuthManager.get().createSession(activity, authnToken, NcAuthProvider.get(authProviderCode), logCallback, metaDataForThisApi);
    }

    public static void updateSession(final String targetGameAccountId, final NcCallback callback) {
        updateSession(targetGameAccountId, callback, null);
    }

    public static void updateSession(final String targetGameAccountId, final NcCallback callback, final MetaData metaData) {
        final MetaData metaDataForThisApi = MetaData.get(metaData).setApiInfo(TAG, "updateSession", NcDomain.NcAuth_UpdateSession);
        final NcCallback logCallback = ApiLogHelper.wrap(callback, metaDataForThisApi);

        final Validate validate = new Validate(logCallback, metaDataForThisApi);
        // targetGameAccountId is the only input checked before the session update is handed to
        // AuthManager.
        validate.addValidator(new NotEmptyValidator("targetGameAccountId", targetGameAccountId));
        if (!validate.isValid()) {
            return;
        }

        AuthManager.get().updateSession(targetGameAccountId, logCallback, metaDataForThisApi);
    }

    public static void moveGameAccountId(String targetGameAccountId, NcCallback callback) {
        moveGameAccountId(targetGameAccountId, callback, null);
    }

    public static void moveGameAccountId(String targetGameAccountId, NcCallback callback, MetaData metaData) {
        final MetaData metaDataForThisApi = MetaData.get(metaData).setApiInfo(TAG, "moveGameAccountId", NcDomain.NcAuth_MoveGameAccountId);
        final NcCallback logCallback = ApiLogHelper.wrap(callback, metaDataForThisApi);
        final Validate validate = new Validate(logCallback, metaDataForThisApi);
        validate.addValidator(new NotEmptyValidator("targetGameAccountId", targetGameAccountId));
        if (!validate.isValid()) {
            return;
        }

        // The same AuthManager call is made by transferAccount under a different domain.
        AuthManager.get().moveGameAccountId(targetGameAccountId, logCallback, metaDataForThisApi);
    }

    public static String getLastLoggedInAuthProviderCode() {
        return getLastLoggedInAuthProviderCode(null);
    }

    /**
     * 마지막 로그인한 AuthProvider 코드를 반환한다
     */
    public static String getLastLoggedInAuthProviderCode(final MetaData metaData) {
        final MetaData metaDataForThisApi = MetaData.get(metaData).setApiInfo(TAG, "getLastLoggedInAuthProviderCode", NcDomain.NcAuth_GetLastLoggedInAuthProviderCode);
        final Validate validate = new Validate(metaDataForThisApi);
        if (!validate.isValid()) {
            // A failed validation returns null, which callers cannot tell apart from a null that
            // NcPreference might return when no code is stored.
            return null;
        }
        // Read from NcPreference rather than AuthManager, so no request is made.
        final String authProviderCode = NcPreference.getAuthProviderCode();
        LogUtils.d(TAG, "getLastLoggedInAuthProviderCode{authProviderCode=%s}", authProviderCode);
        // Closes the API log with the returned value, since no callback carries it.
        ApiLogManager.get().end(authProviderCode, metaDataForThisApi);
        return authProviderCode;
    }

    public static void getGameAccountIdMovableState(NcCallback callback) {
        getGameAccountIdMovableState(callback, null);
    }

    public static void getGameAccountIdMovableState(NcCallback callback, MetaData metaData) {
        final MetaData metaDataForThisApi = MetaData.get(metaData).setApiInfo(TAG, "getGameAccountIdMovableState", NcDomain.NcAuth_GetGameAccountIdMovableState);
        final NcCallback logCallback = ApiLogHelper.wrap(callback, metaDataForThisApi);
        final Validate validate = new Validate(logCallback, metaDataForThisApi);
        if (!validate.isValid()) {
            return;
        }

        // Takes no input; the state is fetched and reported by AuthManager through logCallback.
        AuthManager.get().getGameAccountIdMovableState(logCallback, metaDataForThisApi);
    }

    public static void createTransferCode(NcCallback callback) {
        createTransferCode(callback, null);
    }

    public static void createTransferCode(NcCallback callback, MetaData metaData) {
        final MetaData metaDataForThisApi = MetaData.get(metaData).setApiInfo(TAG, "createTransferCode", NcDomain.NcAuth_CreateTransferCode);
        final NcCallback logCallback = ApiLogHelper.wrap(callback, metaDataForThisApi);
        final Validate validate = new Validate(logCallback, metaDataForThisApi);
        if (!validate.isValid()) {
            return;
        }

        // Takes no input; the created code, or an error, is delivered through logCallback by
        // AuthManager.
        AuthManager.get().createTransferCode(logCallback, metaDataForThisApi);
    }

    public static void moveGameAccountIdByTransferCode(String transferCode, NcCallback callback) {
        moveGameAccountIdByTransferCode(transferCode, callback, null);
    }

    public static void moveGameAccountIdByTransferCode(String transferCode, NcCallback callback, MetaData metaData) {
        final MetaData metaDataForThisApi = MetaData.get(metaData).setApiInfo(TAG, "moveGameAccountIdByTransferCode", NcDomain.NcAuth_MoveGameAccountIdByTransferCode);
        final NcCallback logCallback = ApiLogHelper.wrap(callback, metaDataForThisApi);
        final Validate validate = new Validate(logCallback, metaDataForThisApi);
        // Both transfer-code APIs validate transferCode the same way and differ only in the
        // AuthManager method and the domain.
        validate.addValidator(new NotEmptyValidator("transferCode", transferCode));
        if (!validate.isValid()) {
            return;
        }

        AuthManager.get().moveGameAccountIdByTransferCode(transferCode, logCallback, metaDataForThisApi);
    }

    public static void getGameAccountInfoByTransferCode(String transferCode, NcCallback callback) {
        getGameAccountInfoByTransferCode(transferCode, callback, null);
    }

    public static void getGameAccountInfoByTransferCode(String transferCode, NcCallback callback, MetaData metaData) {
        final MetaData metaDataForThisApi = MetaData.get(metaData).setApiInfo(TAG, "getGameAccountInfoByTransferCode", NcDomain.NcAuth_GetGameAccountInfoByTransferCode);
        final NcCallback logCallback = ApiLogHelper.wrap(callback, metaDataForThisApi);
        final Validate validate = new Validate(logCallback, metaDataForThisApi);
        validate.addValidator(new NotEmptyValidator("transferCode", transferCode));
        if (!validate.isValid()) {
            return;
        }

        AuthManager.get().getGameAccountInfoByTransferCode(transferCode, logCallback, metaDataForThisApi);
    }

    public static JSONObject getCurrentSession() {
        return getCurrentSession(null);
    }

    /**
     * 현재 사용자의 인증정보를 반환한다
     */
    public static JSONObject getCurrentSession(final MetaData metaData) {
        final MetaData metaDataForThisApi = MetaData.get(metaData).setApiInfo(TAG, "getCurrentSession", NcDomain.NcAuth_GetCurrentSession);
        final Validate validate = new Validate(metaDataForThisApi);
        if (!validate.isValid()) {
            // null here means validation failed. AuthManager may also return null, which the log
            // line below guards against, and callers cannot tell the two nulls apart.
            return null;
        }
        final JSONObject currentSession = AuthManager.get().getCurrentSession();
        // toString is called only on a non-null session; otherwise the literal text null is
        // logged.
        LogUtils.d(TAG, "getCurrentSession{currentSession=%s}", currentSession == null ? "null" : currentSession.toString());
        ApiLogManager.get().end(currentSession, metaDataForThisApi);
        return currentSession;
    }

    public static boolean removeGuestToken() {
        return removeGuestToken(null);
    }

    public static boolean removeGuestToken(final MetaData metaData) {
        final MetaData metaDataForThisApi = MetaData.get(metaData).setApiInfo(TAG, "removeGuestToken", NcDomain.NcAuth_RemoveGuestToken);
        final Validate validate = new Validate(metaDataForThisApi);
        if (!validate.isValid()) {
            // A false from failed validation looks the same to callers as a false from
            // AuthManager.
            return false;
        }
        final boolean isSuccess = AuthManager.get().removeGuestToken();
        LogUtils.d(TAG, "removeGuestToken{isSuccess=%s}", isSuccess);
        // Closes the log with the boolean result, as the other synchronous getters do.
        ApiLogManager.get().end(isSuccess, metaDataForThisApi);
        return isSuccess;
    }

    public static void loginForTransferAccount(final Activity activity, final String targetAuthProviderCode, final NcCallback callback) {
        loginForTransferAccount(activity, targetAuthProviderCode, callback, null);
    }

    public static void loginForTransferAccount(final Activity activity, final String targetAuthProviderCode, final NcCallback callback, final MetaData metaData) {
        final MetaData metaDataForThisApi = MetaData.get(metaData).setApiInfo(TAG, "loginForTransferAccount", NcDomain.NcAuth_LoginForTransferAccount);
        final NcCallback logCallback = ApiLogHelper.wrap(callback, metaDataForThisApi);
        final Validate validate = new Validate(logCallback, metaDataForThisApi);
        validate.addValidator(new NotNullValidator("activity", activity));
        // Both checks must pass before the whitelist below, so a null or empty code never reaches
        // the string comparisons.
        validate.addValidator(new NotEmptyValidator("targetAuthProviderCode", targetAuthProviderCode));
        if (!validate.isValid()) {
            return;
        }
        // Eight accepted codes, which is gamania plus the seven that showLogin allows. An unknown
        // code fails with INVALID_PARAMETER and no message.
        if (!TextUtils.equals(targetAuthProviderCode, "google") && !TextUtils.equals(targetAuthProviderCode, "facebook") && !TextUtils.equals(targetAuthProviderCode, "plaync") && !TextUtils.equals(targetAuthProviderCode, "twitter") &&
                !TextUtils.equals(targetAuthProviderCode, "gamania") && !TextUtils.equals(targetAuthProviderCode, "line") && !TextUtils.equals(targetAuthProviderCode, "appleid") &&
                !TextUtils.equals(targetAuthProviderCode, "guest")) {
            logCallback.onCompleted(NcResultBuilder.buildError(metaDataForThisApi.getApiDomain(), NcError.Error.INVALID_PARAMETER));
            return;
        }

        // The readiness check answers through the anonymous callback below. The shown helper
        // invokes it before returning, so on success the login starts on the caller's thread
        // within this call.
        checkTargetAuthProviderCodeInitializeSdk(metaDataForThisApi.getApiDomain(), targetAuthProviderCode, new NcCallback() {
            @Override
            public void onCompleted(final NcResult result) {
                // The check's error already carries this API's domain. setCallbackBuildError
                // rebuilds it under that same domain with the check's error code and message.
                if (result.hasError()) {
                    LogUtils.e(TAG, "loginForTransferAccount/checkTargetAuthProviderInitializeSdk - Error : %s", result.getError());
                    setCallbackBuildError(metaDataForThisApi.getApiDomain(), result, logCallback);
                    return;
                }
                LogUtils.d(TAG, "loginForTransferAccount/checkTargetAuthProviderInitializeSdk - Success");
                // Only on success does AuthManager see the request, and it receives the original
                // code string, not an NcAuthProvider.
                AuthManager.get().loginForTransferAccount(activity, targetAuthProviderCode, logCallback, metaDataForThisApi);
            }
        });
    }

    public static void transferAccount(final String targetGameAccountId, final NcCallback callback) {
        transferAccount(targetGameAccountId, callback, null);
    }

    public static void transferAccount(final String targetGameAccountId, final NcCallback callback, final MetaData metaData) {
        final MetaData metaDataForThisApi = MetaData.get(metaData).setApiInfo(TAG, "transferAccount", NcDomain.NcAuth_TransferAccount);
        final NcCallback logCallback = ApiLogHelper.wrap(callback, metaDataForThisApi);
        final Validate validate = new Validate(logCallback, metaDataForThisApi);
        validate.addValidator(new NotEmptyValidator("targetGameAccountId", targetGameAccountId));
        if (!validate.isValid()) {
            return;
        }
        // Calls the same AuthManager.moveGameAccountId as moveGameAccountId, with identical
        // validation. Only the MetaData domain differs, so the two can be told apart only in logs
        // and error domains.
        AuthManager.get().moveGameAccountId(targetGameAccountId, logCallback, metaDataForThisApi);
    }

    public static void loginViaAuthProviderCode(final Activity activity, final String authProviderCode, final NcCallback callback) {
        loginViaAuthProviderCode(activity, authProviderCode, callback, null);
    }

    public static void loginViaAuthProviderCode(final Activity activity, final String authProviderCode, final NcCallback callback, final MetaData metaData) {
        final MetaData metaDataForThisApi = MetaData.get(metaData).setApiInfo(TAG, "loginViaAuthProviderCode", NcDomain.NcAuth_LoginViaAuthProviderCode);
        final NcCallback logCallback = ApiLogHelper.wrap(callback, metaDataForThisApi);
        final Validate validate = new Validate(logCallback, metaDataForThisApi);

        // For guest the activity is not validated. ("guest", null) passes this gate, while
        // ("google", null) is rejected.
        if (!TextUtils.equals(authProviderCode, "guest")) {
            validate.addValidator(new NotNullValidator("activity", activity));
        }

        validate.addValidator(new NotEmptyValidator("authProviderCode", authProviderCode));
        if (!validate.isValid()) {
            return;
        }
        // Same eight codes as loginForTransferAccount in a different order. When adding a
        // provider, keep both lists and the readiness checks in sync.
        if (!TextUtils.equals(authProviderCode, "google") && !TextUtils.equals(authProviderCode, "facebook") && !TextUtils.equals(authProviderCode, "plaync") && !TextUtils.equals(authProviderCode, "twitter") &&
                !TextUtils.equals(authProviderCode, "guest")
                && !TextUtils.equals(authProviderCode, "gamania") && !TextUtils.equals(authProviderCode, "appleid") && !TextUtils.equals(authProviderCode, "line")) {
            logCallback.onCompleted(NcResultBuilder.buildError(metaDataForThisApi.getApiDomain(), NcError.Error.INVALID_PARAMETER));
            return;
        }

        // A failed check and the login both answer through logCallback, like the other APIs.
        checkTargetAuthProviderCodeInitializeSdk(metaDataForThisApi.getApiDomain(), authProviderCode, new NcCallback() {
            @Override
            public void onCompleted(final NcResult result) {
                if (result.hasError()) {
                    LogUtils.e(TAG, "loginViaAuthProviderCode/checkTargetAuthProviderInitializeSdk - Error : %s", result.getError());
                    setCallbackBuildError(metaDataForThisApi.getApiDomain(), result, logCallback);
                    return;
                }
                LogUtils.d(TAG, "loginViaAuthProviderCode/checkTargetAuthProviderInitializeSdk - Success");
                // AuthManager receives the raw code string, and in the guest case possibly a null
                // activity.
                AuthManager.get().loginViaAuthProviderCode(activity, authProviderCode, logCallback, metaDataForThisApi);
            }
        });
    }

    public static void logoutAll(final Activity activity, final NcCallback callback) {
        logoutAll(activity, callback, null);
    }

    public static void logoutAll(final Activity activity, final NcCallback callback, final MetaData metaData) {
        final MetaData metaDataForThisApi = MetaData.get(metaData).setApiInfo(TAG, "logoutAll", NcDomain.NcAuth_LogoutAll);
        final NcCallback logCallback = ApiLogHelper.wrap(callback, metaDataForThisApi);
        final Validate validate = new Validate(logCallback, metaDataForThisApi);
        // Unlike logout, logoutAll requires a non-null activity and passes it on to AuthManager.
        validate.addValidator(new NotNullValidator("activity", activity));
        if (!validate.isValid()) {
            return;
        }

        AuthManager.get().logoutAll(activity, logCallback, metaDataForThisApi);
    }

    /**
     * Runs the showLogin readiness checks for a single code, plus the gamania module. At most one
     * result is delivered: the first failing check reports its error and returns, otherwise
     * success follows. plaync, guest and any code not named here fall through to success.
     * Everything runs synchronously, and a null callback only suppresses the report.
     */
    private static void checkTargetAuthProviderCodeInitializeSdk(int apiDomain, String authProviderCode, final NcCallback callback) {
        if (TextUtils.equals(authProviderCode, "google")) {
            if (!checkSdkInitialize("google")) {
                LogUtils.e(TAG, "NcGoogleSdk is not initialized");
                if (callback != null) {
                    callback.onCompleted(NcResultBuilder.buildError(apiDomain, NcError.Error.NOT_INITIALIZED, "NcGoogleSdk is not initialized"));
                }
                return;
            }
        }

        if (TextUtils.equals(authProviderCode, "facebook")) {
            if (!checkSdkInitialize("facebook")) {
                LogUtils.e(TAG, "NcFacebookSdk is not initialized");
                if (callback != null) {
                    callback.onCompleted(NcResultBuilder.buildError(apiDomain, NcError.Error.NOT_INITIALIZED, "NcFacebookSdk is not initialized"));
                }
                return;
            }
        }

        if (TextUtils.equals(authProviderCode, "gamania")) {
            if (!checkSdkInitialize("gamania")) {
                LogUtils.e(TAG, "NcBeanfunSdk is not initialized");
                if (callback != null) {
                    callback.onCompleted(NcResultBuilder.buildError(apiDomain, NcError.Error.NOT_INITIALIZED, "NcBeanfunSdk is not initialized"));
                }
                return;
            }
        }

        // The three web-based codes need only the URL, not a registered module callback.
        if (TextUtils.equals(authProviderCode, "twitter") || TextUtils.equals(authProviderCode, "line")
                || TextUtils.equals(authProviderCode, "appleid")) {
            if (TextUtils.isEmpty(NcEnvironment.get().getThirdpartyAuthWebUrl())) {
                LogUtils.e(TAG, "checkTargetAuthProviderCodeInitializeSdk - thirdparty_auth_web_url is not set");
                if (callback != null) {
                    callback.onCompleted(NcResultBuilder.buildError(apiDomain, NcError.Error.NOT_SET_SERVER_URL, "thirdparty_auth_web_url is not set"));
                }
                return;
            }
        }


        // Reached when no branch matched or the matched check passed. The success result is built
        // without an API domain.
        if (callback != null) {
            callback.onCompleted(NcResultBuilder.buildSuccess());
        }
    }

    /**
     * Rebuilds an error under the given domain, keeping the error code and message from
     * result.getError(). optInt and optString fall back to 0 and an empty string when a key is
     * absent. For example, a result with message "NcGoogleSdk is not initialized" becomes a new
     * error with the same code and text under apiDomain.
     */
    private static void setCallbackBuildError(int apiDomain, NcResult result, final NcCallback callback) {
        int error = result.getError().optInt("error");
        String message = result.getError().optString("message");

        if (callback != null) {
            callback.onCompleted(NcResultBuilder.buildError(apiDomain, error, message));
        }
    }

    /**
     * Private helper without a callback or validation. It tags fresh MetaData from MetaData.get()
     * and passes null as the first argument to AuthManager.refreshSession.
     */
    private static void refreshSession() {
        final MetaData metaDataForThisApi = MetaData.get().setApiInfo(TAG, "refreshSession", NcDomain.NcAuth_RefreshSession);
        AuthManager.get().refreshSession(null, metaDataForThisApi);
    }

    private static void oauthToken() {
        oauthToken(null);
    }

    /**
     * Follows the same pattern as refreshSession. The listener is passed through as given, and the
     * no-argument overload supplies null.
     */
    private static void oauthToken(BaseHttpRequest.Listener listener) {
        final MetaData metaDataForThisApi = MetaData.get().setApiInfo(TAG, "oauthToken", NcDomain.NcAuth_OauthToken);
        AuthManager.get().oauthToken(listener, metaDataForThisApi);
    }
}
