package com.sybenex.android.mop;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sybenex.android.mop.internal.ProgressSpinnerDialog;

/**
 * Base of the SDK's screens, each shown alone in the SDK's host activity (see
 * Utils.startNcActivity). A screen without a layout (-1) works headless.
 */
public abstract class BaseNcFragment extends Fragment {
    /** Set by finish: the screen has answered, so its end is no cancel. */
    protected boolean isFinished;

    private ProgressSpinnerDialog mProgress;

    /** The layout of the screen, or -1 for none. */
    protected abstract int getLayoutResId();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int layoutResId = getLayoutResId();
        return layoutResId > 0 ? inflater.inflate(layoutResId, container, false) : null;
    }

    public void showProgress(boolean cancelable, boolean dimBehind) {
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (mProgress == null) {
            mProgress = new ProgressSpinnerDialog(activity);
        }
        mProgress.setCancelable(cancelable);
        mProgress.setDimBehind(dimBehind);
        mProgress.show();
    }

    public void dismissProgress() {
        if (mProgress != null && mProgress.isShowing()) {
            mProgress.dismiss();
        }
        mProgress = null;
    }

    /** Marks the screen as answered and closes its host activity. */
    public void finish() {
        isFinished = true;
        dismissProgress();
        Activity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }
}
