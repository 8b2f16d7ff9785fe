/*
 * Maps login error codes to string resource names and shows the chosen message in a notice alert
 * with a confirm button. Each show first ends the shared login status on the calling thread. It
 * then builds the alert inside runOnUiThread, which runs it at once when already on the UI thread
 * and posts it there otherwise. Codes with no entry fall back to the general login error message.
 */
package com.sybenex.android.mop.utils;

import android.app.Activity;
import android.app.AlertDialog;

import com.sybenex.android.mop.NcError;
import com.sybenex.android.mop.NcLoginDialogFragment;

import java.util.HashMap;
import java.util.Map;

/**
 * The failure views of the login screen. Showing one ends the login in progress.
 */
public class DialogUtils {
    /**
     * Keys are the server's login error codes; values are string resource names, resolved to text
     * only when an alert is shown.
     */
    private static final Map<Integer, String> LOGIN_FAIL_MESSAGES = new HashMap<>();

    static {
        LOGIN_FAIL_MESSAGES.put(NcError.NP.ACCOUNT_NOT_FOUND, "ncmop_account_not_found");
        LOGIN_FAIL_MESSAGES.put(NcError.NP.KEY_NOT_FOUND, "ncmop_key_not_found");
        LOGIN_FAIL_MESSAGES.put(NcError.NP.NEED_EMAIL_VALIDATED, "ncmop_need_email_validated");
        LOGIN_FAIL_MESSAGES.put(NcError.NP.HOME_DC_LOGIN_REQUIRED, "ncmop_home_dc_login_required");
        LOGIN_FAIL_MESSAGES.put(NcError.NP.ACCS_PERMISSION_DENIED, "ncmop_accs_permission_denied");
        LOGIN_FAIL_MESSAGES.put(NcError.NP.DOUBLE_LOGIN, "ncmop_double_login");
        LOGIN_FAIL_MESSAGES.put(NcError.NP.LIMITED_AGE, "ncmop_limited_age");
        LOGIN_FAIL_MESSAGES.put(NcError.NP.NEED_GAME_AGREEMENT, "ncmop_need_game_agreement");
        LOGIN_FAIL_MESSAGES.put(NcError.NP.BANNED, "ncmop_banned");
        LOGIN_FAIL_MESSAGES.put(NcError.NP.GAME_BANNED, "ncmop_game_banned");
        LOGIN_FAIL_MESSAGES.put(NcError.NP.NOT_ALLOWED_IP, "ncmop_not_allowed_ip");
        LOGIN_FAIL_MESSAGES.put(NcError.NP.USER_OF_WITHDRAWAL, "ncmop_user_of_withdrawal");
        LOGIN_FAIL_MESSAGES.put(NcError.NP.TENTATIVE_USER, "ncmop_tentative_user");
        LOGIN_FAIL_MESSAGES.put(NcError.NP.DORMANT_USER, "ncmop_dormant_user");
        LOGIN_FAIL_MESSAGES.put(NcError.NP.MEMBER_UNDER_AGE_14, "ncmop_member_under_age_14");
        LOGIN_FAIL_MESSAGES.put(NcError.NP.INVALID_PASSWORD, "ncmop_invalid_password");
    }

    /** A login failure: the message of the server's code, else the general login error. */
    public static void showLoginFailView(Activity activity, int errorCode) {
        String message = LOGIN_FAIL_MESSAGES.get(errorCode);
        // A code with no entry in the map, e.g. any server error not listed above, shows
        // ncmop_login_error_message.
        show(activity, message == null ? "ncmop_login_error_message" : message);
    }

    public static void showGooglePlayServicesNotAvailableView(Activity activity, int errorCode) {
        // Shows the same message whatever errorCode is passed.
        show(activity, "ncmop_google_play_services_not_available_message");
    }

    private static void show(final Activity activity, final String messageName) {
        // Runs before and outside the UI-thread block, so the login is marked as ended even before
        // the alert appears.
        NcLoginDialogFragment.ShowLoginStatus.getInstance().end();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(activity)
                        .setTitle(ResourceUtils.getString(activity, "ncmop_common_notice"))
                        .setMessage(ResourceUtils.getString(activity, messageName))
                        .setPositiveButton(ResourceUtils.getString(activity, "ncmop_common_confirm"), null)
                        .show();
            }
        });
    }
}
