/*
 * Holds settings in two forms: addresses and flags as strings in one map, read and written under
 * the instance lock, and the other settings as plain fields whose setters and getters take no
 * lock. Flags are stored as text and read with Boolean.parseBoolean. The MAP log and the SDK's own
 * payment log start switched on, so events can be sent before any configuration arrives.
 * MapManager reads the switch, the queue count and the MAP log time-out here on every call.
 */
package com.sybenex.android.mop;

import java.util.HashMap;
import java.util.Map;

/**
 * The SDK's environment: the server addresses, log flags, time-outs and store settings. The
 * configuration object fills most of it; setEnvironment and setAddress set it by the keys below.
 */
public class NcEnvironment {
    public static final String KEY_API_GATE = "api_gate";
    public static final String KEY_LOGIN_WEB = "login_web";
    public static final String KEY_THIRDPARTY_AUTH_WEB = "thirdparty_auth_web_url";
    public static final String KEY_SIGN_UP_POLICY = "sign_up_policy_url";
    public static final String KEY_CONFIGURATION_SERVER = "configuration_server_url";
    /**
     * Not in either key list, so setEnvironment refuses this key; only setConfigurationBucketName
     * writes it.
     */
    public static final String KEY_CONFIGURATION_BUCKET = "configuration_bucket_name";
    public static final String KEY_BASED_ON_USER_ID = "based_on_user_id";
    public static final String KEY_PERSISTENT = "persistent_login";
    public static final String KEY_IMMERSIVE_MODE = "immersive_mode";

    /**
     * Accepted by both setAddress and setEnvironment.
     */
    private static final String[] ADDRESS_KEYS = {KEY_API_GATE, KEY_LOGIN_WEB, KEY_THIRDPARTY_AUTH_WEB,
            KEY_SIGN_UP_POLICY, KEY_CONFIGURATION_SERVER};
    /**
     * Accepted only by setEnvironment.
     */
    private static final String[] FLAG_KEYS = {KEY_BASED_ON_USER_ID, KEY_PERSISTENT, KEY_IMMERSIVE_MODE};

    private static final NcEnvironment INSTANCE = new NcEnvironment();

    private final Map<String, String> mValues = new HashMap<>();

    private boolean mEnableLog;
    private boolean mInternalEnableLog;
    private boolean mEnableMapLog = true;
    private boolean mEnableSdkMapCustomLog = true;
    /**
     * 0 means no count was set in this run; MapManager then falls back to the stored preference.
     */
    private int mMapLogMaxCount;
    private int mApiGateTimeout = 30000;
    private int mApiGateMapLogTimeout = 5000;
    private String mPlayncAppId;
    private String mRefundContactUrl;
    private boolean mRefundContactUrlSsoEnabled;
    private String mStoreAppUrl;
    private String mStoreWebUrl;
    private String mLatencyServerUrl;
    private int mPgId;
    private String mOneStoreAID;
    private boolean mOneStoreTestPayment;
    private String mOneStoreLicenseKey;
    private boolean mSamsungTestPayment;

    public static NcEnvironment get() {
        return INSTANCE;
    }

    /**
     * Copies only the address keys and silently ignores any other key. A key present with a null
     * value stores null.
     */
    public synchronized void setAddress(Map<String, String> address) {
        if (address == null) {
            return;
        }
        for (String key : ADDRESS_KEYS) {
            if (address.containsKey(key)) {
                mValues.put(key, address.get(key));
            }
        }
    }

    /**
     * Sets the addresses and the flags ("true" or "false") by their keys. A null map or an unknown
     * key is refused whole.
     */
    public synchronized boolean setEnvironment(Map<String, String> environment) {
        if (environment == null) {
            return false;
        }
        // Every key is checked before putAll, so a refused map changes nothing.
        for (String key : environment.keySet()) {
            if (!contains(ADDRESS_KEYS, key) && !contains(FLAG_KEYS, key)) {
                return false;
            }
        }
        // Values are not checked. A flag of "yes" is stored and later read as false.
        mValues.putAll(environment);
        return true;
    }

    /**
     * A copy, so changes by the caller never reach the settings.
     */
    public synchronized Map<String, String> getEnvironment() {
        return new HashMap<>(mValues);
    }

    private static boolean contains(String[] keys, String key) {
        for (String k : keys) {
            if (k.equals(key)) {
                return true;
            }
        }
        return false;
    }

    private synchronized String value(String key) {
        return mValues.get(key);
    }

    private synchronized void setValue(String key, String value) {
        mValues.put(key, value);
    }

    /**
     * These plain fields are written without the lock that guards the map.
     */
    public void setEnableLog(boolean enableLog) {
        mEnableLog = enableLog;
    }

    public void setInternalEnableLog(boolean enableLog) {
        mInternalEnableLog = enableLog;
    }

    /** The user's flag or the configuration's. */
    public boolean getCurrentEnableLog() {
        // Logging is on when either flag is set.
        return mEnableLog || mInternalEnableLog;
    }

    public void setEnableMapLog(boolean enableMapLog) {
        mEnableMapLog = enableMapLog;
    }

    public boolean isEnableMapLog() {
        return mEnableMapLog;
    }

    public void setEnableSdkMapCustomLog(boolean enable) {
        mEnableSdkMapCustomLog = enable;
    }

    public boolean isEnableSdkMapCustomLog() {
        return mEnableSdkMapCustomLog;
    }

    public void setMapLogMaxCount(int count) {
        mMapLogMaxCount = count;
    }

    public int getMapLogMaxCount() {
        return mMapLogMaxCount;
    }

    public void setConfigurationServerUrl(String url) {
        setValue(KEY_CONFIGURATION_SERVER, url);
    }

    public String getConfigurationServerUrl() {
        return value(KEY_CONFIGURATION_SERVER);
    }

    public void setConfigurationBucketName(String bucketName) {
        setValue(KEY_CONFIGURATION_BUCKET, bucketName);
    }

    public String getConfigurationBucketName() {
        return value(KEY_CONFIGURATION_BUCKET);
    }

    public void setApiUrl(String url) {
        setValue(KEY_API_GATE, url);
    }

    public String getApiUrl() {
        return value(KEY_API_GATE);
    }

    public void setLoginWebUrl(String url) {
        setValue(KEY_LOGIN_WEB, url);
    }

    public String getLoginWebUrl() {
        return value(KEY_LOGIN_WEB);
    }

    public void setPlayncAppId(String playncAppId) {
        mPlayncAppId = playncAppId;
    }

    public void setSignUpPolicyUrl(String url) {
        setValue(KEY_SIGN_UP_POLICY, url);
    }

    public String getSignUpPolicyUrl() {
        return value(KEY_SIGN_UP_POLICY);
    }

    public void setThirdpartyAuthWebUrl(String url) {
        setValue(KEY_THIRDPARTY_AUTH_WEB, url);
    }

    public String getThirdpartyAuthWebUrl() {
        return value(KEY_THIRDPARTY_AUTH_WEB);
    }

    public void setRefundContactUrl(String url) {
        mRefundContactUrl = url;
    }

    public String getRefundContactUrl() {
        return mRefundContactUrl;
    }

    public void setRefundContactUrlSsoEnabled(boolean enabled) {
        mRefundContactUrlSsoEnabled = enabled;
    }

    public boolean isRefundContactUrlSsoEnabled() {
        return mRefundContactUrlSsoEnabled;
    }

    public void setStoreAppUrl(String url) {
        mStoreAppUrl = url;
    }

    public void setStoreWebUrl(String url) {
        mStoreWebUrl = url;
    }

    public void setLatencyServerUrl(String url) {
        mLatencyServerUrl = url;
    }

    public String getLatencyServerUrl() {
        return mLatencyServerUrl;
    }

    public void setApiGateTimeout(int timeout) {
        mApiGateTimeout = timeout;
    }

    public int getApiGateTimeout() {
        return mApiGateTimeout;
    }

    public void setApiGateMapLogTimeout(int timeout) {
        mApiGateMapLogTimeout = timeout;
    }

    public int getApiGateMapLogTimeout() {
        return mApiGateMapLogTimeout;
    }

    public void setPgId(int pgId) {
        mPgId = pgId;
    }

    public int getPgId() {
        return mPgId;
    }

    public void setOneStoreAID(String aid) {
        mOneStoreAID = aid;
    }

    public void setOneStoreTestPayment(boolean testPayment) {
        mOneStoreTestPayment = testPayment;
    }

    public void setOneStoreLicenseKey(String licenseKey) {
        mOneStoreLicenseKey = licenseKey;
    }

    public void setSamsungTestPayment(boolean testPayment) {
        mSamsungTestPayment = testPayment;
    }

    /**
     * parseBoolean is true only for "true" in any case; a missing or null value gives false.
     */
    public boolean isBasedOnUserId() {
        return Boolean.parseBoolean(value(KEY_BASED_ON_USER_ID));
    }

    public boolean isPersistent() {
        return Boolean.parseBoolean(value(KEY_PERSISTENT));
    }

    public boolean isImmersiveModeEnabled() {
        return Boolean.parseBoolean(value(KEY_IMMERSIVE_MODE));
    }
}
