package com.sybenex.android.mop;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.sybenex.android.mop.internal.ProgressSpinnerDialog;

/**
 * Base of the SDK's dialogs: the context and a progress spinner exist from the constructor on,
 * and setupUi builds the views when the dialog is first shown.
 */
public class BaseNcDialog extends Dialog {
    protected Context mContext;
    protected ProgressSpinnerDialog mProgressSpinner;

    protected BaseNcDialog(Context context, int themeResId) {
        super(context, themeResId);
        mContext = context;
        mProgressSpinner = new ProgressSpinnerDialog(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupUi();
    }

    protected void setupUi() {
    }
}
