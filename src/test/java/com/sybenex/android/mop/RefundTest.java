/*
 * Drives the abnormal-refund screens opened from Unity: the RefundDialog list of refunded payments
 * with its re-pay buttons, the footer contact link, the no-data and unfinished-purchase alerts,
 * and two notices. Tests log in as players whose refunded payments the test server knows, or as a
 * random player who has none: alice has two rows, and bob shows ten on the first page and has more
 * after it. A Unity call returns a callback id, and awaitMessage polls for the message under that
 * id. While polling, idleUntil keeps the main looper running and launches any activity the SDK
 * starts, which re-paying and the contact page need. Dialogs are found through Robolectric's lists
 * of shown dialogs.
 */
package com.sybenex.android.mop;

import static com.sybenex.android.mop.SdkTestSupport.await;
import static com.sybenex.android.mop.SdkTestSupport.initializeWithApiGate;
import static com.sybenex.android.mop.SdkTestSupport.launchStarted;
import static com.sybenex.android.mop.SdkTestSupport.loadedUrl;
import static com.sybenex.android.mop.SdkTestSupport.login;
import static com.sybenex.android.mop.SdkTestSupport.server;
import static com.sybenex.android.mop.SdkTestSupport.unityCall;
import static com.sybenex.android.mop.SdkTestSupport.unityMessage;
import static com.sybenex.android.mop.SdkTestSupport.unityActivity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.util.PaidPlayStore;
import com.sybenex.android.mop.internal.ProgressSpinnerDialog;
import com.sybenex.android.mop.internal.RefundDialog;
import com.sybenex.android.mop.unity.NcPaymentV2Unity;
import com.sybenex.android.mop.utils.ResourceUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.UUID;

/** The refund screens of NcPaymentV2, through its Unity bridge. */
@RunWith(RobolectricTestRunner.class)
public class RefundTest {
    private static final String NO_PARAMS = "{\"Params\":{}}";

    @Before
    public void setUp() throws Exception {
        initializeWithApiGate();
        unityActivity();
    }

    @After
    public void tearDown() {
        PaidPlayStore.uninstall();
    }

    /** Shows the refund screen from Unity; its message comes under the callback id answered. */
    private static String showRefunds() {
        // The callback id comes back at once, and the dialog appears later, once its list has
        // loaded.
        return unityCall(NcPaymentV2Unity::showAbnormalRefund, NO_PARAMS);
    }

    private static RefundDialog refundDialog() throws InterruptedException {
        // Polls up to 1000 rounds of about 10 ms for a showing RefundDialog whose list has at
        // least one row, so callers get it only after the first page has arrived.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog instanceof RefundDialog && dialog.isShowing() && rows((RefundDialog) dialog) > 0) {
                    return (RefundDialog) dialog;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no refund list");
    }

    private static ListView list(RefundDialog dialog) {
        return dialog.findViewById(ResourceUtils.getIdResId(dialog.getContext(), "refund_list_view"));
    }

    private static int rows(RefundDialog dialog) {
        ListView list = list(dialog);
        // The list has header views, so its adapter is a HeaderViewListAdapter and only the
        // wrapped adapter's rows are counted; a missing list or adapter counts as no rows.
        return list == null || list.getAdapter() == null ? 0 : ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
    }

    /** The re-pay button of a row as the list shows it. */
    private static View repayButton(RefundDialog dialog, int row) {
        ListView list = list(dialog);
        // The position is row + 1 because one header comes before the rows, and a fresh view is
        // built, so its button state follows the row's current data.
        View view = list.getAdapter().getView(row + 1, null, list);
        return view.findViewById(ResourceUtils.getIdResId(dialog.getContext(), "btn_refund_repay"));
    }

    private static JSONObject awaitMessage(String callbackId) throws Exception {
        // The first message found is kept in the array so it is not read again, and checked
        // exceptions are rethrown unchecked because BooleanSupplier cannot throw them.
        JSONObject[] message = new JSONObject[1];
        idleUntil(() -> {
            try {
                return message[0] != null || (message[0] = unityMessage(callbackId)) != null;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        return message[0];
    }

    private static void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Each of up to 1000 rounds idles the main looper, launches any activity the SDK started
        // so its flow can go on, and sleeps 10 ms.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null) {
                launchStarted();
            }
            Thread.sleep(10);
        }
        // Fails the test if the condition is still false when the rounds run out.
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void everyRefundedPaymentPaidAgainCompletesTheScreen() throws Exception {
        login("alice");
        PaidPlayStore.install(null);
        String message = showRefunds();
        RefundDialog dialog = refundDialog();
        assertEquals(2, rows(dialog));

        for (int row = 0; row < 2; row++) {
            final int index = row;
            // Each click re-pays one row, and that row's button disables once its payment is paid.
            repayButton(dialog, index).performClick();
            idleUntil(() -> !repayButton(dialog, index).isEnabled());
        }
        // With every row paid the dialog reports RESULT_ALL_COMPLETED; the bottom button then
        // shows a completion alert whose confirm button answers Unity with status 0.
        assertEquals(RefundDialog.RESULT_ALL_COMPLETED, dialog.getStatus());
        dialog.findViewById(ResourceUtils.getIdResId(dialog.getContext(), "btn_refund_all")).performClick();
        AlertDialog completed = ShadowAlertDialog.getLatestAlertDialog();
        completed.findViewById(com.sybenex.android.mop.billing.google.R.id.btn_refund_rebilling_completed_confirm).performClick();
        JSONObject answer = awaitMessage(message);
        assertEquals(0, answer.getJSONObject("data").getInt("status"));
        // Afterwards no abnormal refunds remain.
        assertEquals(0, await(cb -> NcPaymentV2.getAbnormalRefundPolicyInfo(cb, null)).getData().getInt("count"));
    }

    @Test
    public void theFooterLinkOpensTheContactPageAndClosingCancels() throws Exception {
        login("bob");
        String message = showRefunds();
        RefundDialog dialog = refundDialog();
        assertEquals(10, rows(dialog));

        TextView footer = dialog.findViewById(ResourceUtils.getIdResId(dialog.getContext(), "txt_refund_footer_1"));
        Spanned text = (Spanned) footer.getText();
        assertEquals("Questions about a refund? Contact us", text.toString());
        // The footer's clickable span opens the test server's contact page in a launched screen.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(footer);
        assertEquals(server().getUrl() + "/refund-contact", loadedUrl(launchStarted().get()));

        // Closing the dialog answers USER_CANCELED.
        dialog.findViewById(ResourceUtils.getIdResId(dialog.getContext(), "btn_refund_close")).performClick();
        JSONObject answer = awaitMessage(message);
        assertEquals(NcError.Error.USER_CANCELED.getErrorCode(), answer.getJSONObject("error").getInt("error"));
    }

    /** Bob's refunded payments; the one at the index given gets a re-payment that the store owns unfinished. */
    private static JSONArray ownRePayment(int index) throws Exception {
        login("bob");
        MetaData metaData = MetaData.get().setApiInfo("test", "createOrder", NcDomain.NcPayment_CreateAbnormalRefundOrder);
        // Reads bob's refunded payments through the same API the screen uses.
        JSONArray refunded = await(cb -> GooglePaymentManager.get().getAbnormalRefunds(cb, metaData)).getData().getJSONArray("rebillings");
        // A negative index counts from the end, so -1 picks the last payment.
        String parent = refunded.getJSONObject(index < 0 ? refunded.length() + index : index).getString("payment_id");
        PaidPlayStore.install(null);
        // The re-payment order names the chosen refunded payment as its parent.
        String paymentId = await(cb -> GooglePaymentManager.get().createOrder("gems_100", 1, parent, null, cb, metaData))
                .getData().getJSONObject("order_datum").getString("payment_id");
        // The payload carries both the order (pid) and its parent (ppid), so the store owns an
        // unfinished re-payment linked to that refunded payment.
        PaidPlayStore.own("gems_100", "{\"pid\":\"" + paymentId + "\",\"ppid\":\"" + parent + "\"}");
        return refunded;
    }

    @Test
    public void aRestoredRePaymentOfALaterPageIsMarkedPaid() throws Exception {
        JSONArray refunded = ownRePayment(-1);
        showRefunds();
        RefundDialog dialog = refundDialog();
        // A re-pay click first restores the store's unfinished re-payment, which here belongs to
        // the last refunded payment.
        repayButton(dialog, 0).performClick();
        idleUntil(() -> PaidPlayStore.ownedCount() == 0);
        // That payment no longer counts as refunded, so the count is one lower than before.
        assertEquals(refunded.length() - 1, await(cb -> NcPaymentV2.getAbnormalRefundPolicyInfo(cb, null)).getData().getInt("count"));
        // Row 0 stays payable because the restore paid a payment other than the clicked one.
        assertTrue(repayButton(dialog, 0).isEnabled());
        dialog.dismiss();
    }

    @Test
    public void aRestoredRePaymentOfTheFirstPageKeepsTheNextPageWholeAndAFailedRestoreShowsItsError() throws Exception {
        JSONArray refunded = ownRePayment(0);
        showRefunds();
        RefundDialog dialog = refundDialog();
        repayButton(dialog, 0).performClick();
        // Here the restored re-payment belongs to row 0, so that row's button disables.
        idleUntil(() -> !repayButton(dialog, 0).isEnabled());
        // Scrolling to the end (first visible 10, 2 visible, 12 in all) asks for the next page,
        // after which the rows are expected to match all of the refunded payments.
        dialog.onScroll(list(dialog), 10, 2, 12);
        assertEquals(refunded.length(), rows(dialog));

        // After logout a re-pay fails: the error alert shows NOT_LOGGED_IN's code, and no progress
        // spinner is left showing.
        await(NcAuth::logout);
        repayButton(dialog, 1).performClick();
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains(String.valueOf(NcError.Error.NOT_LOGGED_IN.getErrorCode())));
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            assertFalse(shown instanceof ProgressSpinnerDialog && shown.isShowing());
        }
        dialog.dismiss();
    }

    @Test
    public void withoutRefundedPaymentsTheScreenAnswersNoData() throws Exception {
        login("player-" + UUID.randomUUID());
        // A new player has no refunded payments, so an alert shows instead of the list.
        String message = showRefunds();
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog noData = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("There are no refunded purchases to pay again.", shadowOf(noData).getMessage().toString());
        noData.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        JSONObject answer = awaitMessage(message);
        // Confirming that alert answers NO_DATA.
        assertEquals(NcError.Error.NO_DATA.getErrorCode(), answer.getJSONObject("error").getInt("error"));
    }

    @Test
    public void anUnfinishedOrdinaryPurchaseEndsTheScreen() throws Exception {
        login("alice");
        PaidPlayStore.install(null);
        // An ordinary order with no parent, which the store then owns unfinished.
        MetaData metaData = MetaData.get().setApiInfo("test", "createOrder", NcDomain.NcPayment_CreateOrder);
        String paymentId = await(cb -> GooglePaymentManager.get().createOrder("gems_100", 1, null, null, cb, metaData))
                .getData().getJSONObject("order_datum").getString("payment_id");
        PaidPlayStore.own("gems_100", "{\"pid\":\"" + paymentId + "\"}");
        String message = showRefunds();
        // The refund screen does not open and an alert shows instead; confirming it answers
        // EXIST_UNFINISHED_ORDER_DATA.
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(NcError.Error.EXIST_UNFINISHED_ORDER_DATA.getErrorCode(), awaitMessage(message).getJSONObject("error").getInt("error"));
    }

    @Test
    public void theNotices() throws Exception {
        login("alice");
        String message = unityCall(NcPaymentV2Unity::showAbnormalRefundAlert, NO_PARAMS);
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        JSONObject answer = awaitMessage(message);
        // The confirmed refund alert answers status 1.
        assertEquals(1, answer.getJSONObject("data").getInt("status"));

        message = unityCall(NcPaymentV2Unity::showAbnormalRefundRestriction, NO_PARAMS);
        // No null check is needed here because an alert has already been shown; the restriction
        // notice answers result true.
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(awaitMessage(message).getBoolean("result"));
    }
}
