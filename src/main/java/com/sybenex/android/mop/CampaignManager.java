/*
 * Fetches a placement's campaigns from the API gate with the session and shows the first one whose
 * id is not hidden in the preferences. prefetchCampaigns stores each placement's array in
 * mPrefetched, and showCampaigns uses that array once before falling back to a fresh request. A
 * native campaign goes straight to the caller's callback. A web campaign opens a dialog; when it
 * is dismissed, by its close button or by closeCampaign, it records a hide time if the box is
 * checked, logs the view time and completes the presenter.
 */
package com.sybenex.android.mop;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.TextView;

import com.android.volley.Request;
import com.sybenex.android.mop.apigate.NcJSONObject;
import com.sybenex.android.mop.internal.WebViewReceiverHandler;
import com.sybenex.android.mop.utils.NcResultBuilder;
import com.sybenex.android.mop.utils.ResourceUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The campaigns of a placement, from the API gate: the first one not hidden shows, a web campaign
 * in the campaign dialog (its bars above or below the page, as the campaign's "bar_position"
 * says), a native one by handing its data to the caller. Checking the dialog's check-and-date bar
 * hides the campaign for its "check_days". Views and clicks go to the MAP log, the dialog's page
 * events to the campaign web view listener.
 */
class CampaignManager extends BaseManager {
    private static final String PREFERENCES = "ncmop_campaign";
    /**
     * Created lazily under the class lock by get, so every caller shares one prefetch map and one
     * dialog reference.
     */
    private static CampaignManager mInstance;

    /**
     * Maps a placement to its campaigns array; prefetchCampaigns fills it and showCampaigns
     * removes each entry, so one prefetch serves one show.
     */
    private final Map<String, JSONArray> mPrefetched = new HashMap<>();
    /**
     * The web campaign dialog showing now, or null; set just before show and cleared in its
     * dismiss listener.
     */
    private Dialog mDialog;

    static synchronized CampaignManager get() {
        if (mInstance == null) {
            mInstance = new CampaignManager();
        }
        return mInstance;
    }

    private static String route(String placement) {
        // The placement is URL-encoded so characters such as a slash or space stay within the one
        // path segment.
        return "/campaign/v1.0/placements/" + Uri.encode(placement) + "/campaigns";
    }

    /** Fetches and keeps the campaigns of the placements: {"placements":[…]}. */
    void prefetchCampaigns(final List<String> placements, final NcCallback callback, final MetaData metaData) {
        final JSONArray fetched = new JSONArray();
        final int count = placements == null ? 0 : placements.size();
        // With no placements nothing is requested, and the caller gets an empty placements array
        // at once.
        if (count == 0) {
            callback.onCompleted(NcResultBuilder.buildSuccess(new NcJSONObject().put("placements", fetched)));
            return;
        }
        // One-element arrays let the anonymous callbacks update shared state, since captured
        // locals must be effectively final; failure keeps the last error seen.
        final NcResult[] failure = new NcResult[1];
        final int[] answered = {0};
        for (final String placement : placements) {
            requestWithSession(Request.Method.GET, route(placement), null, new NcCallback() {
                @Override
                public void onCompleted(NcResult result) {
                    if (result.hasError()) {
                        failure[0] = result;
                    } else {
                        // Placements that succeeded stay stored even if another fails and the
                        // caller receives that error instead of the list.
                        mPrefetched.put(placement, result.getData().optJSONArray("campaigns"));
                        fetched.put(placement);
                    }
                    // The caller is answered once, after the last of the count requests returns;
                    // e.g. with three placements and the second failing, the third answer triggers
                    // the callback with that failure.
                    if (++answered[0] == count) {
                        callback.onCompleted(failure[0] != null ? failure[0]
                                : NcResultBuilder.buildSuccess(new NcJSONObject().put("placements", fetched)));
                    }
                }
            }, metaData);
        }
    }

    void showCampaigns(final Activity activity, String placement, final NcCallback callback, final MetaData metaData) {
        // Both presenter paths end as a success for the caller: a native campaign's data, or the
        // completion data, which is empty when no campaign qualified.
        final NcCampaign.NcCampaignCallback presenter = new NcCampaign.NcCampaignCallback() {
            @Override
            public void showNativeCampaign(NcJSONObject nativeCampaignData) {
                callback.onCompleted(NcResultBuilder.buildSuccess(nativeCampaignData));
            }

            @Override
            public void onComplete(NcJSONObject data) {
                callback.onCompleted(NcResultBuilder.buildSuccess(data));
            }
        };
        // remove rather than get, so a later show for the same placement requests fresh campaigns.
        JSONArray prefetched = mPrefetched.remove(placement);
        if (prefetched != null) {
            show(activity, prefetched, presenter);
            return;
        }
        requestWithSession(Request.Method.GET, route(placement), null, new NcCallback() {
            @Override
            public void onCompleted(NcResult result) {
                if (result.hasError()) {
                    callback.onCompleted(result);
                } else {
                    show(activity, result.getData().optJSONArray("campaigns"), presenter);
                }
            }
        }, metaData);
    }

    /**
     * Maps a campaign id to the epoch millis until which it stays hidden.
     */
    private static SharedPreferences hidden(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /** Shows the first campaign not hidden; without one the presenter completes with no data. */
    private void show(Activity activity, JSONArray campaigns, NcCampaign.NcCampaignCallback presenter) {
        for (int i = 0; campaigns != null && i < campaigns.length(); i++) {
            JSONObject campaign = campaigns.optJSONObject(i);
            String id = campaign.optString("campaign_id");
            // An id never stored reads as 0, which is never in the future, so it shows; a stored
            // time still ahead skips to the next campaign.
            if (hidden(activity).getLong(id, 0) > System.currentTimeMillis()) {
                continue;
            }
            if ("native".equals(campaign.optString("type"))) {
                presenter.showNativeCampaign(new NcJSONObject().put("campaign_id", id).put("type", "native")
                        .put("data", campaign.optJSONObject("data")));
            } else {
                showWebCampaign(activity, campaign, presenter);
            }
            return;
        }
        presenter.onComplete(new NcJSONObject());
    }

    private void showWebCampaign(final Activity activity, final JSONObject campaign, final NcCampaign.NcCampaignCallback presenter) {
        final String id = campaign.optString("campaign_id");
        final String url = campaign.optString("url");
        // Days to hide when the box is checked; one when the campaign omits check_days.
        final int checkDays = campaign.optInt("check_days", 1);
        final Dialog dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = LayoutInflater.from(activity);
        // A bar_position of "down" picks the layout with bars below the page; any other value,
        // including a missing one, picks bars above.
        View root = inflater.inflate(ResourceUtils.getLayoutResId(activity, "down".equals(campaign.optString("bar_position"))
                ? "ncmop_campaign_webview_dialog_down_bar" : "ncmop_campaign_webview_dialog_up_bar"), null);
        ViewGroup bars = root.findViewById(ResourceUtils.getIdResId(activity, "ncmop_campaign_bar_container"));
        View titleBar = inflater.inflate(ResourceUtils.getLayoutResId(activity, "ncmop_campaign_title_bar"), bars, false);
        final CheckBox checkNDate = (CheckBox) inflater.inflate(ResourceUtils.getLayoutResId(activity, "ncmop_campaign_n_date_bar"), bars, false);
        bars.addView(titleBar);
        bars.addView(checkNDate);
        ((TextView) titleBar.findViewById(ResourceUtils.getIdResId(activity, "ncmop_campaign_title"))).setText(campaign.optString("title"));
        checkNDate.setText(ResourceUtils.getString(activity, "ncmop_campaign_check_n_date", checkDays));
        titleBar.findViewById(ResourceUtils.getIdResId(activity, "ncmop_campaign_close")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        WebView webView = root.findViewById(ResourceUtils.getIdResId(activity, "ncmop_campaign_webview"));
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            /** A link away from the campaign's page is a click: logged, and opened outside. */
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                NcLogger.sendCampaignClickLog(id);
                activity.startActivity(new Intent(Intent.ACTION_VIEW, request.getUrl()));
                // Returning true keeps the web view on the campaign page while another app handles
                // the link.
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String pageUrl) {
                // Page finish, main-frame errors, open and close all reach the listener through
                // WebViewReceiverHandler, each with a url.
                WebViewReceiverHandler.sendEvent(true, OnWebViewEventListener.EVENT_PAGE_FINISHED, pageUrl);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Failures of subresources such as images are ignored; only a failing main page is
                // reported as an error.
                if (request.isForMainFrame()) {
                    WebViewReceiverHandler.sendEvent(true, OnWebViewEventListener.EVENT_ERROR, request.getUrl().toString());
                }
            }
        });

        final long shownAt = System.currentTimeMillis();
        dialog.setContentView(root);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                // Cleared first, so a closeCampaign after dismissal does nothing.
                mDialog = null;
                if (checkNDate.isChecked()) {
                    // The 24L makes the product long, so many days don't overflow int; e.g.
                    // check_days 3 hides until now plus 3 × 86,400,000 = 259,200,000 ms.
                    hidden(activity).edit().putLong(id, System.currentTimeMillis() + checkDays * 24L * 3600 * 1000).apply();
                }
                // Time shown in whole seconds, truncated; 90,500 ms is logged as 90.
                NcLogger.sendCampaignViewLog(id, (System.currentTimeMillis() - shownAt) / 1000);
                WebViewReceiverHandler.sendEvent(true, OnWebViewEventListener.EVENT_CLOSE, url);
                presenter.onComplete(new NcJSONObject().put("campaign_id", id).put("type", "web").put("checked", checkNDate.isChecked()));
            }
        });
        // Held so closeCampaign can dismiss it from outside; the dismiss listener then runs the
        // same logging and completion as the close button.
        mDialog = dialog;
        // The open event is sent before the page starts loading.
        WebViewReceiverHandler.sendEvent(true, OnWebViewEventListener.EVENT_OPEN, url);
        webView.loadUrl(url);
        dialog.show();
    }

    void closeCampaign() {
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }
}
