package com.sybenex.android.mop.external;

import android.app.Activity;

import com.sybenex.android.mop.NcError;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import standin.signin.FacebookServices;

/**
 * The SDK's side of the Facebook login: read permissions for a login, the publish permissions
 * added for the next publish login, the access token, logout and revoking.
 */
public class FacebookBridge {
    private static final FacebookBridge INSTANCE = new FacebookBridge();
    private static final Set<String> READ_PERMISSIONS = Collections.singleton("public_profile");

    private final Set<String> mPublishPermissions = new LinkedHashSet<>();

    public interface Listener {
        void onSuccess(String accessToken);

        void onFailure(int errorCode, String errorMessage);
    }

    public static FacebookBridge get() {
        return INSTANCE;
    }

    /** Adds permissions for the next publish login; null adds none. */
    public void addPublishPermissions(String[] permissions) {
        if (permissions != null) {
            mPublishPermissions.addAll(Arrays.asList(permissions));
        }
    }

    public void logIn(Activity activity, Listener listener) {
        logIn(READ_PERMISSIONS, listener);
    }

    public void logInWithPublishPermissions(Activity activity, Listener listener) {
        logIn(mPublishPermissions, listener);
    }

    private void logIn(Set<String> permissions, final Listener listener) {
        FacebookServices.logIn(permissions, new FacebookServices.LoginListener() {
            @Override
            public void onSuccess(String accessToken) {
                listener.onSuccess(accessToken);
            }

            @Override
            public void onCancel() {
                listener.onFailure(NcError.Error.USER_CANCELED.getErrorCode(), "Facebook login was cancelled.");
            }
        });
    }

    /** The current access token, null when logged out. */
    public String getAccessToken() {
        return FacebookServices.getAccessToken();
    }

    public void logOut() {
        FacebookServices.logOut();
    }

    /** Revokes every permission of the app through the Graph API, which also logs out. */
    public void revokeAllPermissions(Listener listener) {
        if (FacebookServices.deletePermissions()) {
            listener.onSuccess(null);
        } else {
            listener.onFailure(NcError.Error.FACEBOOK_GRAPH_REQUEST_FAIL.getErrorCode(), "DELETE /me/permissions failed: not logged in.");
        }
    }
}
