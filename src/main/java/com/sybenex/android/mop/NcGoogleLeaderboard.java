/*
 * Each call puts its API name on the metadata, wraps the callback for the API log and validates
 * its arguments. If validation fails it returns; otherwise it passes the activity, and any id, to
 * GoogleAuthManager with the wrapped callback. A null metaData becomes a new instance.
 */
package com.sybenex.android.mop;

import android.app.Activity;

import com.sybenex.android.mop.internal.validate.NotEmptyValidator;
import com.sybenex.android.mop.internal.validate.NotNullValidator;
import com.sybenex.android.mop.internal.validate.Validate;

/**
 * Google Play Games leaderboards.
 */
public class NcGoogleLeaderboard {
    private static final String TAG = "NcGoogleLeaderboard";

    public static void showLeaderboard(Activity activity, String leaderboardId, NcCallback callback) {
        showLeaderboard(activity, leaderboardId, callback, null);
    }

    /** Shows one leaderboard; the callback answers when it closes. */
    public static void showLeaderboard(Activity activity, String leaderboardId, NcCallback callback, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "showLeaderboard", NcDomain.NcGoogleLeaderboard_ShowLeaderboard);
        NcCallback wrapped = ApiLogHelper.wrap(callback, metaData);
        Validate validate = new Validate(wrapped, metaData, false);
        // The id is recorded for the log before validation, so the log shows it even when
        // validation fails.
        validate.setLog("leaderboardId=%s", leaderboardId);
        validate.addValidator(new NotNullValidator("activity", activity));
        // Beyond a null activity, a null or empty id also stops the call.
        validate.addValidator(new NotEmptyValidator("leaderboardId", leaderboardId));
        if (!validate.isValid()) {
            return;
        }
        GoogleAuthManager.get().showLeaderboard(activity, leaderboardId, wrapped, metaData);
    }

    public static void showLeaderboards(Activity activity, NcCallback callback) {
        showLeaderboards(activity, callback, null);
    }

    /** Shows all leaderboards; the callback answers when they close. */
    public static void showLeaderboards(Activity activity, NcCallback callback, MetaData metaData) {
        // Only the activity is checked, since no single board is named.
        metaData = MetaData.get(metaData).setApiInfo(TAG, "showLeaderboards", NcDomain.NcGoogleLeaderboard_ShowLeaderboards);
        NcCallback wrapped = ApiLogHelper.wrap(callback, metaData);
        Validate validate = new Validate(wrapped, metaData, false);
        validate.addValidator(new NotNullValidator("activity", activity));
        if (!validate.isValid()) {
            return;
        }
        GoogleAuthManager.get().showLeaderboards(activity, wrapped, metaData);
    }
}
