package com.sybenex.android.mop;

/**
 * Wraps a caller's callback so that the answer also ends the API log entry.
 */
class ApiLogHelper {
    /** Never null: a null callback is wrapped too, for validation and logging. */
    static NcCallback wrap(final NcCallback callback, final MetaData metaData) {
        return new NcCallback() {
            @Override
            public void onCompleted(NcResult result) {
                ApiLogManager.get().end(result, metaData);
                if (callback != null) {
                    callback.onCompleted(result);
                }
            }
        };
    }
}
