/*
 * Keeps one caller callback per CallbackId in one shared instance; registering again under an id
 * replaces the earlier callback, and the map is only read or changed inside synchronized methods,
 * so calls from different threads don't interleave.
 */
package com.sybenex.android.mop;

import java.util.EnumMap;
import java.util.Map;

/**
 * Holds the caller's callbacks for events that the SDK reports later, one per id.
 */
public class CallbackHelper {
    private static final CallbackHelper INSTANCE = new CallbackHelper();

    public enum CallbackId {
        Login,
        WebLogout,
        Payment
    }

    private final Map<CallbackId, NcCallback> mCallbacks = new EnumMap<>(CallbackId.class);

    public static CallbackHelper get() {
        return INSTANCE;
    }

    public synchronized void registerCallback(CallbackId id, NcCallback callback) {
        mCallbacks.put(id, callback);
    }

    public synchronized NcCallback getCallback(CallbackId id) {
        return mCallbacks.get(id);
    }

    public synchronized void unregisterCallback(CallbackId id) {
        mCallbacks.remove(id);
    }
}
