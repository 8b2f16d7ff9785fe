package com.sybenex.android.mop;

/**
 * Answers an asynchronous SDK call.
 */
public interface NcCallback {
    void onCompleted(NcResult result);
}
