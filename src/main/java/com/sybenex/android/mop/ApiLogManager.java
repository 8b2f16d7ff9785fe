package com.sybenex.android.mop;

import com.sybenex.android.mop.utils.LogUtils;

import org.json.JSONObject;

/**
 * The API log: one entry per public API call, from Validate.isValid to its end, and the HTTP
 * calls in between. It is written to the SDK's log.
 */
public class ApiLogManager {
    private static final String TAG = "ApiLogManager";
    private static final ApiLogManager INSTANCE = new ApiLogManager();

    public static ApiLogManager get() {
        return INSTANCE;
    }

    /** Whether the call of this metadata is logged: it names an API and the log is on. */
    public boolean isActive(MetaData metaData) {
        return metaData != null && metaData.getApiName() != null && NcEnvironment.get().getCurrentEnableLog();
    }

    public void start(MetaData metaData, String arguments) {
        if (isActive(metaData)) {
            LogUtils.d(TAG, "start %s.%s(%s) transaction=%s", metaData.getTag(), metaData.getApiName(), arguments == null ? "" : arguments,
                    metaData.getTransactionInfo());
        }
    }

    public void end(MetaData metaData) {
        if (isActive(metaData)) {
            LogUtils.d(TAG, "end %s.%s", metaData.getTag(), metaData.getApiName());
        }
    }

    public void end(Object result, MetaData metaData) {
        if (isActive(metaData)) {
            LogUtils.d(TAG, "end %s.%s : %s", metaData.getTag(), metaData.getApiName(), result);
        }
    }

    public void npLogStart(int sequenceId, String apiGroup, String methodAndUrl, JSONObject params, MetaData metaData) {
        if (isActive(metaData)) {
            LogUtils.d(TAG, "np start #%d %s %s %s", sequenceId, apiGroup, methodAndUrl, params);
        }
    }

    public void npLogEnd(int sequenceId, String apiGroup, String methodAndUrl, boolean success, JSONObject result, MetaData metaData) {
        if (isActive(metaData)) {
            LogUtils.d(TAG, "np end #%d %s %s %b %s", sequenceId, apiGroup, methodAndUrl, success, result);
        }
    }
}
