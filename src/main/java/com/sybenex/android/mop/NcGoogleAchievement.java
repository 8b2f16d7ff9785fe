/*
 * Each call puts its API name on the metadata, wraps the callback for the API log and checks that
 * the activity is not null. If the check fails it returns; otherwise GoogleAuthManager shows the
 * screen and answers through the wrapped callback. A null metaData is replaced by a new instance.
 */
package com.sybenex.android.mop;

import android.app.Activity;

import com.sybenex.android.mop.internal.validate.NotNullValidator;
import com.sybenex.android.mop.internal.validate.Validate;

/**
 * Google Play Games achievements.
 */
public class NcGoogleAchievement {
    private static final String TAG = "NcGoogleAchievement";

    public static void showAchievements(Activity activity, NcCallback callback) {
        showAchievements(activity, callback, null);
    }

    /** Shows the achievements screen; the callback answers when it closes. */
    public static void showAchievements(Activity activity, NcCallback callback, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "showAchievements", NcDomain.NcGoogleAchievement_ShowAchievements);
        NcCallback wrapped = ApiLogHelper.wrap(callback, metaData);
        Validate validate = new Validate(wrapped, metaData, false);
        validate.addValidator(new NotNullValidator("activity", activity));
        if (!validate.isValid()) {
            return;
        }
        GoogleAuthManager.get().showAchievements(activity, wrapped, metaData);
    }
}
