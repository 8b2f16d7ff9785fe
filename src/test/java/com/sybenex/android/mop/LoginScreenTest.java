/*
 * Opens the login screen with NcAuth.showLogin on a Robolectric activity and drives it by clicking
 * views found by resource id name, idling the main looper so posted UI work runs. Outcomes are
 * read from the callback result kept in a one-element array, from view visibility and from the
 * latest alert dialog. Logins finish off the main thread, so waits poll the looper with 10 ms
 * sleeps for up to 500 rounds, about five seconds.
 */
package com.sybenex.android.mop;

import static com.sybenex.android.mop.SdkTestSupport.activity;
import static com.sybenex.android.mop.SdkTestSupport.await;
import static com.sybenex.android.mop.SdkTestSupport.initializeWithApiGate;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;

import com.sybenex.android.mop.utils.ResourceUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;

/** NcAuth.showLogin: the login screen. */
@RunWith(RobolectricTestRunner.class)
public class LoginScreenTest {
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        initializeWithApiGate();
        activity = activity();
    }

    /**
     * The one-element array lets the lambda hand back its result; idling the looper first makes
     * sure the dialog is shown before getLatestDialog reads it.
     */
    private Dialog showLogin(NcResult[] answer, String... types) {
        NcAuth.showLogin(activity, Arrays.asList(types), true, result -> answer[0] = result);
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * The id is resolved by name in the dialog's own context rather than through a generated R
     * constant.
     */
    private static View view(Dialog dialog, String idName) {
        return dialog.findViewById(ResourceUtils.getIdResId(dialog.getContext(), idName));
    }

    /** The guest button, its confirmation, and the login's answer. */
    private static void loginAsGuest(Dialog screen, NcResult[] answer) throws InterruptedException {
        view(screen, "guest_login").performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // If the callback never answers within 500 rounds, answer[0] stays null and the next line
        // fails with a NullPointerException rather than an assertion.
        for (int i = 0; i < 500 && answer[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertFalse(answer[0].hasError());
    }

    @Test
    public void guestLogsInFromTheScreenWhichThenCloses() throws Exception {
        NcResult[] answer = new NcResult[1];
        Dialog screen = showLogin(answer, "guest", "plaync");
        // Only the listed login types get visible buttons; google was not requested, so its button
        // is GONE.
        assertEquals(View.VISIBLE, view(screen, "guest_login").getVisibility());
        assertEquals(View.VISIBLE, view(screen, "plaync_login").getVisibility());
        assertEquals(View.GONE, view(screen, "google_login").getVisibility());

        loginAsGuest(screen, answer);
        assertTrue(answer[0].getData().has("game_account_id"));
        assertFalse(screen.isShowing());
        assertNotNull(NcAuth.getCurrentSession());
    }

    @Test
    public void closingTheScreenCancels() {
        NcResult[] answer = new NcResult[1];
        Dialog screen = showLogin(answer, "guest");
        // Closing answers the callback with USER_CANCELED and dismisses the screen.
        view(screen, "btn_close").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(NcError.Error.USER_CANCELED.getErrorCode(), answer[0].getError().optInt("error"));
        assertFalse(screen.isShowing());
    }

    @Test
    public void aFailedLoginShowsItsFailureView() throws Exception {
        // A stored guest token of "refused" makes the guest login fail; the loop waits until a new
        // alert replaces the confirmation.
        NcPreference.putGuestToken("refused");
        NcResult[] answer = new NcResult[1];
        Dialog screen = showLogin(answer, "guest");
        view(screen, "guest_login").performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 500 && ShadowAlertDialog.getLatestAlertDialog() == confirm; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        AlertDialog failure = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The account was not found.", shadowOf(failure).getMessage().toString());
        // A failed login leaves the callback unanswered and the screen open, and clears the
        // running status so another login can start; the test closes the screen itself at the end.
        assertNull(answer[0]);
        assertTrue(screen.isShowing());
        assertFalse(NcLoginDialogFragment.ShowLoginStatus.getInstance().isRunning());
        view(screen, "btn_close").performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aRefusedPlayncLoginShowsItsFailureViewAndTheScreenStaysUsable() throws Exception {
        NcResult[] answer = new NcResult[1];
        // Counting calls proves the callback fires once in all, for the later guest login and not
        // for the refused web login.
        int[] answers = new int[1];
        NcAuth.showLogin(activity, Arrays.asList("plaync", "guest"), true, result -> {
            answer[0] = result;
            answers[0]++;
        });
        shadowOf(Looper.getMainLooper()).idle();
        Dialog screen = ShadowDialog.getLatestDialog();
        view(screen, "plaync_login").performClick();
        // The plaync button opens a web activity; the submitted id is one the server refuses.
        Activity web = SdkTestSupport.launchStarted().get();
        SdkTestSupport.navigate(web, SdkTestSupport.submitPage(web, "id", "mallory"));
        for (int i = 0; i < 500 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(answer[0]);
        assertTrue(screen.isShowing());
        assertFalse(NcLoginDialogFragment.ShowLoginStatus.getInstance().isRunning());

        loginAsGuest(screen, answer);
        assertFalse(screen.isShowing());
        assertEquals(1, answers[0]);
    }

    @Test
    public void badLoginTypesAnswerAtOnce() throws Exception {
        // Bad types answer at once with no screen: an empty list and an unknown type give
        // INVALID_PARAMETER, and google without an initialized Google module gives NOT_INITIALIZED
        // even with guest also listed.
        assertEquals(NcError.Error.INVALID_PARAMETER.getErrorCode(),
                await(cb -> NcAuth.showLogin(activity, Collections.emptyList(), true, cb)).getError().getInt("error"));
        assertEquals(NcError.Error.INVALID_PARAMETER.getErrorCode(),
                await(cb -> NcAuth.showLogin(activity, Collections.singletonList("myspace"), true, cb)).getError().getInt("error"));
        NcResult google = await(cb -> NcAuth.showLogin(activity, Arrays.asList("guest", "google"), true, cb));
        assertEquals(NcError.Error.NOT_INITIALIZED.getErrorCode(), google.getError().getInt("error"));
        assertEquals("NcGoogleSdk is not initialized", google.getError().getString("message"));
    }
}
