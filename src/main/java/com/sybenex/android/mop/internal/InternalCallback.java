package com.sybenex.android.mop.internal;

/**
 * An answer between the SDK's parts. By convention the parameters are (Boolean success, …), and on
 * failure (false, int errorCode, String message).
 */
public interface InternalCallback {
    Object callback(Object... params);
}
