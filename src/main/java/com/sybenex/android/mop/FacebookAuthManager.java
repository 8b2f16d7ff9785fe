/*
 * Connects the SDK to Facebook login through FacebookBridge. registerModule exposes some of the
 * methods to other modules by code through InternalCallbackHelper, and each method reports to an
 * NcCallback. Token answers come from the listener built by answer, which puts the access token
 * under a key chosen per method. loginViaFacebook and linkFacebook first get a Facebook token,
 * then pass it to AuthManager for the session login or an account link.
 */
package com.sybenex.android.mop;

import android.app.Activity;

import com.sybenex.android.mop.apigate.BaseHttpRequest;
import com.sybenex.android.mop.apigate.HttpResponse;
import com.sybenex.android.mop.apigate.NcJSONObject;
import com.sybenex.android.mop.external.FacebookBridge;
import com.sybenex.android.mop.internal.InternalCallback;
import com.sybenex.android.mop.internal.InternalCallbackHelper;
import com.sybenex.android.mop.utils.NcResultBuilder;

/**
 * Facebook login through FacebookBridge. The session logins log in through AuthManager with the
 * Facebook provider and the access token as the authn token.
 */
class FacebookAuthManager {
    /**
     * Created lazily under the class lock by get.
     */
    private static FacebookAuthManager mInstance;

    static synchronized FacebookAuthManager get() {
        if (mInstance == null) {
            mInstance = new FacebookAuthManager();
        }
        return mInstance;
    }

    /** Registers the module callback through which NcAuth and AuthManager call Facebook. */
    void registerModule() {
        InternalCallbackHelper.get().registerCallback(InternalCallbackHelper.CallbackId.MODULE_FACEBOOK_AUTH, new InternalCallback() {
            @Override
            public Object callback(Object... params) {
                // params[0] is the code that picks the method, and the entries after it are that
                // method's arguments in order; an unknown code does nothing, and every call
                // returns null.
                switch ((int) params[0]) {
                    case 10001:
                        loginViaFacebook((Activity) params[1], (NcCallback) params[2], (int) params[3], (MetaData) params[4]);
                        break;
                    case 10002:
                        logoutFacebook((NcCallback) params[1], (MetaData) params[2]);
                        break;
                    case 10004:
                        loginFacebook((Activity) params[1], (NcCallback) params[2], (int) params[3], (MetaData) params[4]);
                        break;
                    case 10005:
                        getFacebookAuthnToken((Activity) params[1], (NcCallback) params[2], (MetaData) params[3]);
                        break;
                }
                return null;
            }
        });
    }

    /** A bridge listener that answers the access token under the key, or the failure. */
    private static FacebookBridge.Listener answer(final NcCallback callback, final MetaData metaData, final String key) {
        // A null callback makes both outcomes silent; with a null key, success carries empty data,
        // and with a key the token is stored under it.
        return new FacebookBridge.Listener() {
            @Override
            public void onSuccess(String accessToken) {
                if (callback != null) {
                    NcJSONObject data = new NcJSONObject();
                    if (key != null) {
                        data.put(key, accessToken);
                    }
                    callback.onCompleted(NcResultBuilder.buildSuccess(data));
                }
            }

            @Override
            public void onFailure(int errorCode, String errorMessage) {
                if (callback != null) {
                    // Errors carry the bridge's own code and message under the api domain of
                    // metaData, so metaData must not be null here.
                    callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), errorCode, errorMessage));
                }
            }
        };
    }

    /** The current access token, or a login for one. */
    private static void accessToken(Activity activity, FacebookBridge.Listener listener) {
        // A token already held is answered without any login screen; only when there is none does
        // the bridge log in.
        String accessToken = FacebookBridge.get().getAccessToken();
        if (accessToken != null) {
            listener.onSuccess(accessToken);
        } else {
            FacebookBridge.get().logIn(activity, listener);
        }
    }

    void loginFacebook(Activity activity, NcCallback callback, int loginBehavior, MetaData metaData) {
        // Always starts a bridge login, even with a token present, and answers the new token as
        // facebook_access_token.
        FacebookBridge.get().logIn(activity, answer(callback, metaData, "facebook_access_token"));
    }

    /** Facebook login, then the session login with its access token. */
    void loginViaFacebook(final Activity activity, final NcCallback callback, int loginBehavior, final MetaData metaData) {
        FacebookBridge.get().logIn(activity, new FacebookBridge.Listener() {
            @Override
            public void onSuccess(String accessToken) {
                // AuthManager answers the caller itself, so this listener adds no result of its
                // own on success.
                AuthManager.get().login(activity, accessToken, NcAuthProvider.Facebook, callback, metaData);
            }

            @Override
            public void onFailure(int errorCode, String errorMessage) {
                // Bridge failures reuse answer with no key, which reports only the error.
                answer(callback, metaData, null).onFailure(errorCode, errorMessage);
            }
        });
    }

    /** Links the Facebook account of a login to the account logged in now. */
    void linkFacebook(final Activity activity, final NcCallback callback, final MetaData metaData) {
        FacebookBridge.get().logIn(activity, new FacebookBridge.Listener() {
            @Override
            public void onSuccess(String accessToken) {
                // The bridge token becomes the Facebook account linked to the current login; the
                // server's answer data is not passed on, only success or the error.
                AuthManager.get().linkExternalAccount(NcAuthProvider.Facebook, accessToken, new BaseHttpRequest.Listener() {
                    @Override
                    public void onResponse(HttpResponse response) {
                        if (callback != null) {
                            callback.onCompleted(NcResultBuilder.buildSuccess());
                        }
                    }

                    @Override
                    public void onError(HttpResponse error) {
                        if (callback != null) {
                            callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), error));
                        }
                    }
                }, metaData);
            }

            @Override
            public void onFailure(int errorCode, String errorMessage) {
                answer(callback, metaData, null).onFailure(errorCode, errorMessage);
            }
        });
    }

    void logoutFacebook(NcCallback callback, MetaData metaData) {
        // Logout only clears the bridge state; no server request is made, and success is reported
        // at once.
        FacebookBridge.get().logOut();
        if (callback != null) {
            callback.onCompleted(NcResultBuilder.buildSuccess());
        }
    }

    void getFacebookAccessToken(Activity activity, NcCallback callback, MetaData metaData) {
        // Same token lookup as getFacebookAuthnToken, differing only in the key:
        // facebook_access_token here, authn_token there.
        accessToken(activity, answer(callback, metaData, "facebook_access_token"));
    }

    void getFacebookAuthnToken(Activity activity, NcCallback callback, MetaData metaData) {
        accessToken(activity, answer(callback, metaData, "authn_token"));
    }

    void getFacebookLoginState(NcCallback callback, MetaData metaData) {
        if (callback != null) {
            NcJSONObject data = new NcJSONObject();
            // Logged in means the bridge holds an access token; no server check is made.
            data.put("is_logged_in", FacebookBridge.get().getAccessToken() != null);
            callback.onCompleted(NcResultBuilder.buildSuccess(data));
        }
    }

    /** Asks Facebook for the publish permissions added to the bridge. */
    void addFacebookPublishPermissions(Activity activity, NcCallback callback, MetaData metaData) {
        // Success answers the token after the publish permission request.
        FacebookBridge.get().logInWithPublishPermissions(activity, answer(callback, metaData, "facebook_access_token"));
    }

    void revokeFacebookAllPermissions(NcCallback callback, MetaData metaData) {
        // Success reports empty data, since no key is given.
        FacebookBridge.get().revokeAllPermissions(answer(callback, metaData, null));
    }
}
