package com.sybenex.android.mop;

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
import com.sybenex.android.mop.utils.ResourceUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * The SDK's web screen. With action 50 it opens the caller's URL, with the user's session as a
 * bearer token when authentication is asked for, and answers OPEN_WEB_VIEW when it closes.
 */
public class NcWebViewFragment extends BaseNcFragment {
    private static final String TAG = "NcWebViewFragment";

    static final String EXTRA_ACTION = "extra_action";
    static final String EXTRA_KEY_CUSTOM_URL = "extra_key_custom_url";
    static final String EXTRA_KEY_CUSTOM_AUTH_REQUIRED = "extra_key_custom_auth_required";
    static final int ACTION_CUSTOM_URL = 50;

    private WebView mWebView;
    private View mErrorView;
    private int mAction;
    private String mUrl;

    @Override
    protected int getLayoutResId() {
        return ResourceUtils.getLayoutResId(getActivity(), "ncmop_fragment_webview");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = getArguments();
        mAction = args.getInt(EXTRA_ACTION);

        View.OnClickListener close = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        };
        view.findViewById(ResourceUtils.getIdResId(getActivity(), "ncmop_btn_close")).setOnClickListener(close);
        view.findViewById(ResourceUtils.getIdResId(getActivity(), "close")).setOnClickListener(close);
        mErrorView = view.findViewById(ResourceUtils.getIdResId(getActivity(), "ncmop_web_error_view"));
        mWebView = view.findViewById(ResourceUtils.getIdResId(getActivity(), "webview"));
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView webView, String url) {
                WebViewReceiverHandler.sendEvent(false, OnWebViewEventListener.EVENT_PAGE_FINISHED, url);
            }

            @Override
            public void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error) {
                if (request.isForMainFrame()) {
                    LogUtils.e(TAG, "Page error %s : %s", request.getUrl(), error.getDescription());
                    mErrorView.setVisibility(View.VISIBLE);
                    WebViewReceiverHandler.sendEvent(false, OnWebViewEventListener.EVENT_ERROR, request.getUrl().toString());
                }
            }
        });

        if (mAction == ACTION_CUSTOM_URL) {
            mUrl = args.getString(EXTRA_KEY_CUSTOM_URL);
            Map<String, String> headers = new HashMap<>();
            String session = NcPreference.getSession();
            if (args.getBoolean(EXTRA_KEY_CUSTOM_AUTH_REQUIRED) && !TextUtils.isEmpty(session)) {
                headers.put("Authorization", "Bearer " + session);
            }
            WebViewReceiverHandler.sendEvent(false, OnWebViewEventListener.EVENT_OPEN, mUrl);
            mWebView.loadUrl(mUrl, headers);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        WebViewReceiverHandler.sendEvent(false, OnWebViewEventListener.EVENT_CLOSE, mUrl);
        if (mAction == ACTION_CUSTOM_URL) {
            InternalCallbackHelper.get().executeCallback(InternalCallbackHelper.CallbackId.OPEN_WEB_VIEW);
        }
    }
}
