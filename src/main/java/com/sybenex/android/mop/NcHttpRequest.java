package com.sybenex.android.mop;

import android.text.TextUtils;

import com.sybenex.android.mop.apigate.BaseHttpRequest;

import org.json.JSONObject;

/**
 * A request to the API gate with the API gate's time-out. A request made with the session of the
 * current login, or with a route that names it, takes the stored session anew each time it is
 * sent, so that a request sent again after a session refresh carries the new one.
 */
public class NcHttpRequest extends BaseHttpRequest {
    private final UrlFormatWithSession mUrlFormat;
    private final boolean mWithCurrentSession;

    /** A route with "%s" where the current session goes, e.g. "/sessions/v1.0/%s". */
    public static class UrlFormatWithSession {
        private final String mFormat;

        public UrlFormatWithSession(String format) {
            mFormat = format;
        }

        String format() {
            return String.format(mFormat, NcPreference.getSession());
        }
    }

    public NcHttpRequest(int method, String route, JSONObject params, NcAccessToken accessToken, Listener listener) {
        this(method, route, params, accessToken, null, null, listener);
    }

    public NcHttpRequest(int method, UrlFormatWithSession route, JSONObject params, NcAccessToken accessToken, Listener listener) {
        this(method, route.format(), route, params, accessToken, null, null, listener);
    }

    public NcHttpRequest(int method, String route, JSONObject params, NcAccessToken accessToken, Integer requestType, ResponseType responseType, Listener listener) {
        this(method, route, null, params, accessToken, requestType, responseType, listener);
    }

    private NcHttpRequest(int method, String route, UrlFormatWithSession urlFormat, JSONObject params, NcAccessToken accessToken,
                          Integer requestType, ResponseType responseType, Listener listener) {
        super(method, route, params, accessToken, requestType, responseType, NcEnvironment.get().getApiGateTimeout(), listener);
        mUrlFormat = urlFormat;
        mWithCurrentSession = accessToken != null && accessToken.getType() == NcAccessToken.Type.SESSION
                && !TextUtils.isEmpty(accessToken.getValue()) && accessToken.getValue().equals(NcPreference.getSession());
    }

    @Override
    protected void onStart() {
        if (mWithCurrentSession) {
            mAccessToken = new NcAccessToken(NcAccessToken.Type.SESSION, NcPreference.getSession());
        }
        if (mUrlFormat != null) {
            mUrl = mUrlFormat.format();
        }
    }
}
