package com.sybenex.android.mop;

import android.text.TextUtils;

import com.android.volley.Request;
import com.sybenex.android.mop.apigate.BaseHttpRequest;
import com.sybenex.android.mop.apigate.HttpResponse;
import com.sybenex.android.mop.apigate.NcJSONObject;
import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.NcResultBuilder;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the SDK's managers: the login state that they share and the handling of session errors.
 */
class BaseManager {
    private static final String TAG = "BaseManager";
    private static final Map<String, OnLoginStateChangeListener> sLoginListeners = new LinkedHashMap<>();

    /** Answers a request's error once the session handling is done. */
    interface CheckSessionCallback {
        void onCompleted(HttpResponse response);
    }

    /** Registers a listener under a tag; the same tag replaces the previous one. */
    void addLoginListener(String tag, OnLoginStateChangeListener listener) {
        synchronized (sLoginListeners) {
            sLoginListeners.put(tag, listener);
        }
    }

    private static List<OnLoginStateChangeListener> loginListeners() {
        synchronized (sLoginListeners) {
            return new ArrayList<>(sLoginListeners.values());
        }
    }

    /**
     * Stores the login of a login-finish reply (session, session secret, user and game account
     * ids, the provider of its external account, or plaync without one) and tells the listeners.
     */
    void loginInternal(NcJSONObject sessionInfo) {
        NcPreference.putSession(sessionInfo.optString("session"));
        NcPreference.putSessionSecret(sessionInfo.optString("session_secret"));
        NcPreference.putUserId(sessionInfo.optString("user_id"));
        NcPreference.putGameAccountId(sessionInfo.optString("game_account_id"));
        JSONObject externalAccount = sessionInfo.optJSONObject("external_account");
        String authProviderCode = externalAccount == null ? null : externalAccount.optString("auth_provider_code");
        updateAuthProviderCode(TextUtils.isEmpty(authProviderCode) ? NcAuthProvider.Plaync.getCode() : authProviderCode);
        for (OnLoginStateChangeListener listener : loginListeners()) {
            listener.onLoggedIn();
        }
    }

    /** Forgets the login; the guest token and the last provider stay. */
    void logoutInternal() {
        NcPreference.removeLogin();
        for (OnLoginStateChangeListener listener : loginListeners()) {
            listener.onLoggedOut();
        }
    }

    /** For a call without a session: logs out and answers NOT_LOGGED_IN. */
    void logoutInternalWithCallback(int apiDomain, NcCallback callback) {
        logoutInternal();
        if (callback != null) {
            callback.onCompleted(NcResultBuilder.buildError(apiDomain, NcError.Error.NOT_LOGGED_IN));
        }
    }

    /**
     * An expired session is refreshed once and the same request sent again, which then answers
     * through its own listener; an invalid session logs out. Otherwise, and when the refresh
     * fails, the callback gets the error.
     */
    void checkSessionError(final HttpResponse error, final CheckSessionCallback callback, final MetaData metaData) {
        int errorCode = error.getError() == null ? 0 : error.getError().optInt(NcError.KEY_ERROR);
        final BaseHttpRequest request = error.getRequest();
        if (NcError.shouldRefreshSession(errorCode) && request != null && !request.isRefreshed()) {
            refreshSession(new BaseHttpRequest.Listener() {
                @Override
                public void onResponse(HttpResponse response) {
                    request.setRefreshed();
                    request.execute(metaData);
                }

                @Override
                public void onError(HttpResponse refreshError) {
                    if (callback != null) {
                        callback.onCompleted(error);
                    }
                }
            }, metaData);
            return;
        }
        if (NcError.isInvalidSession(errorCode)) {
            LogUtils.w(TAG, "Invalid session %d : logged out", errorCode);
            logoutInternal();
        }
        if (callback != null) {
            callback.onCompleted(error);
        }
    }

    boolean isSessionError(int errorCode) {
        return NcError.isInvalidSession(errorCode) || NcError.shouldRefreshSession(errorCode);
    }

    /**
     * Trades the session secret for a new session and secret, which are stored. A refresh that
     * the server refuses as an invalid session logs out.
     */
    void refreshSession(final BaseHttpRequest.Listener listener, MetaData metaData) {
        NcJSONObject params = new NcJSONObject();
        params.put("session_secret", NcPreference.getSessionSecret());
        NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.SESSION, NcPreference.getSession());
        new NcHttpRequest(Request.Method.PUT, new NcHttpRequest.UrlFormatWithSession("/sessions/v1.0/%s"), params, accessToken, new BaseHttpRequest.Listener() {
            @Override
            public void onResponse(HttpResponse response) {
                NcPreference.putSession(response.getData().optString("session"));
                NcPreference.putSessionSecret(response.getData().optString("session_secret"));
                if (listener != null) {
                    listener.onResponse(response);
                }
            }

            @Override
            public void onError(HttpResponse error) {
                if (NcError.isInvalidSession(error.getError().optInt(NcError.KEY_ERROR))) {
                    logoutInternal();
                }
                if (listener != null) {
                    listener.onError(error);
                }
            }
        }).execute(metaData);
    }

    /**
     * A request to the API gate with the session of the login: the callback gets the server's data,
     * or its error once the session is handled; without a login it logs out and answers
     * NOT_LOGGED_IN.
     */
    void requestWithSession(int method, String route, JSONObject params, NcCallback callback, MetaData metaData) {
        requestWithSession(method, route, params, null, callback, metaData);
    }

    /** The same with a response type: an array's data holds it under NcJSONObject.KEY_ARRAY. */
    void requestWithSession(int method, String route, JSONObject params, BaseHttpRequest.ResponseType responseType,
                            final NcCallback callback, final MetaData metaData) {
        String session = NcPreference.getSession();
        if (TextUtils.isEmpty(session)) {
            logoutInternalWithCallback(metaData.getApiDomain(), callback);
            return;
        }
        requestWithSession(method, route, params, responseType, new BaseHttpRequest.Listener() {
            @Override
            public void onResponse(HttpResponse response) {
                if (callback != null) {
                    callback.onCompleted(NcResultBuilder.buildSuccess(response.getData()));
                }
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
        }, metaData);
    }

    /** A request to the API gate with the session of the login, answered through the listener. */
    static void requestWithSession(int method, String route, JSONObject params, BaseHttpRequest.ResponseType responseType,
                                   BaseHttpRequest.Listener listener, MetaData metaData) {
        new NcHttpRequest(method, route, params, new NcAccessToken(NcAccessToken.Type.SESSION, NcPreference.getSession()), null, responseType, listener)
                .execute(metaData);
    }

    /** Answers the callback with the code and message of another result's error. */
    void setCallbackBuildError(int apiDomain, NcResult result, NcCallback callback) {
        if (callback != null) {
            callback.onCompleted(NcResultBuilder.buildError(apiDomain, result.getError().optInt(NcError.KEY_ERROR),
                    result.getError().optString(NcError.KEY_MESSAGE)));
        }
    }

    /** Answers the callback with a module's failure: (false, int code[, String message]). */
    void setErrorCallback(NcCallback callback, MetaData metaData, Object... params) {
        if (callback != null) {
            callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), (int) params[1],
                    params.length > 2 ? (String) params[2] : null));
        }
    }

    void updateAuthProviderCode(String authProviderCode) {
        NcPreference.putAuthProviderCode(authProviderCode);
    }

    void updateGameAccountId(String gameAccountId) {
        NcPreference.putGameAccountId(gameAccountId);
    }

    /** Whether the module of a provider code is initialized: its callback is registered. */
    boolean checkSdkInitialize(String authProviderCode) {
        return NcAuth.checkSdkInitialize(authProviderCode);
    }
}
