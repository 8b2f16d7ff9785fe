/*
 * Stand-in for the Facebook SDK's login and Graph API (not served here). The person has a
 * Facebook account only when the run names one: the system property standin.facebook.account, or
 * setAccount. Then a login grants the permissions asked for at once; without one the person
 * cancels. The access token is the account's name, which the platform's stand-in server takes as
 * the Facebook identity.
 */
package standin.signin;

import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

public class FacebookServices {
    private static String sAccount = System.getProperty("standin.facebook.account");
    private static String sAccessToken;
    private static final Set<String> sPermissions = new TreeSet<>();

    public interface LoginListener {
        void onSuccess(String accessToken);

        void onCancel();
    }

    /** The person's account, null for none; changing it logs out. */
    public static synchronized void setAccount(String account) {
        sAccount = account;
        logOut();
    }

    public static synchronized void logIn(Collection<String> permissions, LoginListener listener) {
        if (sAccount == null) {
            listener.onCancel();
            return;
        }
        sAccessToken = sAccount;
        sPermissions.addAll(permissions);
        listener.onSuccess(sAccessToken);
    }

    /** The current access token, null when logged out. */
    public static synchronized String getAccessToken() {
        return sAccessToken;
    }

    public static synchronized Set<String> getPermissions() {
        return new TreeSet<>(sPermissions);
    }

    public static synchronized void logOut() {
        sAccessToken = null;
        sPermissions.clear();
    }

    /** Graph DELETE /me/permissions: revokes the app's permissions; false without a login. */
    public static synchronized boolean deletePermissions() {
        if (sAccessToken == null) {
            return false;
        }
        logOut();
        return true;
    }
}
