/*
 * Stand-in for Google Sign-In and Google Play Games (not served here). The device has a Google
 * account only when the run names one: the system property standin.google.account, or
 * setAccount. Then an interactive sign-in signs it in at once, as if the person picked it; without
 * one the person cancels. Its tokens (ID token, server auth code) are the account's name, which
 * the platform's stand-in server takes as the Google identity. The Play Games screens are plain
 * dialogs with a close button.
 */
package standin.signin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

public class GoogleServices {
    /** The silent sign-in found nobody signed in. */
    public static final int NOT_SIGNED_IN = 1;
    /** The person cancelled the interactive sign-in. */
    public static final int CANCELED = 2;

    private static String sAccount = System.getProperty("standin.google.account");
    private static boolean sSignedIn;

    public interface SignInListener {
        void onSignedIn(String account);

        void onFailure(int reason);
    }

    /** The account on the device, null for none; changing it signs out. */
    public static synchronized void setAccount(String account) {
        sAccount = account;
        sSignedIn = false;
    }

    public static synchronized void signIn(boolean silent, SignInListener listener) {
        if (!sSignedIn && !silent && sAccount != null) {
            sSignedIn = true;
        }
        if (sSignedIn) {
            listener.onSignedIn(sAccount);
        } else {
            listener.onFailure(silent ? NOT_SIGNED_IN : CANCELED);
        }
    }

    public static synchronized boolean isSignedIn() {
        return sSignedIn;
    }

    public static synchronized void signOut() {
        sSignedIn = false;
    }

    /** The ID token of the signed-in account for a web client, null when signed out. */
    public static synchronized String getIdToken(String webClientId) {
        return sSignedIn ? sAccount : null;
    }

    /** A server auth code of the signed-in account for a web client, null when signed out. */
    public static synchronized String getServerAuthCode(String webClientId) {
        return sSignedIn ? sAccount : null;
    }

    /** Shows a Play Games screen; onClosed runs when the person closes it. */
    public static void showScreen(Activity activity, String title, final Runnable onClosed) {
        new AlertDialog.Builder(activity).setTitle(title).setMessage("Google Play Games")
                .setPositiveButton("Close", null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        onClosed.run();
                    }
                }).show();
    }

    /** The screens are dialogs, so no activity result comes back to the services. */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
