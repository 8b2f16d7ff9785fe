/*
 * Exercises NcCampaign under Robolectric after initializing with the API gateway and logging in. A
 * placement can open a web dialog, answer native data, or answer an empty object. show() starts a
 * request and pumps the main looper until either the callback answers or a dialog is showing, so a
 * test can inspect the dialog and then close it. The tests cover the period checkbox that hides a
 * campaign, prefetching that lets a placement answer with no API URL, and the order of web-view
 * listener events.
 */
package com.sybenex.android.mop;

import static com.sybenex.android.mop.SdkTestSupport.activity;
import static com.sybenex.android.mop.SdkTestSupport.await;
import static com.sybenex.android.mop.SdkTestSupport.initializeWithApiGate;
import static com.sybenex.android.mop.SdkTestSupport.login;
import static com.sybenex.android.mop.SdkTestSupport.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.sybenex.android.mop.utils.ResourceUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** NcCampaign against the stand-in server's campaigns. */
@RunWith(RobolectricTestRunner.class)
public class CampaignTest {
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        initializeWithApiGate();
        login("alice");
        activity = activity();
    }

    /** Shows a placement's campaign and answers its dialog, which is open, or null. */
    private Dialog show(String placement, NcResult[] answer) throws InterruptedException {
        // Clearing the slot lets the loop tell a fresh answer from one left in the same array by
        // an earlier call.
        answer[0] = null;
        NcCampaign.showWebTypeCampaignOrGetNativeTypeCampaignData(activity, placement, result -> answer[0] = result);
        // Runs up to 1000 rounds with a 10 ms sleep each, about ten seconds. A web campaign
        // returns its dialog before answering. A native or empty placement answers without a
        // dialog, and the method then ends with null.
        for (int i = 0; i < 1000 && answer[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // getLatestDialog can still hold a dialog closed earlier, so only a dialog that is
            // showing counts.
            if (dialog != null && dialog.isShowing()) {
                return dialog;
            }
            Thread.sleep(10);
        }
        return null;
    }

    private static View view(Dialog dialog, String idName) {
        // Ids are looked up by name in the app's resources, and an unknown name gives id 0.
        return dialog.findViewById(ResourceUtils.getIdResId(dialog.getContext(), idName));
    }

    private static void close(Dialog dialog) {
        view(dialog, "ncmop_campaign_close").performClick();
        // The idle lets the close handler run and deliver the answer before the caller reads
        // answer[0].
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aWebCampaignShowsUntilItIsCheckedForItsPeriod() throws Exception {
        NcResult[] answer = new NcResult[1];
        Dialog dialog = show("lobby", answer);
        assertEquals("Winter gems", ((TextView) view(dialog, "ncmop_campaign_title")).getText().toString());
        assertEquals("Do not show again for 1 days", ((CheckBox) view(dialog, "ncmop_campaign_check_n_date")).getText().toString());
        WebView webView = (WebView) view(dialog, "ncmop_campaign_webview");
        assertEquals(server().getUrl() + "/campaign/pages/winter-gems", shadowOf(webView).getLastLoadedUrl());
        close(dialog);
        // Closing without ticking the box answers the campaign id, its type, and checked false.
        assertEquals("{\"campaign_id\":\"winter-gems\",\"type\":\"web\",\"checked\":false}", answer[0].getData().toString());

        // Ticking the box before closing hides winter-gems for its period. The next show of lobby
        // therefore opens Garage sale instead.
        dialog = show("lobby", answer);
        ((CheckBox) view(dialog, "ncmop_campaign_check_n_date")).setChecked(true);
        close(dialog);
        dialog = show("lobby", answer);
        assertEquals("Garage sale", ((TextView) view(dialog, "ncmop_campaign_title")).getText().toString());
        close(dialog);
    }

    @Test
    public void nativeAndEmptyPlacements() throws Exception {
        NcResult[] answer = new NcResult[1];
        // shop is native: no dialog opens, and show returns null once the answer has arrived.
        assertNull(show("shop", answer));
        assertEquals("native", answer[0].getData().getString("type"));
        assertEquals("starter_pack", answer[0].getData().getJSONObject("data").getString("goods_key"));
        // An empty placement answers success with an empty object rather than an error.
        assertNull(show("empty", answer));
        assertEquals("{}", answer[0].getData().toString());
    }

    @Test
    public void prefetchedCampaignsShowWithoutARequest() throws Exception {
        NcResult prefetched = await(cb -> NcCampaign.prefetchCampaigns(Arrays.asList("lobby", "shop"), cb));
        assertEquals(2, prefetched.getData().getJSONArray("placements").length());
        // With the API URL cleared, the answer for shop has to come from the two placements
        // prefetched above.
        NcEnvironment.get().setApiUrl(null);
        NcResult[] answer = new NcResult[1];
        assertNull(show("shop", answer));
        assertEquals("starter-offer", answer[0].getData().getString("campaign_id"));
    }

    @Test
    public void closeCampaignClicksAndTheWebViewListener() throws Exception {
        List<String> events = new ArrayList<>();
        NcCampaign.setOnWebViewEventListener((event, url) -> events.add(event));
        NcResult[] answer = new NcResult[1];
        Dialog dialog = show("lobby", answer);

        WebView webView = (WebView) view(dialog, "ncmop_campaign_webview");
        // A dynamic proxy implements WebResourceRequest. getUrl gives an outside URL,
        // isForMainFrame gives true, and every other method gives null.
        WebResourceRequest click = (WebResourceRequest) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse("https://example.com/event") : method.getName().equals("isForMainFrame") ? true : null);
        // The client takes over the outside link, returning true, and opens it through the
        // activity as a started intent, which is checked next.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, click));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://example.com/event", opened.getDataString());
        // A null error object is enough to raise the listener's error event.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, click, null);

        // Closing from code delivers the answer for the shown campaign after the idle. By then the
        // listener has seen open, error and close in that order.
        NcCampaign.closeCampaign();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("winter-gems", answer[0].getData().getString("campaign_id"));
        assertEquals("[open, error, close]", events.toString());
    }

    @Test
    public void validation() throws Exception {
        // A null activity and an empty placement are each rejected with INVALID_PARAMETER through
        // the callback.
        assertEquals(NcError.Error.INVALID_PARAMETER.getErrorCode(),
                await(cb -> NcCampaign.showWebTypeCampaignOrGetNativeTypeCampaignData(null, "lobby", cb)).getError().getInt("error"));
        assertEquals(NcError.Error.INVALID_PARAMETER.getErrorCode(),
                await(cb -> NcCampaign.showWebTypeCampaignOrGetNativeTypeCampaignData(activity, "", cb)).getError().getInt("error"));
    }
}
