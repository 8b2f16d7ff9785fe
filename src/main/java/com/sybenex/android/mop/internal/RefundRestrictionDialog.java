/*
 * Builds an alert with the refund alert's title, the restriction message and a single confirm
 * button, all taken from string resources looked up by name. The confirm button has a null
 * listener, so pressing it only dismisses the dialog.
 */
package com.sybenex.android.mop.internal;

import android.app.AlertDialog;
import android.content.Context;

import com.sybenex.android.mop.utils.ResourceUtils;

/**
 * The notice that purchases stay restricted until the refunded payments are re-paid.
 */
public class RefundRestrictionDialog extends AlertDialog {
    private RefundRestrictionDialog(Context context) {
        super(context);
    }

    public static RefundRestrictionDialog build(Context context) {
        RefundRestrictionDialog dialog = new RefundRestrictionDialog(context);
        dialog.setTitle(ResourceUtils.getString(context, "ncmop_refund_alert_title"));
        dialog.setMessage(ResourceUtils.getString(context, "ncmop_refund_restriction_message"));
        dialog.setButton(BUTTON_POSITIVE, ResourceUtils.getString(context, "ncmop_common_confirm"), (OnClickListener) null);
        return dialog;
    }
}
