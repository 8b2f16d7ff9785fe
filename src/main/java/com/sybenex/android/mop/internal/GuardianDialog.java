/*
 * Builds a Dialog bound to the given activity. The constructor is private, so the static build
 * factory is the only way to get one.
 */
package com.sybenex.android.mop.internal;

import android.app.Activity;
import android.app.Dialog;

import com.sybenex.android.mop.MetaData;

/**
 * The guardian consent dialog of a login's policy step.
 */
public class GuardianDialog extends Dialog {
    private GuardianDialog(Activity activity) {
        super(activity);
    }

    public static GuardianDialog build(Activity activity, String guardianSession, String ageLimit, MetaData metaData) {
        return new GuardianDialog(activity);
    }
}
