/*
 * Builds a dialog from a layout of login buttons, with one button per requested login type, and
 * adds a plain text button when the layout has none for a type. A click starts a login only if the
 * process-wide ShowLoginStatus shows none running. start marks it running and shows a spinner, and
 * onDismiss ends it, so every instance of the screen shares that state. Guest, plaync and web
 * logins answer through one routed callback, while Google and Facebook answer through module
 * callbacks taken from InternalCallbackHelper. Every path hands AuthManager the Login callback
 * that onCreateDialog captured.
 */
package com.sybenex.android.mop;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import com.sybenex.android.mop.internal.InternalCallback;
import com.sybenex.android.mop.internal.InternalCallbackHelper;
import com.sybenex.android.mop.internal.ProgressSpinnerDialog;
import com.sybenex.android.mop.utils.ResourceUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The login screen: one button per login type asked for, each running its login in AuthManager's
 * login-screen mode. The caller's callback is the Login one of CallbackHelper when the screen is
 * made; a completed login closes the screen. A cancelable screen has a close button, and closing
 * it is a cancel.
 */
public class NcLoginDialogFragment extends DialogFragment {
    /**
     * Keys of the arguments bundle; newInstance writes them, and onCreateDialog and login read
     * them back.
     */
    private static final String ARG_LOGIN_TYPES = "login_types";
    private static final String ARG_CANCELABLE = "cancelable";
    private static final String ARG_HANDLEABLE = "handleable";
    private static final String ARG_METADATA = "metadata";

    /**
     * Set by the caller and called on every dismiss, after the shared login status has been ended.
     */
    private OnCloseListener mOnCloseListener;
    /**
     * Null until onCreateDialog fills it from CallbackHelper. Every login branch passes this same
     * reference to AuthManager for the final answer.
     */
    private NcCallback mCallback;
    /**
     * Set by the close button and by onCancel, and never reset to false in this class.
     */
    private boolean mCancelled;

    public interface OnCloseListener {
        void onClose();
    }

    /** The state of the login started from the screen. */
    public static class ShowLoginStatus {
        /**
         * A single status for the whole process, so a second screen sees a login that was started
         * from the first one.
         */
        private static final ShowLoginStatus INSTANCE = new ShowLoginStatus();

        private boolean mRunning;
        /**
         * Written directly by onCreateDialog from the handleable argument, so it holds the value
         * of the most recently created screen.
         */
        private boolean mHandle;
        /**
         * start assigns a new spinner here, and end dismisses it and sets the field back to null.
         */
        public ProgressSpinnerDialog progressSpinner;

        public static ShowLoginStatus getInstance() {
            return INSTANCE;
        }

        public boolean isRunning() {
            return mRunning;
        }

        public void setRunning(boolean running) {
            mRunning = running;
        }

        /** In handle mode failures go to the caller's callback instead of a failure view. */
        public boolean isHandle() {
            return mHandle;
        }

        /** Ends the login in progress: no longer running, its spinner gone. */
        public void end() {
            mRunning = false;
            // The null check lets end run when no login was ever started, as happens when
            // onDismiss calls it on every close.
            if (progressSpinner != null) {
                progressSpinner.dismiss();
                progressSpinner = null;
            }
        }
    }

    /**
     * @param cancelable the screen can be closed by the person (skipLoginSession)
     * @param handleable failures go to the callback (autoLogin)
     */
    public static NcLoginDialogFragment newInstance(List<String> loginTypes, boolean cancelable, boolean handleable, MetaData metaData) {
        // loginTypes must not be null, because the ArrayList copy throws on null.
        Bundle args = new Bundle();
        args.putStringArrayList(ARG_LOGIN_TYPES, new ArrayList<>(loginTypes));
        args.putBoolean(ARG_CANCELABLE, cancelable);
        args.putBoolean(ARG_HANDLEABLE, handleable);
        // login reads this value back with a cast to MetaData.
        args.putSerializable(ARG_METADATA, metaData);
        NcLoginDialogFragment fragment = new NcLoginDialogFragment();
        fragment.setArguments(args);
        // With cancelable true, a back press or a touch outside the dialog also cancels, and that
        // path goes to onCancel.
        fragment.setCancelable(cancelable);
        return fragment;
    }

    public void setOnCloseListener(OnCloseListener onCloseListener) {
        mOnCloseListener = onCloseListener;
    }

    /** True only when the person closed the screen. */
    public boolean isCancelled() {
        return mCancelled;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Activity activity = getActivity();
        Bundle args = getArguments();
        // The flag goes on the shared status, not on this instance.
        ShowLoginStatus.getInstance().mHandle = args.getBoolean(ARG_HANDLEABLE);
        // Taken once, when the dialog is built; later logins use this captured callback.
        mCallback = CallbackHelper.get().getCallback(CallbackHelper.CallbackId.Login);

        View view = LayoutInflater.from(activity).inflate(ResourceUtils.getLayoutResId(activity, "ncmop_view_login_select"), null);
        ViewGroup loginArea = view.findViewById(ResourceUtils.getIdResId(activity, "layout_login_area"));
        // Each type looks up the id "<type>_login", so "google" gives "google_login". With no such
        // view a new Button is made, labelled with the type's first letter in upper case, so
        // "email" gives "Email". An empty type string throws at substring.
        for (final String loginType : args.getStringArrayList(ARG_LOGIN_TYPES)) {
            View button = view.findViewById(ResourceUtils.getIdResId(activity, loginType + "_login"));
            if (button == null) {
                Button webButton = new Button(activity);
                webButton.setText(loginType.substring(0, 1).toUpperCase(Locale.US) + loginType.substring(1));
                button = webButton;
            } else {
                // Removing the layout's own button and then adding it moves it to the end of
                // loginArea, so the buttons follow the order of the list.
                loginArea.removeView(button);
            }
            loginArea.addView(button);
            // Set visible in case the layout declares its buttons hidden.
            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    login(activity, loginType);
                }
            });
        }

        // The close view is always looked up and is hidden rather than removed when the screen is
        // not cancelable, so the layout must contain btn_close.
        View close = view.findViewById(ResourceUtils.getIdResId(activity, "btn_close"));
        close.setVisibility(args.getBoolean(ARG_CANCELABLE) ? View.VISIBLE : View.GONE);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before the dismiss, so the close listener that onDismiss calls already sees
                // isCancelled as true.
                mCancelled = true;
                dismissAllowingStateLoss();
            }
        });

        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Covers the back press and the outside touch of a cancelable dialog, which never reach
        // the close button's listener.
        mCancelled = true;
        super.onCancel(dialog);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Clears running and the spinner however the screen closed, so a later screen can start a
        // new login.
        ShowLoginStatus.getInstance().end();
        if (mOnCloseListener != null) {
            mOnCloseListener.onClose();
        }
    }

    private void login(final Activity activity, final String loginType) {
        final ShowLoginStatus status = ShowLoginStatus.getInstance();
        // A click on any button is ignored while a login is running, which stops a second login
        // from starting.
        if (status.isRunning()) {
            return;
        }
        // The field is copied into a final local so the anonymous callbacks below can capture it.
        final NcCallback callback = mCallback;
        final MetaData metaData = (MetaData) getArguments().getSerializable(ARG_METADATA);
        // Used only by the Google and Facebook error path and by the web login in the default
        // branch.
        final NcAuthProvider authProvider = NcAuthProvider.get(loginType);
        // A login closes the screen; the session server's refusal goes to the failure view, or
        // with autoLogin closes the screen and goes to the callback.
        final NcCallback routed = new NcCallback() {
            @Override
            public void onCompleted(NcResult result) {
                if (result.hasError()) {
                    AuthManager.get().errorShowLoginByNp(activity, callback, result.getError());
                } else {
                    AuthManager.get().completeShowLoginByNc(activity, callback, result);
                }
            }
        };
        switch (loginType) {
            case "guest":
                // Guest asks for confirmation first. start runs only on the positive button, so
                // cancelling the alert leaves the status not running.
                new AlertDialog.Builder(activity)
                        .setMessage(ResourceUtils.getString(activity, "ncmop_guest_game_service_info_content"))
                        .setPositiveButton(ResourceUtils.getString(activity, "ncmop_guest_game_service_info_confirm"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                start(activity);
                                AuthManager.get().loginViaGuest(activity, routed, metaData);
                            }
                        })
                        .setNegativeButton(ResourceUtils.getString(activity, "ncmop_guest_game_service_info_cancel"), null)
                        .show();
                break;
            case "plaync":
                // Every branch calls start before AuthManager, so the spinner is up and further
                // clicks are blocked while the login runs.
                start(activity);
                AuthManager.get().loginViaPlaync(activity, 1, routed, 3, metaData);
                break;
            case "google":
            case "facebook":
                start(activity);
                // Google and Facebook log in through the callback that the matching module
                // registered under its id in InternalCallbackHelper.
                InternalCallback module = InternalCallbackHelper.get().getCallback(loginType.equals("google")
                        ? InternalCallbackHelper.CallbackId.MODULE_GOOGLE_AUTH : InternalCallbackHelper.CallbackId.MODULE_FACEBOOK_AUTH);
                module.callback(loginType.equals("google") ? 20001 : 10001, activity, new NcCallback() {
                    @Override
                    public void onCompleted(NcResult result) {
                        if (result.hasError()) {
                            // Their failures skip the routed callback and go to
                            // errorShowLoginByThirdPartyLogin, with the code and message read out
                            // of the error object.
                            AuthManager.get().errorShowLoginByThirdPartyLogin(authProvider, activity, callback, metaData,
                                    false, result.getError().optInt(NcError.KEY_ERROR), result.getError().optString(NcError.KEY_MESSAGE));
                        } else {
                            AuthManager.get().completeShowLoginByNc(activity, callback, result);
                        }
                    }
                }, 3, metaData);
                break;
            default:
                // Any other type logs in through loginThirdPartyAuthWeb with the routed callback.
                start(activity);
                AuthManager.get().loginThirdPartyAuthWeb(activity, authProvider, true, routed, 3, metaData);
        }
    }

    /**
     * Static because all the state lives on the shared ShowLoginStatus. Running is set before the
     * spinner is shown, and end undoes both.
     */
    private static void start(Activity activity) {
        ShowLoginStatus status = ShowLoginStatus.getInstance();
        status.setRunning(true);
        status.progressSpinner = new ProgressSpinnerDialog(activity);
        status.progressSpinner.show();
    }
}
