/*
 * Builds the session service's NcHttpRequests for each step of an account session: trading a
 * provider's authn token for a login session, finishing that login, logging out, and asking for an
 * authn token for another app. Each request carries an NcAccessToken that names what authorizes
 * it: the app itself with no value for the first step, and a session value for the others.
 */
package com.sybenex.android.mop.apigate.requests;

import android.text.TextUtils;

import com.android.volley.Request;
import com.sybenex.android.mop.NcAccessToken;
import com.sybenex.android.mop.NcAuthProvider;
import com.sybenex.android.mop.NcHttpRequest;
import com.sybenex.android.mop.NcMobileSdk;
import com.sybenex.android.mop.apigate.BaseHttpRequest;
import com.sybenex.android.mop.apigate.NcJSONObject;

/**
 * The requests of the session login, the logout and the authn token.
 */
public class AuthRequest {
    /** Trades an authn token of a provider for a login session. */
    public static BaseHttpRequest loginSessionToken(String authnToken, NcAuthProvider authProvider, boolean isPersistent, BaseHttpRequest.Listener listener) {
        NcJSONObject params = new NcJSONObject();
        params.put("authn_token", authnToken);
        // The provider code is sent only when there is a provider with a non-empty code.
        if (authProvider != null && !TextUtils.isEmpty(authProvider.getCode())) {
            params.put("auth_provider_code", authProvider.getCode());
        }
        params.put("is_persistent", isPersistent);
        params.put("app_id", NcMobileSdk.getAppIdInternal());
        // No session exists yet, so the request is authorized as the app with a null token value.
        return new NcHttpRequest(Request.Method.POST, "/sessions/v1.0/login_session", params, new NcAccessToken(NcAccessToken.Type.APP, null), listener);
    }

    /** Finishes the login of a login session; the reply holds the session. */
    public static BaseHttpRequest loginFinish(String loginSession, String loginSessionId, BaseHttpRequest.Listener listener) {
        NcJSONObject params = new NcJSONObject();
        params.put("login_session_id", loginSessionId);
        // The login session id goes both into the route and into the body, and the login session,
        // not a full session, authorizes the request.
        return new NcHttpRequest(Request.Method.POST, String.format("/sessions/v1.0/login_session/%s;finish", loginSessionId), params,
                new NcAccessToken(NcAccessToken.Type.SESSION, loginSession), listener);
    }

    public static BaseHttpRequest logout(String session, BaseHttpRequest.Listener listener) {
        // The session is both the path segment deleted and the token that authorizes the deletion.
        return new NcHttpRequest(Request.Method.DELETE, String.format("/sessions/v1.0/%s", session), null,
                new NcAccessToken(NcAccessToken.Type.SESSION, session), listener);
    }

    /** An authn token of the session's user for another app. */
    public static BaseHttpRequest getAuthnToken(String targetAppId, String session, BaseHttpRequest.Listener listener) {
        NcJSONObject params = new NcJSONObject();
        params.put("target_app_id", targetAppId);
        // The %s is left unformatted and handed over inside NcHttpRequest.UrlFormatWithSession,
        // rather than filled with the session here as logout does.
        return new NcHttpRequest(Request.Method.POST, new NcHttpRequest.UrlFormatWithSession("/sessions/v1.0/%s/authn_token"), params,
                new NcAccessToken(NcAccessToken.Type.SESSION, session), listener);
    }
}
