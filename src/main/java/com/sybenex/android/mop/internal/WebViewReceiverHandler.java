package com.sybenex.android.mop.internal;

import com.sybenex.android.mop.OnWebViewEventListener;

/**
 * Hands the events of the SDK's web views to the app's listeners: one for the general web view
 * and one for the campaign web view.
 */
public class WebViewReceiverHandler {
    private static OnWebViewEventListener mWebViewEventListener;
    private static OnWebViewEventListener mCampaignWebViewEventListener;

    public static void setWebViewEventListener(OnWebViewEventListener listener) {
        mWebViewEventListener = listener;
    }

    public static void setCampaignWebViewEventListener(OnWebViewEventListener listener) {
        mCampaignWebViewEventListener = listener;
    }

    public static void sendEvent(boolean isCampaign, String event, String url) {
        OnWebViewEventListener listener = isCampaign ? mCampaignWebViewEventListener : mWebViewEventListener;
        if (listener != null) {
            listener.onEvent(event, url);
        }
    }
}
