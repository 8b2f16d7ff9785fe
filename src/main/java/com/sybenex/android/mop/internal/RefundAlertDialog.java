package com.sybenex.android.mop.internal;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.sybenex.android.mop.utils.ResourceUtils;

/**
 * The notice of refunded payments awaiting re-payment. Its display type picks the message (1 the
 * notice before a purchase, 2 the notice at the game's start). The result is the button pressed:
 * RESULT_REPAY, or RESULT_LATER for the other button and for closing it.
 */
public class RefundAlertDialog extends AlertDialog {
    public static final int RESULT_LATER = 0;
    public static final int RESULT_REPAY = 1;

    private int mResult = RESULT_LATER;

    private RefundAlertDialog(Context context) {
        super(context);
    }

    public static RefundAlertDialog build(Context context, int displayType) {
        final RefundAlertDialog dialog = new RefundAlertDialog(context);
        dialog.setTitle(ResourceUtils.getString(context, "ncmop_refund_alert_title"));
        dialog.setMessage(ResourceUtils.getString(context, displayType == 2 ? "ncmop_refund_alert_message_2" : "ncmop_refund_alert_message_1"));
        dialog.setButton(BUTTON_POSITIVE, ResourceUtils.getString(context, "ncmop_refund_alert_btn_repay"), new OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                dialog.mResult = RESULT_REPAY;
            }
        });
        dialog.setButton(BUTTON_NEGATIVE, ResourceUtils.getString(context, "ncmop_refund_alert_btn_later"), (OnClickListener) null);
        return dialog;
    }

    public int getResult() {
        return mResult;
    }
}
