/*
 * onViewCreated reads the action from the arguments and picks both the page URL and the internal
 * callback id that will receive a login result. It then loads the page, with an Authorization
 * header only for action 50. The WebViewClient sends every navigation through onReturn, reports
 * finished pages and main-frame errors as web view events, and shows the error view on such an
 * error. mLoginCallbackId is the state these methods share: onReturn clears it before answering.
 * onDestroy therefore sends a user cancel only when no answer has been given.
 */
package com.sybenex.android.mop;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sybenex.android.mop.internal.InternalCallbackHelper;
import com.sybenex.android.mop.internal.WebViewReceiverHandler;
import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.NcResultBuilder;
import com.sybenex.android.mop.utils.ResourceUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * The SDK's web screen. Its action names the page: 1 the login web page, 4, 5, 6 and 99 the
 * third-party auth page with the provider's code, 104 the sign-up page, 50 the caller's URL (with
 * the user's session as a bearer token when authentication is asked for). A login page ends by
 * navigating to the SDK's return URL, ncmop://login, ncmop://web-login or ncmop://sign-up, with
 * "authn_token" or "login_token", or "error" with a code; the screen then answers PLAYNC_LOGIN,
 * WEB_LOGIN or SIGN_UP with (true, token) or (false, code), and closing it before answers a user
 * cancel. A page that navigates to ncmop://logout has logged the user out: the WebLogout callback
 * hears it. Action 50 answers OPEN_WEB_VIEW when the screen closes.
 */
public class NcWebViewFragment extends BaseNcFragment {
    private static final String TAG = "NcWebViewFragment";

    /**
     * Argument keys read in onViewCreated; EXTRA_PARAMS holds a serializable map of extra query
     * parameters for login pages.
     */
    static final String EXTRA_ACTION = "extra_action";
    static final String EXTRA_KEY_CUSTOM_URL = "extra_key_custom_url";
    static final String EXTRA_KEY_CUSTOM_AUTH_REQUIRED = "extra_key_custom_auth_required";
    static final String EXTRA_KEY_AUTH_PROVIDER_CODE = "extra_key_auth_provider_code";
    static final String EXTRA_PARAMS = "extra_params";
    static final int ACTION_PLAYNC_LOGIN = 1;
    static final int ACTION_CUSTOM_URL = 50;
    static final int ACTION_SIGN_UP = 104;
    /**
     * Any navigation to this scheme is intercepted by onReturn and never loaded.
     */
    private static final String RETURN_SCHEME = "ncmop";

    private WebView mWebView;
    private View mErrorView;
    private int mAction;
    /**
     * Kept so that onDestroy can report the page in EVENT_CLOSE.
     */
    private String mUrl;
    /**
     * Non-null while a login result is still owed; action 50 never sets it.
     */
    private InternalCallbackHelper.CallbackId mLoginCallbackId;

    @Override
    protected int getLayoutResId() {
        return ResourceUtils.getLayoutResId(getActivity(), "ncmop_fragment_webview");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = getArguments();
        // A missing action reads as 0 and falls to the switch's default, which opens the
        // third-party login page.
        mAction = args.getInt(EXTRA_ACTION);

        View.OnClickListener close = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        };
        // Both buttons only finish; the cancel or OPEN_WEB_VIEW answer then comes from onDestroy.
        view.findViewById(ResourceUtils.getIdResId(getActivity(), "ncmop_btn_close")).setOnClickListener(close);
        view.findViewById(ResourceUtils.getIdResId(getActivity(), "close")).setOnClickListener(close);
        mErrorView = view.findViewById(ResourceUtils.getIdResId(getActivity(), "ncmop_web_error_view"));
        mWebView = view.findViewById(ResourceUtils.getIdResId(getActivity(), "webview"));
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
                // Returning true stops the WebView from loading the URL itself.
                return onReturn(request.getUrl());
            }

            @Override
            public void onPageFinished(WebView webView, String url) {
                WebViewReceiverHandler.sendEvent(false, OnWebViewEventListener.EVENT_PAGE_FINISHED, url);
            }

            @Override
            public void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error) {
                // Failures of subresources are ignored; only a failed main page shows the error
                // view and sends EVENT_ERROR.
                if (request.isForMainFrame()) {
                    LogUtils.e(TAG, "Page error %s : %s", request.getUrl(), error.getDescription());
                    mErrorView.setVisibility(View.VISIBLE);
                    WebViewReceiverHandler.sendEvent(false, OnWebViewEventListener.EVENT_ERROR, request.getUrl().toString());
                }
            }
        });

        // Stays empty for every action except 50.
        Map<String, String> headers = new HashMap<>();
        switch (mAction) {
            case ACTION_CUSTOM_URL:
                mUrl = args.getString(EXTRA_KEY_CUSTOM_URL);
                String session = NcPreference.getSession();
                // The bearer header is added only when the caller asked for authentication and a
                // session exists; it goes with this initial load call.
                if (args.getBoolean(EXTRA_KEY_CUSTOM_AUTH_REQUIRED) && !TextUtils.isEmpty(session)) {
                    headers.put("Authorization", "Bearer " + session);
                }
                break;
            case ACTION_SIGN_UP:
                mLoginCallbackId = InternalCallbackHelper.CallbackId.SIGN_UP;
                // The sign-up URL is used as given, without the query parameters that loginUrl
                // appends.
                mUrl = args.getString(EXTRA_KEY_CUSTOM_URL);
                break;
            case ACTION_PLAYNC_LOGIN:
                mLoginCallbackId = InternalCallbackHelper.CallbackId.PLAYNC_LOGIN;
                mUrl = loginUrl(NcEnvironment.get().getLoginWebUrl(), "login", args);
                break;
            default:
                // Covers 4, 5, 6 and 99, and any other unrecognised action.
                mLoginCallbackId = InternalCallbackHelper.CallbackId.WEB_LOGIN;
                mUrl = loginUrl(NcEnvironment.get().getThirdpartyAuthWebUrl(), "web-login", args);
        }
        // EVENT_OPEN is sent before the load starts, so it precedes any page-finished or error
        // event.
        WebViewReceiverHandler.sendEvent(false, OnWebViewEventListener.EVENT_OPEN, mUrl);
        mWebView.loadUrl(mUrl, headers);
    }

    /** A login page's URL with the provider's code, the extra parameters and the return URL. */
    @SuppressWarnings("unchecked")
    private static String loginUrl(String pageUrl, String returnHost, Bundle args) {
        // buildUpon keeps the page URL's own query, and each appended parameter is added after it,
        // percent-encoded.
        Uri.Builder url = Uri.parse(pageUrl).buildUpon();
        if (args.containsKey(EXTRA_KEY_AUTH_PROVIDER_CODE)) {
            url.appendQueryParameter("auth_provider_code", args.getString(EXTRA_KEY_AUTH_PROVIDER_CODE));
        }
        // Null when the caller passed no extra parameters; the entries are appended in the map's
        // iteration order.
        Map<String, String> params = (Map<String, String>) args.getSerializable(EXTRA_PARAMS);
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                url.appendQueryParameter(param.getKey(), param.getValue());
            }
        }
        // return_url goes last and names the host that the page navigates back to, e.g. "login"
        // for action 1.
        return url.appendQueryParameter("return_url", RETURN_SCHEME + "://" + returnHost).build().toString();
    }

    /** Handles a navigation to the SDK's return URL; other URLs load as usual. */
    private boolean onReturn(Uri url) {
        // URLs of any other scheme return false, so the WebView loads them normally.
        if (!RETURN_SCHEME.equals(url.getScheme())) {
            return false;
        }
        // A logout leaves the screen open and mLoginCallbackId unchanged, so a login in progress
        // can still answer.
        if ("logout".equals(url.getHost())) {
            NcCallback webLogout = CallbackHelper.get().getCallback(CallbackHelper.CallbackId.WebLogout);
            if (webLogout != null) {
                webLogout.onCompleted(NcResultBuilder.buildSuccess());
            }
            return true;
        }
        // When no login is pending (action 50, or an answer already sent), any other ncmop URL
        // just closes the screen.
        if (mLoginCallbackId != null) {
            // login_token wins when both tokens are present.
            String token = url.getQueryParameter("login_token");
            if (token == null) {
                token = url.getQueryParameter("authn_token");
            }
            String error = url.getQueryParameter("error");
            InternalCallbackHelper.CallbackId callbackId = mLoginCallbackId;
            // Cleared before answering, so the finish below does not also send a cancel from
            // onDestroy, and a second return URL cannot answer again.
            mLoginCallbackId = null;
            if (!TextUtils.isEmpty(token)) {
                InternalCallbackHelper.get().executeCallback(callbackId, true, token);
            } else {
                // e.g. error=5001 answers (false, 5001); with no token and no error, the code of
                // INVALID_RESPONSE_DATA is sent.
                InternalCallbackHelper.get().executeCallback(callbackId, false,
                        TextUtils.isEmpty(error) ? NcError.Error.INVALID_RESPONSE_DATA.getErrorCode() : Integer.parseInt(error));
            }
        }
        // Every ncmop host except logout closes the screen, including hosts other than the login
        // ones.
        finish();
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        WebViewReceiverHandler.sendEvent(false, OnWebViewEventListener.EVENT_CLOSE, mUrl);
        // Action 50 always answers OPEN_WEB_VIEW without params when the screen goes away, however
        // it was closed.
        if (mAction == ACTION_CUSTOM_URL) {
            InternalCallbackHelper.get().executeCallback(InternalCallbackHelper.CallbackId.OPEN_WEB_VIEW);
        } else if (mLoginCallbackId != null) {
            // Reached only if onReturn never answered, e.g. the close button or a back press.
            InternalCallbackHelper.executeUserCanceled(mLoginCallbackId);
        }
    }
}
