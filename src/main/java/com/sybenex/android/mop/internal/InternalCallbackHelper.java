package com.sybenex.android.mop.internal;

import com.sybenex.android.mop.NcError;
import com.sybenex.android.mop.utils.LogUtils;

import java.util.EnumMap;
import java.util.Map;

/**
 * Holds the SDK's internal callbacks, one per id: a screen answers the part that started it
 * through its id. A new registration replaces the previous one.
 */
public class InternalCallbackHelper {
    private static final String TAG = "InternalCallbackHelper";
    private static final InternalCallbackHelper INSTANCE = new InternalCallbackHelper();

    public enum CallbackId {
        OPEN_WEB_VIEW,
        REQUEST_PERMISSIONS,
        GET_DEVICE_RESOURCE,
        GOOGLE_LOGIN,
        GOOGLE_LOGIN_FINISH,
        GOOGLE_LOGOUT,
        GOOGLE_PLAY_GAME_GET_TOKEN,
        GOOGLE_PLAY_GAME_LOGIN_CHECK,
        GOOGLE_PLAY_GAME_SHOW_ACHIEVEMENTS,
        GOOGLE_PLAY_GAME_SHOW_LEADERBOARD,
        GOOGLE_PLAY_GAME_SHOW_LEADERBOARDS,
        MODULE_APPLE_AUTH,
        MODULE_BEANFUN_AUTH,
        MODULE_FACEBOOK_AUTH,
        MODULE_GOOGLE_AUTH,
        MODULE_LINE_AUTH,
        MODULE_TWITTER_AUTH,
        PLAYNC_LOGIN,
        SHOW_GUARDIAN,
        SIGN_UP,
        WEB_LOGIN
    }

    private final Map<CallbackId, InternalCallback> mCallbacks = new EnumMap<>(CallbackId.class);

    public static InternalCallbackHelper get() {
        return INSTANCE;
    }

    public synchronized void registerCallback(CallbackId id, InternalCallback callback) {
        mCallbacks.put(id, callback);
    }

    /** Null for a null id or one with nothing registered. */
    public synchronized InternalCallback getCallback(CallbackId id) {
        return id == null ? null : mCallbacks.get(id);
    }

    /** Calls the callback registered for the id, if any, and answers what it returns. */
    public Object executeCallback(CallbackId id, Object... params) {
        InternalCallback callback = getCallback(id);
        if (callback == null) {
            LogUtils.w(TAG, "No callback for %s", id);
            return null;
        }
        return callback.callback(params);
    }

    /** Answers the id's callback with (false, USER_CANCELED, message). */
    public static void executeUserCanceled(CallbackId id) {
        get().executeCallback(id, false, NcError.Error.USER_CANCELED.getErrorCode(), "User canceled.");
    }
}
