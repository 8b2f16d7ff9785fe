/*
 * Drives NcMobileSdk under Robolectric. The web view test calls openWebView first and then
 * launches the NcActivity through SdkTestSupport, so it can read the URL the WebView loaded and
 * check that the callback is still unanswered while the screen is open. The agreement tests take
 * the latest dialog that showAgreement showed and click its views, which the view helper finds by
 * id name. Each callback stores its NcResult in a one-element array. Listener events are collected
 * as "event url" strings, so their order can be compared as one list.
 */
package com.sybenex.android.mop;

import static com.sybenex.android.mop.SdkTestSupport.APP_ID;
import static com.sybenex.android.mop.SdkTestSupport.initialize;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.sybenex.android.mop.utils.ResourceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** NcMobileSdk's web screen and agreement dialog. */
@RunWith(RobolectricTestRunner.class)
public class WebViewAndAgreementTest {
    @Test
    public void openWebViewLoadsTheUrlAndAnswersWhenClosed() throws Exception {
        initialize(APP_ID, "1.0.0");
        List<String> events = new ArrayList<>();
        NcMobileSdk.setOnWebViewEventListener((event, url) -> events.add(event + " " + url));
        // One-element array so the lambda can store the answer; it stays null until the SDK
        // answers.
        NcResult[] answer = new NcResult[1];

        NcMobileSdk.openWebView(SdkTestSupport.activity(), "http://127.0.0.1:9/notice", false, result -> answer[0] = result);
        // The activity is built only after openWebView has been called, and the next lines check
        // that it loads that call's URL.
        ActivityController<NcActivity> controller = SdkTestSupport.launchStarted();
        Activity screen = controller.get();
        WebView webView = screen.findViewById(ResourceUtils.getIdResId(screen, "webview"));
        assertEquals("http://127.0.0.1:9/notice", shadowOf(webView).getLastLoadedUrl());
        // No answer yet: the screen is still open.
        assertNull(answer[0]);

        screen.findViewById(ResourceUtils.getIdResId(screen, "ncmop_btn_close")).performClick();
        assertTrue(screen.isFinishing());
        // The answer is read only after the activity has been paused, stopped and destroyed.
        controller.pause().stop().destroy();
        assertFalse(answer[0].hasError());
        // Open and close both carry the URL, in that order.
        assertEquals("[open http://127.0.0.1:9/notice, close http://127.0.0.1:9/notice]", events.toString());
    }

    @Test
    public void agreementStartsOnceTheTermsAreChecked() throws Exception {
        Activity activity = SdkTestSupport.activity();
        NcResult[] answer = new NcResult[1];
        // Count 2 with a link only for agreement_0, yet the result below still reports three keys,
        // agreement_0 to agreement_2, as count 3 does in the next test.
        NcMobileSdk.showAgreement(activity, 2, Collections.singletonMap("agreement_0", "http://127.0.0.1:9/terms"), result -> answer[0] = result);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Terms of use", this.<TextView>view(dialog, "txt_title").getText().toString());
        View start = view(dialog, "btn_start");
        // Start is disabled here and is checked enabled only after chk_agreement_0 is ticked
        // below.
        assertFalse(start.isEnabled());

        view(dialog, "txt_agreement_0").performClick();
        // Tapping the term's text starts an activity when the map has a URL for it; with a null
        // map, as in the next test, nothing starts.
        assertNotNull(shadowOf(activity).getNextStartedActivity());
        view(dialog, "chk_agreement_2").performClick();
        // Only the toast's prefix is compared.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("You agreed to receive night notifications on "));
        view(dialog, "chk_agreement_0").performClick();
        assertTrue(start.isEnabled());
        start.performClick();

        // agreement_1 was never clicked and reports false; agreement_2 reports true from its
        // click.
        assertEquals("{\"agreement_0\":true,\"agreement_1\":false,\"agreement_2\":true}", answer[0].getData().toString());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void agreementToAllChecksEveryItemAndClosingCancels() throws Exception {
        Activity activity = SdkTestSupport.activity();
        NcResult[] answer = new NcResult[1];
        NcMobileSdk.showAgreement(activity, 3, null, result -> answer[0] = result);
        Dialog dialog = ShadowDialog.getLatestDialog();
        view(dialog, "txt_agreement_0").performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The agree-all button ticks every box and answers at once, with no btn_start click.
        view(dialog, "btn_agreement_and_start").performClick();
        assertTrue(this.<CheckBox>view(dialog, "chk_agreement_1").isChecked());
        assertEquals("{\"agreement_0\":true,\"agreement_1\":true,\"agreement_2\":true}", answer[0].getData().toString());

        NcMobileSdk.showAgreement(activity, 1, null, result -> answer[0] = result);
        view(ShadowDialog.getLatestDialog(), "btn_agreement_close").performClick();
        // Idles the main looper so pending main-thread work runs before the cancel answer is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(NcError.Error.USER_CANCELED.getErrorCode(), answer[0].getError().getInt("error"));

        NcMobileSdk.showAgreement(activity, 4, null, result -> answer[0] = result);
        // Count 4 answers INVALID_PARAMETER at once, with no dialog click, while counts 1 to 3
        // above each open a dialog.
        assertEquals(NcError.Error.INVALID_PARAMETER.getErrorCode(), answer[0].getError().getInt("error"));
    }

    /**
     * Looks a view up by its id name at run time against the dialog's context; the cast is
     * unchecked, so a wrong T fails with ClassCastException where the result is used.
     */
    @SuppressWarnings("unchecked")
    private <T extends View> T view(Dialog dialog, String idName) {
        return (T) dialog.findViewById(ResourceUtils.getIdResId(dialog.getContext(), idName));
    }
}
