/*
 * Fetches an app's configuration and maintenance state from storage buckets on the configuration
 * server, then stores the results in the shared NcEnvironment singleton or hands them to an
 * NcCallback. getConfiguration reads one object, copies its URLs and flags into NcEnvironment
 * (partly through getMobileCustomData), and returns the selected custom_data entries. Both
 * maintenance paths first run the whitelist check. They then fetch the common object and the
 * per-version object in one multi-object GET and decide between playable, maintenance, forced
 * update and optional update. getMaintenanceInfo reports that decision as data, while
 * showMaintenanceInfo passes it to a MaintenanceHandler, which shows an AlertDialog on the given
 * Activity and reports the status when the dialog closes.
 */
package com.sybenex.android.mop;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.android.volley.Request;
import com.sybenex.android.mop.apigate.BaseHttpRequest;
import com.sybenex.android.mop.apigate.HttpResponse;
import com.sybenex.android.mop.apigate.NcJSONObject;
import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.NcResultBuilder;
import com.sybenex.android.mop.utils.ResourceUtils;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * MobileApp Configuration
 */
public class ConfigurationManager extends BaseManager {

    /**
     * Log tag used by every LogUtils call in this class, including those in the nested handler.
     */
    private static final String TAG = "ConfigurationManager";
    /**
     * Lazily created single instance returned by get(); per-call state lives in each request's
     * listener or in a MaintenanceHandler, never in this object.
     */
    private static ConfigurationManager mInstance;

    /**
     * Private so that instances only come from get().
     */
    private ConfigurationManager() {
    }    

    /**
     * Creates the instance on first use; the second null check under the class lock stops two
     * threads that race on the first call from each building their own.
     */
    public static ConfigurationManager get() {
        if (mInstance == null) {
            synchronized (ConfigurationManager.class) {
                if (mInstance == null) {
                    mInstance = new ConfigurationManager();
                }
            }
        }
        return mInstance;
    }

    /**
     * 기본 Object 요청
     */
    void getConfiguration(String appId, final String objectName, final List<String> filter, final NcCallback callback, final MetaData meta) {
        // A configured bucket name in NcEnvironment overrides the default bucket derived from
        // appId.
        final String configurationBucketName = NcEnvironment.get().getConfigurationBucketName();
        final String bucketName = appId + ".Android";
        final String configurationBucket = TextUtils.isEmpty(configurationBucketName) ? bucketName : configurationBucketName;
        // Worked example: appId "123", no configured bucket name and objectName "config" give
        // bucket "123.Android" and the path /storage/v1.0/buckets/123.Android/objects/config, with
        // both parts passed through Utils.UrlEncode.
        String url = String.format("/storage/v1.0/buckets/%s/objects/%s", Utils.UrlEncode(configurationBucket), Utils.UrlEncode(objectName));
        final NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.APP, null);
        NcHttpRequest request = new NcHttpRequest(Request.Method.GET, url, null, accessToken, new BaseHttpRequest.Listener() {
            @Override
            public void onResponse(HttpResponse response) {
                // result collects only custom_data entries; the URLs and flags below go into
                // NcEnvironment, not into the callback's result.
                NcJSONObject result = new NcJSONObject();
                try {
                    NcJSONObject obj = response.getData();
                    // The object's "value" field carries the configuration as a JSON string, so it
                    // is parsed a second time; text that is not valid JSON throws and ends in the
                    // catch below with INVALID_JSON_DATA.
                    JSONObject config = new JSONObject(obj.get("value").toString());
                    JSONObject value = config.optJSONObject("config");
                    // Without a "config" object there is nothing to apply, so the callback gets
                    // INVALID_JSON_DATA and NcEnvironment is not touched.
                    if (value == null) {
                        if (callback != null) {
                            callback.onCompleted(NcResultBuilder.buildError(meta.getApiDomain(), NcError.Error.INVALID_JSON_DATA));
                        }
                        return;
                    }

                    // api_gate and login_web are required; optString returns "" for a missing key,
                    // so a missing key and an empty value both fail here.
                    if (TextUtils.isEmpty(value.optString("api_gate"))) {
                        if (callback != null) {
                            callback.onCompleted(NcResultBuilder.buildError(meta.getApiDomain(), NcError.Error.INVALID_JSON_DATA));
                        }
                        return;
                    }
                    String apiGateUrl = value.optString("api_gate");
                    // The API URL is stored before login_web is checked, so a response without
                    // login_web still changes the API URL even though the callback gets an error.
                    NcEnvironment.get().setApiUrl(apiGateUrl);
				
                    if (TextUtils.isEmpty(value.optString("login_web"))) {
                        if (callback != null) {
                            callback.onCompleted(NcResultBuilder.buildError(meta.getApiDomain(), NcError.Error.INVALID_JSON_DATA));
                        }
                        return;
                    }
                    String loginWebUrl = value.optString("login_web");
                    NcEnvironment.get().setLoginWebUrl(loginWebUrl);

                    // Optional keys: an empty or missing value leaves the environment's current
                    // setting as it is, so a value set by an earlier call survives.
                    if (!TextUtils.isEmpty(value.optString("plaync_app_id"))) {
                        String playncAppId = value.optString("plaync_app_id");
                        NcEnvironment.get().setPlayncAppId(playncAppId);
                    }

                    // Set here first; getMobileCustomData fills sign_up_policy_url from
                    // ncmobile_custom_data only when this step left it empty.
                    if (!TextUtils.isEmpty(value.optString("sign_up_policy_url"))) {
                        String signupPolicyUrl = value.optString("sign_up_policy_url");
                        NcEnvironment.get().setSignUpPolicyUrl(signupPolicyUrl);
                    }

                    // getMobileCustomData runs later and overwrites this value when
                    // ncmobile_custom_data also has a non-empty thirdparty_auth_web_url.
                    if (!TextUtils.isEmpty(value.optString("thirdparty_auth_web_url"))) {
                        String thirdpartyAuthWebUrl = value.optString("thirdparty_auth_web_url");
                        NcEnvironment.get().setThirdpartyAuthWebUrl(thirdpartyAuthWebUrl);
                    }

                    // With a null filter every custom_data key is copied; otherwise only keys
                    // listed in filter are copied, so an empty list gives an empty result.
                    // Example: custom_data {"a":1,"b":"x"} with filter ["b"] gives {"b":"x"}.
                    // Values are copied as strings through optString.
                    JSONObject customData = value.optJSONObject("custom_data");
                    if (customData != null) {
                        Iterator<?> iter = customData.keys();
                        while (iter.hasNext()) {
                            String key = iter.next().toString();
                            // Each key is compared with every filter entry; a name listed twice
                            // puts the same value twice, which still leaves one entry.
                            if (filter != null) {
                                for (int i = 0; i < filter.size(); i++) {
                                    if (key.equals(filter.get(i))) {
                                        result.put(key, customData.optString(key));
                                    }
                                }
                            } else {
                                result.put(key, customData.optString(key));
                            }
                        }
                    }
                    // Runs after the required keys are applied; anything it throws lands in the
                    // catch, so the callback reports an error although part of the environment has
                    // already changed.
                    getMobileCustomData(value);
                } catch (Exception e) {
                    LogUtils.e(TAG, "Exception : ", e);
                    if (callback != null) {
                        callback.onCompleted(NcResultBuilder.buildError(meta.getApiDomain(), NcError.Error.INVALID_JSON_DATA));
                    }
                    return;
                }
                // Reached only after parsing finished; the success result holds the filtered
                // custom_data, which may be empty.
                if (callback != null) {
                    callback.onCompleted(NcResultBuilder.buildSuccess(result));
                }
            }

            @Override
            public void onError(HttpResponse response) {
                // HTTP or server errors are passed on as built from the response, and
                // NcEnvironment is left untouched.
                if (callback != null) {
                    callback.onCompleted(NcResultBuilder.buildError(meta.getApiDomain(), response));
                }
            }
        });
        // Configuration has its own host; the API gate URL is only learned from this response.
        request.setHost(NcEnvironment.get().getConfigurationServerUrl());
        request.execute(meta);
    }

    /**
     * Applies the optional ncmobile_custom_data block to NcEnvironment. When the block is missing
     * nothing changes, not even the log flags and timeouts, which otherwise always get a value
     * here.
     */
    private void getMobileCustomData(JSONObject value) throws JSONException {
        JSONObject ncmobileData = value.optJSONObject("ncmobile_custom_data");
        if (ncmobileData != null) {
            String enableLog = ncmobileData.optString("enable_log");
            // The internal log is turned on only when the trimmed, lowercased value equals
            // ENABLE_LOG_HIDDEN_KEY; any other value, and an empty or missing one, turns it off.
            if (!TextUtils.isEmpty(enableLog)) {
                NcEnvironment.get().setInternalEnableLog( enableLog.trim().toLowerCase().equals(ENABLE_LOG_HIDDEN_KEY) );
            } else {
                NcEnvironment.get().setInternalEnableLog( false);
            }
            
            // The reverse of enable_log: map logging stays on unless the value matches
            // ENABLE_LOG_HIDDEN_KEY, and a missing value also leaves it on.
            String enableMapLog = ncmobileData.optString("use_map_log");
            if (!TextUtils.isEmpty(enableMapLog)) {
                NcEnvironment.get().setEnableMapLog(!enableMapLog.trim().toLowerCase().equals(ENABLE_LOG_HIDDEN_KEY));
            } else {
                NcEnvironment.get().setEnableMapLog(true);
            }
            
            // Same rule as use_map_log: on by default, off only on a match with
            // ENABLE_LOG_HIDDEN_KEY.
            String enableSdkMapCustomLog = ncmobileData.optString("use_private_custom_log");
            if (!TextUtils.isEmpty(enableSdkMapCustomLog)) {
                NcEnvironment.get().setEnableSdkMapCustomLog(!enableSdkMapCustomLog.trim().toLowerCase().equals(ENABLE_LOG_HIDDEN_KEY));
            } else {
                NcEnvironment.get().setEnableSdkMapCustomLog(true);
            }

            // optInt returns 0 for a missing or non-numeric value, so such values also get the
            // default. Example: 500 becomes 30000, and 15000 stays 15000.
            int apiGateTimeout = ncmobileData.optInt("api_gate_timeout");
            if (apiGateTimeout >= 1000)
                NcEnvironment.get().setApiGateTimeout(ncmobileData.optInt("api_gate_timeout"));
            else
                NcEnvironment.get().setApiGateTimeout(30000); // below 1000 : set to default as 30000
            
            // Same floor with a 5000 default: 800 becomes 5000, and 3000 stays 3000.
            int apiGateMapLogTimeout = ncmobileData.optInt("api_gate_map_log_timeout");
            if (apiGateMapLogTimeout >= 1000)
                NcEnvironment.get().setApiGateMapLogTimeout(ncmobileData.optInt("api_gate_map_log_timeout"));
            else
                NcEnvironment.get().setApiGateMapLogTimeout(5000); // below 1000 : set to default as 5000
            
            // The refund and store URLs below only overwrite the environment when they are
            // non-empty.
            String refundContactUrl = ncmobileData.optString("refund_contact_url");
            if (!TextUtils.isEmpty(refundContactUrl)) {
                NcEnvironment.get().setRefundContactUrl(refundContactUrl);
            }

            // Only "true" or "false", in any letter case, change the setting; other text such as
            // "yes" keeps the current value.
            String refundContactUrlSsoEnabled = ncmobileData.optString("refund_contact_url_sso_enabled");
            if (!TextUtils.isEmpty(refundContactUrlSsoEnabled)) {
                if (refundContactUrlSsoEnabled.equalsIgnoreCase("false")) {
                    NcEnvironment.get().setRefundContactUrlSsoEnabled(false);
                } else if (refundContactUrlSsoEnabled.equalsIgnoreCase("true")) {
                    NcEnvironment.get().setRefundContactUrlSsoEnabled(true);
                }
            }

            // 0, which optInt also returns for a missing or non-numeric key, means no change.
            int pgId = ncmobileData.optInt("pg_id");
            if (pgId != 0) {
                NcEnvironment.get().setPgId(pgId);
            }

            String storeAppUrl = ncmobileData.optString("store_app_url");
            if (!TextUtils.isEmpty(storeAppUrl)) {
                NcEnvironment.get().setStoreAppUrl(storeAppUrl);
            }

            String storeWebUrl = ncmobileData.optString("store_web_url");
            if (!TextUtils.isEmpty(storeWebUrl)) {
                NcEnvironment.get().setStoreWebUrl(storeWebUrl);
            }

            // Applied after the top-level thirdparty_auth_web_url in getConfiguration, so a
            // non-empty value here wins.
            String thirdpartyAuthWebUrl = ncmobileData.optString("thirdparty_auth_web_url");
            if (!TextUtils.isEmpty(thirdpartyAuthWebUrl)) {
                LogUtils.d(TAG, "from configurationManager");
                NcEnvironment.get().setThirdpartyAuthWebUrl(thirdpartyAuthWebUrl);
            }

            // The ID is stored in upper case.
            String aid = ncmobileData.optString("one_store_aid");
            if (!TextUtils.isEmpty(aid)) {
                NcEnvironment.get().setOneStoreAID(aid.toUpperCase());
            }

            // true only for "true" after trimming and lowercasing; any other non-empty text sets
            // false, and an empty value leaves the setting as it is.
            String oneStoreTestPayment = ncmobileData.optString("one_store_test_payment");
            if (!TextUtils.isEmpty(oneStoreTestPayment)) {
                NcEnvironment.get().setOneStoreTestPayment(oneStoreTestPayment.trim().toLowerCase().equals("true"));
            }
            
            String oneStoreLicenseKey = ncmobileData.optString("one_store_license_key");
            if (!TextUtils.isEmpty(oneStoreLicenseKey)) {
                NcEnvironment.get().setOneStoreLicenseKey(oneStoreLicenseKey);
            }

            // Same rule as the test-payment flag above: "true" after trimming and lowercasing,
            // false for other non-empty text.
            String samsungTestPayment = ncmobileData.optString("samsung_test_payment");
            if (!TextUtils.isEmpty(samsungTestPayment)) {
                NcEnvironment.get().setSamsungTestPayment( samsungTestPayment.trim().toLowerCase().equals("true"));
            }

            // Only positive counts are applied; the value is written to both NcEnvironment and
            // NcPreference.
            int mapLogMaxCount = ncmobileData.optInt("map_log_max_count");
            if (mapLogMaxCount > 0) {
                NcEnvironment.get().setMapLogMaxCount(mapLogMaxCount);
                NcPreference.putMapLogMaxCount(mapLogMaxCount);
            }

            String latencyServerUrl = ncmobileData.optString("latency_server_url");
            if(!TextUtils.isEmpty(latencyServerUrl)) {
                NcEnvironment.get().setLatencyServerUrl(latencyServerUrl);
            }

            // Filled only while no sign-up policy URL is set, so the top-level sign_up_policy_url
            // applied earlier in getConfiguration takes priority.
            String signupPolicyUrl = ncmobileData.optString("sign_up_policy_url");
            if (!TextUtils.isEmpty(signupPolicyUrl) && TextUtils.isEmpty(NcEnvironment.get().getSignUpPolicyUrl())) {
                NcEnvironment.get().setSignUpPolicyUrl(signupPolicyUrl);
            }
        }

    }

    /**
     * 점검/업데이트 메시지 표시
     */
    void showMaintenanceInfo(final String appId, final String appVersion, final String languageCode, final Activity activity, final NcCallback callback, final MetaData meta) {
        // Returns at once; each call gets a new MaintenanceHandler with its own state, and the
        // callback fires only when a dialog closes, or at once when play is possible.
        new MaintenanceHandler(appId, appVersion, languageCode, activity, callback, meta).execute();
    }

    /**
     * 점검/업데이트 메시지 수신
     */
    void getMaintenanceInfo(final String appId, final String appVersion, final String languageCode, final NcCallback callback, final MetaData meta) {
        // Filled by getMaintenanceProcess and returned as the success result; each call gets its
        // own object.
        final NcJSONObject maintenanceInfo = new NcJSONObject();
        BaseHttpRequest.Listener listener = new BaseHttpRequest.Listener() {
            // Stays false when the whitelist request fails, so an error counts as not whitelisted
            // instead of failing the whole call.
            boolean whitelistFlag = false;

            @Override
            public void onResponse(HttpResponse response) {
                NcJSONObject obj = response.getData();
                // Only the exact string "1" counts as whitelisted.
                whitelistFlag = obj.optString("whitelist_flag").equals("1");
                LogUtils.d(TAG, "getCheckWhiteList result %b: ", whitelistFlag);
                getMaintenanceProcess(appId, appVersion, languageCode, maintenanceInfo, whitelistFlag, callback, meta);
            }

            @Override
            public void onError(HttpResponse response) {
                LogUtils.e(TAG, "getCheckWhiteList Error: %s", response.getError().toString());
                getMaintenanceProcess(appId, appVersion, languageCode, maintenanceInfo, whitelistFlag, callback, meta);
            }
        };
        // The whitelist check runs first; both listener branches go on to getMaintenanceProcess,
        // so the fetch runs once per call whether the check succeeds or fails.
        getCheckWhitelist(listener, meta);
    }

    /**
     * Fetches both maintenance objects in one request, decides service_status, and completes the
     * callback once: with success, with a parse error or with an HTTP error.
     */
    private void getMaintenanceProcess(final String appId, final String appVersion, final String languageCode, final NcJSONObject maintenanceInfo, final boolean whitelistFlag, final NcCallback callback, final MetaData meta) {
        StringBuilder sb = new StringBuilder();
        // Worked example: bucket "A.Android" and appVersion "1.0" give
        // ...objects;multi?bucket_name=A.Android&object_name=common&bucket_name=A.Android&object_name=1.0.
        // The order matters, because the response array is read as index 0 for common and index 1
        // for the version.
        sb.append("/storage/v1.0/buckets/objects;multi?");
        final String configurationBucketName = NcEnvironment.get().getConfigurationBucketName();
        final String bucketName = TextUtils.isEmpty(configurationBucketName) ? appId + ".Android" : configurationBucketName;
        sb.append("bucket_name=").append(Utils.UrlEncode(bucketName));
        sb.append("&object_name=").append("common");
        sb.append("&bucket_name=").append(Utils.UrlEncode(bucketName));
        sb.append("&object_name=").append(Utils.UrlEncode(appVersion));

        String url = sb.toString();

        NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.APP, null);
        // ResponseType.array makes the body readable as a JSON array under NcJSONObject.KEY_ARRAY,
        // as onResponse expects.
        NcHttpRequest request = new NcHttpRequest(Request.Method.GET, url, null, accessToken, null,
                BaseHttpRequest.ResponseType.array, new BaseHttpRequest.Listener() {
            // These fields live in a listener created per request, so each call starts from the
            // defaults, and an absent status_type gives no update prompt.
            int mBizProcessStep = BIZ_PROCESS_STEP_MAINTENANCE_NONE;
            boolean mSrvServiceStatus = false;
            int mMopServiceStatus = MOP_SERVICE_STATUS_NONE;
            int mSrvUpdateType = SRV_SERVICE_UPDATE_TYPE_NONE;

            // Texts chosen by languageCode, with the en_US entry as the fallback.
            String mMaintenanceMessage = null;
            String mVersionMessage = null;
            String mServiceMessage = null;

            // Raw date strings from the two game_maintenance blocks; they stay null when absent,
            // and a null date turns off that window's check.
            String mMaintenanceStartDate = null;
            String mMaintenanceEndDate = null;
            String mVersionStartDate = null;
            String mVersionEndDate = null;
            String mLandingUrl = null;

            @Override
            public void onResponse(HttpResponse response) {
                try {
                    NcJSONObject obj = response.getData();
                    JSONArray data = obj.optJSONArray(NcJSONObject.KEY_ARRAY);
                    LogUtils.d(TAG, "%s", data);
                    // Index 0 is the common object and index 1 the app version's object, in
                    // request order. A shorter array, or a missing game_maintenance or service
                    // object, throws and is reported as INVALID_RESPONSE_DATA.
                    JSONObject commonValue = new JSONObject(data.get(0).toString());
                    JSONObject versionValue = new JSONObject(data.get(1).toString());

                    JSONObject gameMaintenance = commonValue.optJSONObject("game_maintenance");
                    if(!TextUtils.isEmpty(gameMaintenance.optString("start_date"))) {
                        mMaintenanceStartDate = gameMaintenance.optString("start_date");
                    }
                    if(!TextUtils.isEmpty(gameMaintenance.optString("end_date"))) {
                        mMaintenanceEndDate = gameMaintenance.optString("end_date");
                    }

                    NcJSONObject resMaintenanceMessage = new NcJSONObject();
                    JSONObject maintenanceMessage = gameMaintenance.optJSONObject("message");
                    if(maintenanceMessage != null) {
                        // Copies every language's text and keeps the one whose key equals
                        // languageCode. Example: languageCode "ko_KR" with only en_US and ja_JP
                        // present falls back to the en_US text.
                        Iterator<?> iter = maintenanceMessage.keys();
                        while (iter.hasNext()) {
                            String key = iter.next().toString();
                            resMaintenanceMessage.put(key, maintenanceMessage.optString(key));
                            if (!TextUtils.isEmpty(languageCode) && languageCode.equals(key)) {
                                mMaintenanceMessage = maintenanceMessage.optString(key);
                            }
                        }
                    }
                    if (TextUtils.isEmpty(mMaintenanceMessage)) {
                        mMaintenanceMessage = resMaintenanceMessage.optString("en_US");
                    }

                    // Same parsing for the version object, whose window applies only to this
                    // appVersion.
                    gameMaintenance = versionValue.optJSONObject("game_maintenance");
                    if(!TextUtils.isEmpty(gameMaintenance.optString("start_date"))) {
                        mVersionStartDate = gameMaintenance.optString("start_date");
                    }
                    if (!TextUtils.isEmpty(gameMaintenance.optString("end_date"))) {
                        mVersionEndDate = gameMaintenance.optString("end_date");
                    }

                    NcJSONObject resVersionMessage = new NcJSONObject();
                    maintenanceMessage = gameMaintenance.optJSONObject("message");
                    if(maintenanceMessage != null) {
                        Iterator<?> iter = maintenanceMessage.keys();
                        while (iter.hasNext()) {
                            String key = iter.next().toString();
                            resVersionMessage.put(key, maintenanceMessage.optString(key));
                            if (!TextUtils.isEmpty(languageCode) && languageCode.equals(key)) {
                                mVersionMessage = maintenanceMessage.optString(key);
                            }
                        }
                    }
                    if(TextUtils.isEmpty(mVersionMessage)) {
                        mVersionMessage = resVersionMessage.optString("en_US"); //default
                    }

                    // status_type chooses the update prompt, SRV_SERVICE_UPDATE_TYPE_FORCE or
                    // SELECT; a non-numeric value makes parseInt throw into the catch.
                    JSONObject service = versionValue.optJSONObject("service");
                    if(!TextUtils.isEmpty(service.optString("status"))) {
                        mSrvServiceStatus = Boolean.parseBoolean(service.optString("status"));
                    }
                    if(!TextUtils.isEmpty(service.optString("status_type"))) {
                        mSrvUpdateType = Integer.parseInt(service.optString("status_type"));
                    }
                    if(!TextUtils.isEmpty(service.optString("landing_url"))) {
                        // The landing URL is trimmed so that surrounding whitespace does not reach
                        // Uri.parse in the dialog path.
                        mLandingUrl = service.optString("landing_url").trim();
                    }

                    NcJSONObject resCloseMessage = new NcJSONObject();
                    JSONObject closeMessage = service.optJSONObject("close_message");
                    if(closeMessage != null) {
                        Iterator<?> iter = closeMessage.keys();
                        while (iter.hasNext()) {
                            String key = iter.next().toString();
                            resCloseMessage.put(key, closeMessage.optString(key));
                            if (!TextUtils.isEmpty(languageCode) && languageCode.equals(key)) {
                                mServiceMessage = closeMessage.optString(key);
                            }
                        }
                    }
                    if(TextUtils.isEmpty(mServiceMessage)) {
                        mServiceMessage = resCloseMessage.optString("en_US"); //default
                    }

                    // 1. 화이트리스트 체크
                    if (whitelistFlag) {
                        // Whitelisted devices skip both maintenance windows but still go through
                        // the update check in step 4.
                        mMopServiceStatus = MOP_SERVICE_STATUS_PLAY_GAME_IS_POSSIBLE;
                        mBizProcessStep = BIZ_PROCESS_STEP_MAINTENANCE_COMPLETE;

                        maintenanceInfo.put("service_status", mMopServiceStatus);
                    }

                    // 2. 화이트리스트에 포함되어있지 않을 경우, 서버점검시간체크
                    if (mBizProcessStep != BIZ_PROCESS_STEP_MAINTENANCE_COMPLETE) {
                        // The server's response date is used so that a wrong device clock does not
                        // move the windows; if the date cannot be parsed, the device clock is used
                        // instead.
                        String str = response.getRequest().getResponseServerDate();
                        LogUtils.d(TAG, "getMaintenanceInfo [responseServerDate=%s] : ", str);
                        Date responseServerDate = Utils.convertRFC1123ToDate(str);
                        if(responseServerDate == null) {
                            responseServerDate = new Date(System.currentTimeMillis());
                        }

                        // A window needs both dates; if either is missing, the common window
                        // imposes no maintenance.
                        if (TextUtils.isEmpty(mMaintenanceStartDate) || TextUtils.isEmpty(mMaintenanceEndDate)) {
                            mMopServiceStatus = MOP_SERVICE_STATUS_PLAY_GAME_IS_POSSIBLE;
                        } else {
                            Date maintenanceStartDate = Utils.convertUtcToDate(mMaintenanceStartDate);
                            Date maintenanceEndDate = Utils.convertUtcToDate(mMaintenanceEndDate);

                            // Both comparisons are strict, so a server time equal to the start or
                            // end lies outside the window. Example: a window from 10:00 to 11:00
                            // UTC with server time 10:30 gives MAINTENANCE, while exactly 11:00
                            // gives playable.
                            if (responseServerDate.after(maintenanceStartDate) && responseServerDate.before(maintenanceEndDate)) {
                                mMopServiceStatus = MOP_SERVICE_STATUS_MAINTENANCE;

                                maintenanceInfo.put("service_status", mMopServiceStatus);
                                maintenanceInfo.put("message", mMaintenanceMessage);
                            } else {
                                mMopServiceStatus = MOP_SERVICE_STATUS_PLAY_GAME_IS_POSSIBLE;

                                maintenanceInfo.put("service_status", mMopServiceStatus);
                            }
                        }

                        // The version window is checked only when the common window has not
                        // already put the service into maintenance, so the common message wins
                        // when both windows are open.
                        if (mMopServiceStatus != MOP_SERVICE_STATUS_MAINTENANCE) {
                            if (TextUtils.isEmpty(mVersionStartDate) || TextUtils.isEmpty(mVersionEndDate)) {
                                mMopServiceStatus = MOP_SERVICE_STATUS_PLAY_GAME_IS_POSSIBLE;

                                maintenanceInfo.put("service_status", mMopServiceStatus);
                            } else {
                                Date versionStartDate = Utils.convertUtcToDate(mVersionStartDate);
                                Date versionEndDate = Utils.convertUtcToDate(mVersionEndDate);

                                if (responseServerDate.after(versionStartDate) && responseServerDate.before(versionEndDate)) {
                                    mMopServiceStatus = MOP_SERVICE_STATUS_MAINTENANCE;

                                    maintenanceInfo.put("service_status", mMopServiceStatus);
                                    maintenanceInfo.put("message", mVersionMessage);
                                } else {
                                    mMopServiceStatus = MOP_SERVICE_STATUS_PLAY_GAME_IS_POSSIBLE;

                                    maintenanceInfo.put("service_status", mMopServiceStatus);
                                }
                            }
                        }
                    }
                    // Marked complete on every path, whether or not the device is whitelisted.
                    mBizProcessStep = BIZ_PROCESS_STEP_MAINTENANCE_COMPLETE;

                    // 3. 서버점검 체크
                    if (mMopServiceStatus == MOP_SERVICE_STATUS_MAINTENANCE) {
                        // Maintenance returns here without reading status_type, so an update
                        // prompt never replaces a maintenance result.
                        if (callback != null) {
                            callback.onCompleted(NcResultBuilder.buildSuccess(maintenanceInfo));
                        }
                        return;
                    }

                    // 4. 서비스 상태 체크
                    if (mSrvUpdateType == SRV_SERVICE_UPDATE_TYPE_FORCE) {
                        // Update results carry landing_url and the close_message text; landing_url
                        // is null when the service object had none.
                        mMopServiceStatus = MOP_SERVICE_STATUS_FORCE_UPDATE;

                        maintenanceInfo.put("service_status", mMopServiceStatus);
                        maintenanceInfo.put("landing_url", mLandingUrl);
                        maintenanceInfo.put("message", mServiceMessage);
                    } else if (mSrvUpdateType == SRV_SERVICE_UPDATE_TYPE_SELECT) {
                        mMopServiceStatus = MOP_SERVICE_STATUS_SELECT_UPDATE;

                        maintenanceInfo.put("service_status", mMopServiceStatus);
                        maintenanceInfo.put("landing_url", mLandingUrl);
                        maintenanceInfo.put("message", mServiceMessage);
                    } else {
                        // Any other status_type, including the default
                        // SRV_SERVICE_UPDATE_TYPE_NONE, means play is possible.
                        mMopServiceStatus = MOP_SERVICE_STATUS_PLAY_GAME_IS_POSSIBLE;

                        maintenanceInfo.put("service_status", mMopServiceStatus);
                    }

                    if (callback != null) {
                        callback.onCompleted(NcResultBuilder.buildSuccess(maintenanceInfo));
                    }

                } catch (Exception e) {
                    LogUtils.e(TAG, "Exception : ", e);
                    if (callback != null) {
                        // Parse failures are reported as INVALID_RESPONSE_DATA here, while
                        // MaintenanceHandler reports INVALID_JSON_DATA for the same kind of
                        // failure.
                        callback.onCompleted(NcResultBuilder.buildError(meta.getApiDomain(), NcError.Error.INVALID_RESPONSE_DATA));
                    }
                    return;
                }
            }

            @Override
            public void onError(HttpResponse response) {
                if (callback != null) {
                    // Every HTTP error goes straight to the callback; only the dialog path treats
                    // KEY_NOT_FOUND differently.
                    callback.onCompleted(NcResultBuilder.buildError(meta.getApiDomain(), response));
                }
            }
        });
        request.setHost(NcEnvironment.get().getConfigurationServerUrl());
        request.execute(meta);
    }

    /**
     * Posts the value from Utils.getMacAddress, along with app_id and platform_type 1, to the
     * whitelist endpoint and passes both outcomes to the given listener; with a null listener the
     * result is dropped.
     */
    private void getCheckWhitelist(final BaseHttpRequest.Listener listener, final MetaData meta) {
        String macAddress = Utils.getMacAddress(NcMobileSdk.getApplicationContext());
        NcJSONObject param = new NcJSONObject();
        param.put("app_id", NcMobileSdk.getAppIdInternal());
        param.put("platform_type", 1);
        param.put("check_value", macAddress);
        NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.APP, null);
        NcHttpRequest request = new NcHttpRequest(Request.Method.POST, "/mobile_config/v1.0/whitelist/check", param, accessToken, new BaseHttpRequest.Listener() {
            @Override
            public void onResponse(HttpResponse response) {
                if (listener != null) {
                    listener.onResponse(response);
                }
            }

            @Override
            public void onError(HttpResponse response) {
                if (listener != null) {
                    listener.onError(response);
                }
            }
        });
        request.setHost(NcEnvironment.get().getConfigurationServerUrl());
        request.execute(meta);
    }

    // show maintenance handler
    class MaintenanceHandler {
        /**
         * Decision state written by the response listener and read afterwards by
         * checkShowMaintenance, the dialogs and successResponse, so one handler serves a single
         * execute call.
         */
        int mBizProcessStep = BIZ_PROCESS_STEP_MAINTENANCE_NONE;
        boolean mSrvServiceStatus = false;
        int mMopServiceStatus = MOP_SERVICE_STATUS_NONE;
        int mSrvUpdateType = SRV_SERVICE_UPDATE_TYPE_NONE;

        /**
         * mMaintenanceMessage and mVersionMessage are candidates; mViewMaintenanceMessage gets the
         * text of whichever window matched, and mViewServiceMessage holds the close_message text
         * for update dialogs.
         */
        String mMaintenanceMessage = null;
        String mVersionMessage = null;
        String mViewServiceMessage = null;
        String mViewMaintenanceMessage = null;

        /**
         * Null until parsed; a null date turns off that window's check, as in
         * getMaintenanceProcess.
         */
        String mMaintenanceStartDate = null;
        String mMaintenanceEndDate = null;
        String mVersionStartDate = null;
        String mVersionEndDate = null;
        String mLandingUrl = null;

        /**
         * Set from the whitelist response; stays false when that request fails.
         */
        boolean mWhitelistFlag = false;

        /**
         * Inputs kept so that the later asynchronous steps can build the URL and choose messages.
         */
        String mAppId = null;
        String mAppVersion = null;
        String mLanguageCode = null;

        private NcCallback mCallback;
        /**
         * Must be able to host an AlertDialog, since every status other than playable shows a
         * dialog on it.
         */
        private Activity mActivity;
        private MetaData mMetaData;

        public MaintenanceHandler(final String appId, final String appVersion, final String languageCode, final Activity activity, final NcCallback callback, final MetaData meta) {
            this.mAppId = appId;
            this.mAppVersion = appVersion;
            this.mLanguageCode = languageCode;
            this.mCallback = callback;
            this.mActivity = activity;
            this.mMetaData = meta;
        }

        /**
         * Starts the asynchronous chain and returns before any result; the callback fires later
         * from a listener or a dialog.
         */
        public void execute() {
            showMaintenanceInfo();
        }

        /**
         * Same whitelist-then-fetch order as getMaintenanceInfo, but the flag is stored on the
         * handler for showMaintenanceProcess to read.
         */
        void showMaintenanceInfo() {
            BaseHttpRequest.Listener listener = new BaseHttpRequest.Listener() {
                @Override
                public void onResponse(HttpResponse response) {
                    NcJSONObject obj = response.getData();
                    mWhitelistFlag = obj.optString("whitelist_flag").equals("1");
                    LogUtils.d(TAG, "getCheckWhitelist result %b: ", mWhitelistFlag);
                    showMaintenanceProcess();
                }

                @Override
                public void onError(HttpResponse response) {
                    LogUtils.e(TAG, "getCheckWhitelist Error: %s", response.getError().toString());
                    showMaintenanceProcess();
                }
            };
            getCheckWhitelist(listener, mMetaData);
        }

        /**
         * Same URL, parsing and decision as getMaintenanceProcess, but the outcome goes through
         * checkShowMaintenance, and the callback gets only service_status from successResponse.
         */
        private void showMaintenanceProcess() {
            final NcJSONObject maintenanceInfo = new NcJSONObject();
            StringBuilder sb = new StringBuilder();
            sb.append("/storage/v1.0/buckets/objects;multi?");
            final String configurationBucketName = NcEnvironment.get().getConfigurationBucketName();
            final String bucketName = TextUtils.isEmpty(configurationBucketName) ? mAppId + ".Android" : configurationBucketName;
            sb.append("bucket_name=").append(Utils.UrlEncode(bucketName));
            sb.append("&object_name=").append("common");
            sb.append("&bucket_name=").append(Utils.UrlEncode(bucketName));
            sb.append("&object_name=").append(Utils.UrlEncode(mAppVersion));

            String url = sb.toString();

            NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.APP, null);
            NcHttpRequest request = new NcHttpRequest(Request.Method.GET, url, null, accessToken, null,
                    BaseHttpRequest.ResponseType.array, new BaseHttpRequest.Listener() {

                @Override
                public void onResponse(HttpResponse response) {
                    try {
                        NcJSONObject obj = response.getData();
                        JSONArray data = obj.optJSONArray(NcJSONObject.KEY_ARRAY);
                        LogUtils.d(TAG, "%s", data);
                        // Index 0 is the common object and index 1 the version object; any parse
                        // failure in this block returns early with INVALID_JSON_DATA, before any
                        // dialog is shown.
                        JSONObject commonValue = new JSONObject(data.get(0).toString());
                        JSONObject versionValue = new JSONObject(data.get(1).toString());

                        JSONObject gameMaintenance = commonValue.optJSONObject("game_maintenance");
                        if (!TextUtils.isEmpty(gameMaintenance.optString("start_date"))) {
                            mMaintenanceStartDate = gameMaintenance.optString("start_date");
                        }
                        if (!TextUtils.isEmpty(gameMaintenance.optString("end_date"))) {
                            mMaintenanceEndDate = gameMaintenance.optString("end_date");
                        }

                        NcJSONObject resMaintenanceMessage = new NcJSONObject();
                        JSONObject maintenanceMessage = gameMaintenance.optJSONObject("message");
                        if (maintenanceMessage != null) {
                            Iterator<?> iter = maintenanceMessage.keys();
                            while (iter.hasNext()) {
                                String key = iter.next().toString();
                                resMaintenanceMessage.put(key, maintenanceMessage.optString(key));
                                // The entry matching mLanguageCode is kept, and en_US is used
                                // below when nothing matches.
                                if (!TextUtils.isEmpty(mLanguageCode) && mLanguageCode.equals(key)) {
                                    mMaintenanceMessage = maintenanceMessage.optString(key);
                                }
                            }
                        }
                        if (TextUtils.isEmpty(mMaintenanceMessage)) {
                            mMaintenanceMessage = resMaintenanceMessage.optString("en_US");
                        }

                        gameMaintenance = versionValue.optJSONObject("game_maintenance");
                        if (!TextUtils.isEmpty(gameMaintenance.optString("start_date"))) {
                            mVersionStartDate = gameMaintenance.optString("start_date");
                        }
                        if (!TextUtils.isEmpty(gameMaintenance.optString("end_date"))) {
                            mVersionEndDate = gameMaintenance.optString("end_date");
                        }

                        NcJSONObject resVersionMessage = new NcJSONObject();
                        maintenanceMessage = gameMaintenance.optJSONObject("message");
                        if (maintenanceMessage != null) {
                            Iterator<?> iter = maintenanceMessage.keys();
                            while (iter.hasNext()) {
                                String key = iter.next().toString();
                                resVersionMessage.put(key, maintenanceMessage.optString(key));
                                if (!TextUtils.isEmpty(mLanguageCode) && mLanguageCode.equals(key)) {
                                    mVersionMessage = maintenanceMessage.optString(key);
                                }
                            }
                        }
                        if (TextUtils.isEmpty(mVersionMessage)) {
                            mVersionMessage = resVersionMessage.optString("en_US"); //default
                        }

                        JSONObject service = versionValue.optJSONObject("service");
                        // status and status_type are read as in getMaintenanceProcess; a
                        // non-numeric status_type throws into the catch.
                        if (!TextUtils.isEmpty(service.optString("status"))) {
                            mSrvServiceStatus = Boolean.parseBoolean(service.optString("status"));
                        }
                        if (!TextUtils.isEmpty(service.optString("status_type"))) {
                            mSrvUpdateType = Integer.parseInt(service.optString("status_type"));
                        }
                        if (!TextUtils.isEmpty(service.optString("landing_url"))) {
                            mLandingUrl = service.optString("landing_url").trim();
                        }

                        NcJSONObject resCloseMessage = new NcJSONObject();
                        JSONObject closeMessage = service.optJSONObject("close_message");
                        if (closeMessage != null) {
                            Iterator<?> iter = closeMessage.keys();
                            while (iter.hasNext()) {
                                String key = iter.next().toString();
                                resCloseMessage.put(key, closeMessage.optString(key));
                                if (!TextUtils.isEmpty(mLanguageCode) && mLanguageCode.equals(key)) {
                                    mViewServiceMessage = closeMessage.optString(key);
                                }
                            }
                        }
                        if (TextUtils.isEmpty(mViewServiceMessage)) {
                            mViewServiceMessage = resCloseMessage.optString("en_US"); //default
                        }
                    } catch (Exception e) {
                        LogUtils.e(TAG, "Exception : ", e);
                        if (mCallback != null) {
                            mCallback.onCompleted(NcResultBuilder.buildError(mMetaData.getApiDomain(), NcError.Error.INVALID_JSON_DATA));
                        }
                        return;
                    }

                    // 1. 화이트리스트 체크
                    if (mWhitelistFlag) {
                        // Whitelisted: both maintenance windows are skipped, but step 4 can still
                        // show an update dialog.
                        mMopServiceStatus = MOP_SERVICE_STATUS_PLAY_GAME_IS_POSSIBLE;
                        mBizProcessStep = BIZ_PROCESS_STEP_MAINTENANCE_COMPLETE;

                        maintenanceInfo.put("service_status", mMopServiceStatus);
                    }

                    // 2. 화이트리스트에 포함되어있지 않을 경우, 서버점검시간체크
                    if (mBizProcessStep != BIZ_PROCESS_STEP_MAINTENANCE_COMPLETE) {
                        // The server's response date is preferred, with the device clock as
                        // fallback when it cannot be parsed.
                        String str = response.getRequest().getResponseServerDate();
                        LogUtils.d(TAG, "showMaintenanceInfo [responseServerDate=%s]", str);
                        Date responseServerDate = Utils.convertRFC1123ToDate(str);
                        if(responseServerDate == null) {
                            responseServerDate = new Date(System.currentTimeMillis());
                        }


                        if (TextUtils.isEmpty(mMaintenanceStartDate) || TextUtils.isEmpty(mMaintenanceEndDate)) {
                            mMopServiceStatus = MOP_SERVICE_STATUS_PLAY_GAME_IS_POSSIBLE;
                            maintenanceInfo.put("service_status", mMopServiceStatus);
                        } else {
                            Date maintenanceStartDate = Utils.convertUtcToDate(mMaintenanceStartDate);
                            Date maintenanceEndDate = Utils.convertUtcToDate(mMaintenanceEndDate);

                            // Strict comparisons: a server time exactly at the start or end does
                            // not count as inside the window.
                            if (responseServerDate.after(maintenanceStartDate) && responseServerDate.before(maintenanceEndDate)) {
                                mMopServiceStatus = MOP_SERVICE_STATUS_MAINTENANCE;
                                maintenanceInfo.put("service_status", mMopServiceStatus);

                                // Only a matching window sets the dialog text; when both windows
                                // match, the common message is used, because the version check is
                                // then skipped.
                                mViewMaintenanceMessage = mMaintenanceMessage;
                            } else {
                                mMopServiceStatus = MOP_SERVICE_STATUS_PLAY_GAME_IS_POSSIBLE;
                                maintenanceInfo.put("service_status", mMopServiceStatus);
                            }
                        }

                        // The version window is checked only if the common window did not already
                        // give maintenance.
                        if (mMopServiceStatus != MOP_SERVICE_STATUS_MAINTENANCE) {
                            if (TextUtils.isEmpty(mVersionStartDate) || TextUtils.isEmpty(mVersionEndDate)) {
                                mMopServiceStatus = MOP_SERVICE_STATUS_PLAY_GAME_IS_POSSIBLE;
                                maintenanceInfo.put("service_status", mMopServiceStatus);
                            } else {
                                Date versionStartDate = Utils.convertUtcToDate(mVersionStartDate);
                                Date versionEndDate = Utils.convertUtcToDate(mVersionEndDate);

                                if (responseServerDate.after(versionStartDate) && responseServerDate.before(versionEndDate)) {
                                    mMopServiceStatus = MOP_SERVICE_STATUS_MAINTENANCE;
                                    maintenanceInfo.put("service_status", mMopServiceStatus);

                                    mViewMaintenanceMessage = mVersionMessage;
                                } else {
                                    mMopServiceStatus = MOP_SERVICE_STATUS_PLAY_GAME_IS_POSSIBLE;
                                    maintenanceInfo.put("service_status", mMopServiceStatus);
                                }
                            }
                        }
                    }
                    mBizProcessStep = BIZ_PROCESS_STEP_MAINTENANCE_COMPLETE;

                    // 3. 서버점검 체크
                    if (mMopServiceStatus == MOP_SERVICE_STATUS_MAINTENANCE) {
                        // Maintenance skips the update check and goes straight to the maintenance
                        // dialog.
                        checkShowMaintenance();
                        return;
                    }

                    // 4. 서비스 상태 체크
                    if (mSrvUpdateType == SRV_SERVICE_UPDATE_TYPE_FORCE) {
                        mMopServiceStatus = MOP_SERVICE_STATUS_FORCE_UPDATE;
                        maintenanceInfo.put("service_status", mMopServiceStatus);
                    } else if (mSrvUpdateType == SRV_SERVICE_UPDATE_TYPE_SELECT) {
                        mMopServiceStatus = MOP_SERVICE_STATUS_SELECT_UPDATE;
                        maintenanceInfo.put("service_status", mMopServiceStatus);
                    } else {
                        mMopServiceStatus = MOP_SERVICE_STATUS_PLAY_GAME_IS_POSSIBLE;
                        maintenanceInfo.put("service_status", mMopServiceStatus);
                    }

                    // Every path that reaches here has set a status, so checkShowMaintenance
                    // always takes one of its branches.
                    checkShowMaintenance();
                }

                @Override
                public void onError(HttpResponse response) {
                    // KEY_NOT_FOUND first shows a "not found" maintenance dialog and reports the
                    // error only after the user confirms or cancels it. Other errors go straight
                    // to the callback.
                    if (response.getError().optInt("error") == NcError.NP.KEY_NOT_FOUND) {
                        showMaintenanceErrorDialog(
                                ResourceUtils.getString(
                                        NcMobileSdk.getApplicationContext(),
                                        "ncmop_common_maintenance"),
                                ResourceUtils.getString(
                                        NcMobileSdk.getApplicationContext(),
                                        "ncmop_maintenance_not_found"), response, mMetaData);
                    } else {
                        if (mCallback != null) {
                            mCallback.onCompleted(NcResultBuilder.buildError(mMetaData.getApiDomain(), response));
                        }
                    }
                }
            });
            request.setHost( NcEnvironment.get().getConfigurationServerUrl() );
            request.execute(mMetaData);
        }

        /**
         * Maps the status to a UI action. Maintenance and force update use the one-button dialog
         * with different titles, optional update uses the two-button dialog, and playable reports
         * success without a dialog.
         */
        private void checkShowMaintenance() {
            if (mMopServiceStatus == MOP_SERVICE_STATUS_MAINTENANCE) {
                showCommonMaintenanceDialog(ResourceUtils.getString(NcMobileSdk.getApplicationContext(), "ncmop_common_maintenance"), mViewMaintenanceMessage);
            } else if (mMopServiceStatus == MOP_SERVICE_STATUS_PLAY_GAME_IS_POSSIBLE) {
                successResponse();
            } else if (mMopServiceStatus == MOP_SERVICE_STATUS_FORCE_UPDATE) {
                showCommonMaintenanceDialog(ResourceUtils.getString(NcMobileSdk.getApplicationContext(), "ncmop_common_notice"), mViewServiceMessage);
            } else if (mMopServiceStatus == MOP_SERVICE_STATUS_SELECT_UPDATE) {
                showSelectUpdateMaintenanceDialog(ResourceUtils.getString(NcMobileSdk.getApplicationContext(), "ncmop_common_notice"), mViewServiceMessage);
            }
        }

        /**
         * On confirm, the status is reported and, for a force update only, the landing URL is
         * opened; cancelling, for example with Back, reports the status but opens nothing.
         * dismiss() does not fire the cancel listener, so the callback runs once per close.
         */
        private void showCommonMaintenanceDialog(String title, String message) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setPositiveButton(
                    ResourceUtils.getString(NcMobileSdk.getApplicationContext(), "ncmop_common_confirm"),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            successResponse();
                            dialog.dismiss();

                            if (mMopServiceStatus == MOP_SERVICE_STATUS_FORCE_UPDATE) {
                                showAppStore();
                            }
                        }
                    });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    successResponse();
                }
            });
            builder.show();
        }

        /**
         * Confirm reports the status and opens the landing URL; the cancel button and Back only
         * report. In all three cases the reported status stays MOP_SERVICE_STATUS_SELECT_UPDATE.
         */
        private void showSelectUpdateMaintenanceDialog(String title, String message) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setPositiveButton(
                    ResourceUtils.getString(NcMobileSdk.getApplicationContext(), "ncmop_common_confirm"),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            successResponse();
                            dialog.dismiss();
                            showAppStore();
                        }
                    });
            builder.setNegativeButton(
                    ResourceUtils.getString(NcMobileSdk.getApplicationContext(), "ncmop_common_cancel"),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            successResponse();
                            dialog.dismiss();
                        }
                    });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    successResponse();
                }
            });
            builder.show();
        }

        /**
         * Shown for KEY_NOT_FOUND; confirm and cancel both report the original HTTP error, using
         * the domain of the meta passed in.
         */
        private void showMaintenanceErrorDialog(String title, String message, final HttpResponse response, final MetaData meta) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setPositiveButton(ResourceUtils.getString(NcMobileSdk.getApplicationContext(),
                    "ncmop_common_confirm"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    if (mCallback != null) {
                        mCallback.onCompleted(NcResultBuilder.buildError(meta.getApiDomain(), response));
                    }
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    if (mCallback != null) {
                        mCallback.onCompleted(NcResultBuilder.buildError(meta.getApiDomain(), response));
                    }
                }
            });
            builder.show();
        }

        /**
         * Opens the landing URL with ACTION_VIEW; an empty or null URL does nothing. Failures,
         * such as no app able to handle the URI, are only logged, because the callback has already
         * fired.
         */
        private void showAppStore() {
            if (TextUtils.isEmpty(mLandingUrl)) {
                return;
            }
            try {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(mLandingUrl));
                mActivity.startActivity(i);
            } catch (Exception e) {
                LogUtils.e(TAG, "showAppStore Exception", e);
            }
        }

        /**
         * Reports a new object that holds only service_status; JSONObject.put with a non-null key
         * and an int value does not throw, so the catch is never taken.
         */
        private void successResponse() {
            if (mCallback != null) {
                JSONObject response = new JSONObject();
                try {
                    response.put("service_status", mMopServiceStatus);
                } catch (JSONException ex) {
                }
                mCallback.onCompleted(NcResultBuilder.buildSuccess(response));
            }
        }
    }

    /**
     * NONE is the initial mBizProcessStep. Only MAINTENANCE_COMPLETE is set, marking that the
     * whitelist or the window checks have settled the maintenance step.
     */
    private static final int BIZ_PROCESS_STEP_MAINTENANCE_NONE = 0;
    private static final int BIZ_PROCESS_STEP_MAINTENANCE_COMPLETE = 1;
    private static final int BIZ_PROCESS_STEP_UPDATE_COMPLETE = 2;

    /**
     * Values reported to callers as service_status; NONE is only the starting value before a
     * decision.
     */
    private static final int MOP_SERVICE_STATUS_NONE = 0;
    private static final int MOP_SERVICE_STATUS_PLAY_GAME_IS_POSSIBLE = 1;
    private static final int MOP_SERVICE_STATUS_MAINTENANCE = 2;
    private static final int MOP_SERVICE_STATUS_FORCE_UPDATE = 3;
    private static final int MOP_SERVICE_STATUS_SELECT_UPDATE = 4;

    /**
     * Values compared with the server's status_type; NONE is the default when status_type is
     * absent.
     */
    private static final int SRV_SERVICE_UPDATE_TYPE_NONE = 1;
    private static final int SRV_SERVICE_UPDATE_TYPE_FORCE = 2;
    private static final int SRV_SERVICE_UPDATE_TYPE_SELECT = 3;

    /**
     * Compared with trimmed, lowercased config text in getMobileCustomData; a match turns the
     * internal log on and turns the map and custom logs off.
     */
    private static final String ENABLE_LOG_HIDDEN_KEY = "eoqkrskfk1!";
}
