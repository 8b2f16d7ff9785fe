package com.sybenex.android.mop;

import com.sybenex.android.mop.utils.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.Iterator;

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
            LogUtils.d(TAG, "np start #%d %s %s %s", sequenceId, apiGroup, methodAndUrl, hide(params, "Authorization", "session_secret"));
        }
    }

    public void npLogEnd(int sequenceId, String apiGroup, String methodAndUrl, boolean success, JSONObject result, MetaData metaData) {
        if (isActive(metaData)) {
            LogUtils.d(TAG, "np end #%d %s %s %b %s", sequenceId, apiGroup, methodAndUrl, success, hide(result, "session", "session_secret"));
        }
    }

    /**
     * A copy of the object in which the keys' values, at any depth, show as "(hidden)", as
     * BaseHttpRequest logs the Authorization header; a null object stays null.
     */
    private static JSONObject hide(JSONObject object, String... keys) {
        if (object == null) {
            return null;
        }
        JSONObject copy = new JSONObject();
        try {
            for (Iterator<String> names = object.keys(); names.hasNext(); ) {
                String name = names.next();
                Object value = object.opt(name);
                if (Arrays.asList(keys).contains(name) && value != JSONObject.NULL) {
                    value = "(hidden)";
                } else if (value instanceof JSONObject) {
                    value = hide((JSONObject) value, keys);
                }
                copy.put(name, value);
            }
        } catch (JSONException e) {
            // A key of a JSONObject is never null.
        }
        return copy;
    }
}
