package com.sybenex.android.mop;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.sybenex.android.mop.internal.EmulatorDetector;
import com.sybenex.android.mop.internal.InternalCallback;
import com.sybenex.android.mop.internal.InternalCallbackHelper;
import com.sybenex.android.mop.internal.RequestPermissionFragment;
import com.sybenex.android.mop.internal.WebViewReceiverHandler;
import com.sybenex.android.mop.internal.validate.NotEmptyValidator;
import com.sybenex.android.mop.internal.validate.NotNullValidator;
import com.sybenex.android.mop.internal.validate.Validate;
import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.NcDeviceUtils;
import com.sybenex.android.mop.utils.NcResultBuilder;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * <p/>
 * 현재환경에 따라 NC SDK 관련 기능을 수행하는 클래스이다.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class NcMobileSdk {
    private static final String TAG = "NcMobileSdk";

    // Always holds an application context, because both setters call getApplicationContext. Null
    // means neither initialize nor setApplicationContext has run.
    private static Context mContext;

    private static String mAppId;
    private static String mAppSignature;
    // Set only by updateAppVersion. When it is non-empty it overrides the stored preference in
    // getAppVersionInternal.
    private static String mAppVersion;

    private static Map<String, Object> mStoreExtraData;
    // Written only by initialize, after all of its argument checks pass.
    private static Boolean mInitialized = false;

    // Defaults to "google" until setStoreInfo replaces it. setStoreInfo accepts any value,
    // including null.
    private static String mStore = "google";

    /**
     * <pre>
     * Initializing sdk to use. ( without metadata )
     *
     * sdk 를 사용하기 위해 SDK 를 초기화한다. ( metadata 없음 )
     * Context 를 설정하고 appId, appSignature, appVersion 을 저장한다.
     * </pre>
     *
     * @param context      required field : app context
     * @param appId        required field Application ID
     * @param appSignature required field  Application Signature
     * @param appVersion   required field Application Version
     */
    public synchronized static void initialize(Context context, String appId, String appSignature, String appVersion) {
        initialize(context, appId, appSignature, appVersion, null);
    }

    /**
     * <pre>
     * Initializing sdk to use. ( with metadata )
     *
     * sdk 를 사용하기 위해 SDK 를 초기화한다. metadata 를 추가로 필요로 한다.
     * Context 를 설정하고 appId, appSignature, appVersion 을 저장한다.
     * </pre>
     *
     * @param context      required field : app context
     * @param appId        required field Application ID
     * @param appSignature required field  Application Signature
     * @param appVersion   required field Application Version
     * @param metaData     option field meta data defined by caller
     */
    public synchronized static void initialize(Context context, String appId, String appSignature, String appVersion, MetaData metaData) {
        // The context is stored before validation and before the argument checks. This lets
        // getAppVersionInternal in the log line below pass its hasContext check. Only the
        // application context is kept, so no Activity is held in this static field.
        mContext = context.getApplicationContext();
        metaData = MetaData.get(metaData).setApiInfo(TAG, "initialize", NcDomain.NcMobileSdk_Initialize);

        Validate validate = new Validate(metaData, false);
        validate.setLog("appId=%s, appVersion=%s, sdkVersion=%s", appId, getAppVersionInternal(), getSdkVersionInternal());
        if (!validate.isValid()) {
            return;
        }

        // Unlike the other entry points, initialize throws on bad arguments instead of reporting
        // through Validate. A null context fails earlier, on the getApplicationContext call above.
        notNull(context, "context");
        notNullOrEmpty(appId, "appId");
        notNullOrEmpty(appSignature, "appSignature");
        notNullOrEmpty(appVersion, "appVersion");

        mAppId = appId;

        // 개행, BEGIN, END 제외
        mAppSignature = appSignature.replaceAll("(-+BEGIN PRIVATE KEY-+\\r?\\n|-+END PRIVATE KEY-+\\r?\\n?|\\r?\\n)", "");

        // This writes only to the preference and leaves mAppVersion untouched.
        // getAppVersionInternal therefore serves this value only while updateAppVersion has not
        // set mAppVersion.
        updateAppVersionInternal(appVersion);

        updateAndroidCheckEmulator();

        LogUtils.force(TAG, "initialize[appId=%s, appVersion=%s, sdkVersion=%s]", appId, getAppVersionInternal(), getSdkVersionInternal());
        // This is set only after every check and assignment succeeds. A throw from the checks
        // above leaves the SDK marked as not initialized.
        mInitialized = true;


        ApiLogManager.get().end(metaData);
    }

    /**
     * <pre>
     *  NCSDK 에 설정된 Context 를 반환한다.
     * </pre>
     *
     * @return Application Context
     */
    public static Context getApplicationContext() {
        return mContext;
    }

    /**
     * <pre>
     * NCSDK 에 필요한 중요 application context 를 입력한다. ( without metadata )
     * 다소 중요한 정보로 application onCreate 시 설정하는 것을 추천한다.
     * </pre>
     *
     * @param context NCSDK 를 초기화하기 위한 application context
     */
    public static void setApplicationContext(Context context) {
        setApplicationContext(context, null);
    }

    /**
     * <pre>
     * NCSDK 에 필요한 중요 application context 를 입력한다. ( with metadata )
     * 다소 중요한 정보로 application onCreate 시 설정하는 것을 추천한다.
     * </pre>
     *
     * @param context  NCSDK 를 초기화하기 위한 application context
     * @param metaData option field meta data defined by caller
     */
    public static void setApplicationContext(Context context, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "setApplicationContext", NcDomain.NcMobileSdk_SetApplicationContext);

        Validate validate = new Validate(metaData, false);
        validate.addValidator(new NotNullValidator("context", context));
        if (!validate.isValid()) {
            return;
        }

        setApplicationContextInternal(context);

        ApiLogManager.get().end(metaData);
    }

    /**
     * 전달 받은 context 를 설정한다.
     *
     * @param context Application Context
     * @see #setApplicationContext(Context, MetaData)
     */
    public static void setApplicationContextInternal(Context context) {
        // Stores the application context of whatever is passed, so an Activity given here is not
        // retained.
        mContext = context.getApplicationContext();
    }

    /**
     * <pre>
     * 로그 표시 여부를 설정한다. ( without metadata )
     * </pre>
     *
     * @param isEnableLog 로그 표시 여부
     */
    public static void setEnableLog(boolean isEnableLog) {
        setEnableLog(isEnableLog, null);
    }

    /**
     * <pre>
     * 로그 표시 여부를 설정한다. ( with metadata )
     * </pre>
     *
     * @param isEnableLog 로그 표시 여부
     * @param metaData    option field meta data defined by caller
     */
    public static void setEnableLog(boolean isEnableLog, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "setEnableLog", NcDomain.NcMobileSdk_SetEnableLog);

        Validate validate = new Validate(metaData, false);
        validate.setLog("isShow=%b", isEnableLog);
        if (!validate.isValid()) {
            return;
        }

        NcEnvironment.get().setEnableLog(isEnableLog);

        ApiLogManager.get().end(metaData);
    }


    /**
     * <pre>
     * 맵 로그 표시 여부를 설정한다. ( without metadata )
     * </pre>
     *
     * @param isEnableMapLog 맵 로그 표시 여부
     */
    public static void setEnableMapLog(boolean isEnableMapLog) {
        setEnableMapLog(isEnableMapLog, null);
    }

    /**
     * <pre>
     * 맵 로그 표시 여부를 설정한다. ( with metadata )
     * </pre>
     *
     * @param isEnableMapLog 맵 로그 표시 여부
     * @param metaData       option field meta data defined by caller
     */
    public static void setEnableMapLog(boolean isEnableMapLog, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "setEnableMapLog", NcDomain.NcMobileSdk_SetEnableMapLog);

        Validate validate = new Validate(metaData, false);
        validate.setLog("setEnableMapLog=%b", isEnableMapLog);
        if (!validate.isValid()) {
            return;
        }

        NcEnvironment.get().setEnableMapLog(isEnableMapLog);

        ApiLogManager.get().end(metaData);
    }

    /**
     * <pre>
     * 서버 주소를 입력한다. ( without metadata )
     * </pre>
     *
     * @param address 주소
     */
    @Deprecated
    public static void setAddress(Map<String, String> address) {
        setAddress(address, null);
    }

    /**
     * <pre>
     * 서버 주소를 입력한다. ( with metadata )
     * </pre>
     *
     * @param address  주소
     * @param metaData option field meta data defined by caller
     */
    @Deprecated
    public static void setAddress(Map<String, String> address, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "setAddress", NcDomain.NcMobileSdk_SetAddress);

        Validate validate = new Validate(metaData, false);
        validate.setLog("address=%s", address);
        if (!validate.isValid()) {
            return;
        }

        NcEnvironment.get().setAddress(address);
        ApiLogManager.get().end(metaData);
    }

    /**
     * <pre>
     * App Version 을 갱신한다. ( without metadata )
     *
     * NCSDK 초기화 완료 후 인자로 받은 Version으로 App Version을 갱신한다.
     * NCSDK.initialize(context, appId, appSignature, appVersion) 함수를 호출하면 appVersion으로 설정된다.
     * NCSDK.updateAppVersion 함수를 호출하면 appVersion이 설정된다.
     * </pre>
     *
     * @param appVersion 갱신을 원하는 AppVersion
     */
    public static void updateAppVersion(String appVersion) {
        updateAppVersion(appVersion, null);
    }

    /**
     * <pre>
     * App Version 을 갱신한다. ( with metadata )
     *
     * NCSDK 초기화 완료 후 인자로 받은 Version으로 App Version을 갱신한다.
     * NCSDK.initialize(context, appId, appSignature, appVersion) 함수를 호출하면 appVersion으로 설정된다.
     * NCSDK.updateAppVersion 함수를 호출하면 appVersion이 설정된다.
     * </pre>
     *
     * @param appVersion 갱신을 원하는 AppVersion
     * @param metaData   option field meta data defined by caller
     */
    public static void updateAppVersion(String appVersion, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "updateAppVersion", NcDomain.NcMobileSdk_UpdateAppVersion);

        Validate validate = new Validate(metaData, false);
        validate.setLog("appVersion=%s", appVersion);
        if (!validate.isValid()) {
            return;
        }

        // Only a context is required here, so setApplicationContext alone is enough and initialize
        // need not have run.
        if (!hasContext()) {
            LogUtils.w(TAG, "updateAppVersion Error : Context is not initialized");
            return;
        }

        // Both the in-memory value and the preference are updated. The in-memory value takes
        // priority in getAppVersionInternal for the rest of this process.
        mAppVersion = appVersion;

        updateAppVersionInternal(appVersion);

        ApiLogManager.get().end(metaData);
    }

    /**
     * 내부에서 Internal 버전의 updateAppVersion 을 사용하기 위해 추가된 함수이다.
     *
     * @see #updateAppVersion(String, MetaData)
     */
    public static void updateAppVersionInternal(String appVersion) {
        NcPreference.putAppVersion(appVersion);
    }

    /**
     * <pre>
     * SDK 버전 정보를 구한다. ( without metadata )
     * </pre>
     *
     * @return SDK 의 버전
     */
    public static String getSdkVersion() {
        return getSdkVersion(null);
    }

    /**
     * <pre>
     * SDK 버전 정보를 구한다. ( with metadata )
     * </pre>
     *
     * @param metaData option field meta data defined by caller
     * @return SDK 의 버전
     */
    public static String getSdkVersion(MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "getSdkVersion", NcDomain.NcMobileSdk_GetSdkVersion);

        Validate validate = new Validate(metaData, false);
        if (!validate.isValid()) {
            return null;
        }

        String value = getSdkVersionInternal();
        LogUtils.d(TAG, "getSdkVersion[sdkVersion=%s]", value);

        ApiLogManager.get().end(value, metaData);
        return value;
    }

    /**
     * <pre>
     * 등록된 app version 을 구한다. ( without metadata )
     *</pre>
     *
     * @return Application Version
     */
    public static String getAppVersion() {
        return getAppVersion(null);
    }

    /**
     * <pre>
     * 등록된 app version 을 구한다. ( with metadata )
     * </pre>
     *
     * @param metaData option field meta data defined by caller
     * @return Application Version
     */
    public static String getAppVersion(MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "getAppVersion", NcDomain.NcMobileSdk_GetAppVersion);

        Validate validate = new Validate(metaData, false);
        if (!validate.isValid()) {
            return null;
        }

        String value = getAppVersionInternal();
        LogUtils.d(TAG, "getAppVersion[appVersion=%s]", value);

        ApiLogManager.get().end(value, metaData);
        return value;
    }

    // The lookup order is: the in-memory value set by updateAppVersion, then the stored preference
    // written by initialize or updateAppVersion, then the package's own version name. An empty
    // string at either of the first two levels falls through to the next.
    public static String getAppVersionInternal() {
        if (!hasContext()) {
            LogUtils.w(TAG, "getAppVersion Error : Context is not initialized");
            return null;
        }

        if (!TextUtils.isEmpty(mAppVersion)) {
            return mAppVersion;
        }

        String appVersionInPref = NcPreference.getAppVersion();
        if (!TextUtils.isEmpty(appVersionInPref)) {
            return appVersionInPref;
        }

        return NcDeviceUtils.getAppVersionName(mContext);
    }


    /**
     * <pre>
     * 등록된 App ID 를 구한다. ( without metadata )
     * </pre>
     *
     * @return App ID
     */
    public static String getAppId() {
        return getAppId(null);
    }

    /**
     * <pre>
     * 등록된 App ID 를 구한다. ( with metadata )
     * </pre>
     *
     * @param metaData option field meta data defined by caller
     * @return App ID
     */
    public static String getAppId(MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "getAppId", NcDomain.NcMobileSdk_GetAppId);

        Validate validate = new Validate(metaData, false);
        if (!validate.isValid()) {
            return null;
        }

        String value = getAppIdInternal();
        LogUtils.d(TAG, "getAppId[appId=%s]", value);

        ApiLogManager.get().end(value, metaData);
        return value;
    }

    /**
     * 다른 모듈의 함수를 호출해야 한다면 이 함수를 직접 호출한다.
     *
     * @see #getAppId(MetaData)
     */
    public static String getAppIdInternal() {
        return mAppId;
    }

    /**
     * <pre>
     * 등록된 App Signature 를 구한다. ( without metadata )
     * </pre>
     *
     * @return App Signature
     */
    public static String getAppSignature() {
        return getAppSignature(null);
    }

    /**
     * <pre>
     * 등록된 App Signature 를 구한다. ( with metadata )
     * </pre>
     *
     * @param metaData option field meta data defined by caller
     * @return App Signature
     */
    public static String getAppSignature(MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "getAppSignature", NcDomain.NcMobileSdk_GetAppSignature);

        Validate validate = new Validate(metaData, false);
        if (!validate.isValid()) {
            return null;
        }

        String value = getAppSignatureInternal();
        // 서명 키 값은 로그에 남기지 않는다.
        LogUtils.d(TAG, "getAppSignature");

        ApiLogManager.get().end(value, metaData);
        return value;
    }

    /**
     * 다른 모듈의 함수를 호출해야 한다면 이 함수를 직접 호출한다.
     *
     * @see #getAppSignature(MetaData)
     */
    public static String getAppSignatureInternal() {
        return mAppSignature;
    }

    /**
     * @return true : initialized / false : not initialized
     */
    public synchronized static boolean isInitialized() {
        return mInitialized;
    }

    /**
     * <pre>
     * 웹뷰를 오픈한다. ( without metadata )
     * </pre>
     *
     * @param activity 현재 액티비티
     * @param url      접속할 URL
     */
    @Deprecated
    public static void openWebView(final Activity activity, String url) {
        openWebView(activity, url, false);
    }

    /**
     * <pre>
     * 웹뷰를 오픈한다. ( without metadata )
     * </pre>
     *
     * @param activity  현재 액티비티
     * @param url       접속할 URL
     * @param needToken 토큰 필요 여부
     */
    @Deprecated
    public static void openWebView(final Activity activity, String url, boolean needToken) {
        openWebView(activity, url, needToken, null);
    }

    /**
     * <pre>
     * 웹뷰를 오픈한다. ( without metadata )
     * </pre>
     *
     * @param activity   현재 액티비티
     * @param url        접속할 URL
     * @param needToken  토큰 필요 여부
     * @param ncCallback Called when completed
     */
    public static void openWebView(final Activity activity, String url, boolean needToken, final NcCallback ncCallback) {
        openWebView(activity, url, needToken, ncCallback, null);
    }

    /**
     * <pre>
     * 웹뷰를 오픈한다. ( with metadata )
     * </pre>
     *
     * @param activity   현재 액티비티
     * @param url        접속할 URL
     * @param needToken  토큰 필요 여부
     * @param ncCallback Called when completed
     * @param metaData   option field meta data defined by caller
     */
    public static void openWebView(final Activity activity, String url, boolean needToken, final NcCallback ncCallback, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "openWebView", NcDomain.NcMobileSdk_OpenWebView);

        final NcCallback wrapped = ApiLogHelper.wrap(ncCallback, metaData);

        Validate validate = new Validate(wrapped, metaData);
        validate.setLog("url=%s, authRequired=%b", url, needToken);
        validate.addValidator(new NotNullValidator("activity", activity));
        if (!validate.isValid()) {
            return;
        }

        // The internal callback is registered before the web view screen is started. It reports
        // plain success whatever parameters it receives.
        InternalCallbackHelper.get().registerCallback(InternalCallbackHelper.CallbackId.OPEN_WEB_VIEW, new InternalCallback() {
            @Override
            public Object callback(Object... param) {
                if (wrapped != null) {
                    wrapped.onCompleted(NcResultBuilder.buildSuccess());
                }
                return null;
            }
        });

        Bundle fragmentArgs = new Bundle();
        fragmentArgs.putInt("extra_action", NcWebViewFragment.ACTION_CUSTOM_URL);
        fragmentArgs.putString("extra_key_custom_url", url);
        fragmentArgs.putBoolean("extra_key_custom_auth_required", needToken);
        fragmentArgs.putSerializable("extra_key_custom_metadata", metaData);
        Utils.startNcActivity(activity, NcWebViewFragment.class, fragmentArgs);
    }

    /**
     * <pre>
     * SMS 기능을 사용할 수 있는지 여부를 파악한다. ( without metadata )
     *
     * 전화번호가 있고 국가 코드가 KR 인 경우에만 사용할 수 있다.
     * </pre>
     */
    @Deprecated
    public static boolean isSmsAvailable() {
        return isSmsAvailable(null);
    }

    /**
     * <pre>
     * SMS 기능을 사용할 수 있는지 여부를 파악한다. ( with metadata )
     *
     * 전화번호가 있고 국가 코드가 KR 인 경우에만 사용할 수 있다.
     * </pre>
     *
     * @param metaData option field meta data defined by caller
     */
    public static boolean isSmsAvailable(MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "isSmsAvailable", NcDomain.NcMobileSdk_IsSmsAvailable);

        Validate validate = new Validate(metaData, false);
        if (!validate.isValid()) {
            return false;
        }

        if (!hasContext()) {
            LogUtils.w(TAG, "isSmsAvailable Error : Context is not initialized");
            return false;
        }

        // The phone number is stored for SMS reception on every call, even when the result below
        // is false.
        String phoneNumber = Utils.getPhoneNumber(getApplicationContext());
        NcPreference.putPhoneNumberForSmsReception(phoneNumber);

        String countryCode = Utils.getCountryCode(mContext);

        // SMS is available only when a phone number is present and the country code is exactly
        // "KR".
        boolean value = !TextUtils.isEmpty(phoneNumber) && "KR".equals(countryCode);

        LogUtils.d(TAG, "isSmsAvailable[isAvailable=%b]", value);

        ApiLogManager.get().end(value, metaData);
        return value;
    }

    /**
     * <pre>
     * SMS 수신 여부를 설정한다. ( without metadata )
     * </pre>
     *
     * @param enable true : SMS 수신 , false : SMS 미수신
     */
    @Deprecated
    public static void setSmsReceptionEnabled(boolean enable) {
        setSmsReceptionEnabled(enable, null);
    }

    /**
     * <pre>
     * SMS 수신 여부를 설정한다. ( with metadata )
     * </pre>
     *
     * @param enable   true : SMS 수신 , false : SMS 미수신
     * @param metaData option field meta data defined by caller
     */
    @Deprecated
    public static void setSmsReceptionEnabled(boolean enable, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "setSmsReceptionEnabled", NcDomain.NcMobileSdk_SetSmsReceptionEnabled);

        Validate validate = new Validate(metaData, false);
        validate.setLog("enable=%b", enable);
        if (!validate.isValid()) {
            return;
        }

        if (!hasContext()) {
            LogUtils.w(TAG, "setSmsReceptionEnabled Error : Context is not initialized");
            return;
        }

        NcPreference.putSmsReceptionAgreement(enable);

        ApiLogManager.get().end(metaData);
    }

    /**
     * <pre>
     *  사용자 디바이스 ID 를 구한다. ( without metadata )
     * </pre>
     *
     * @return Device ID
     */
    @Deprecated
    public static String getDeviceId() {
        return getDeviceId(null);
    }

    /**
     * <pre>
     *  사용자 디바이스 ID 를 구한다. ( with metadata )
     * </pre>
     *
     * @param metaData option field meta data defined by caller
     * @return Device ID
     */
    @Deprecated
    public static String getDeviceId(MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "getDeviceId", NcDomain.NcMobileSdk_GetDeviceId);

        Validate validate = new Validate(metaData, false);
        if (!validate.isValid()) {
            return null;
        }

        if (!hasContext()) {
            LogUtils.w(TAG, "getDeviceId Error : Context is not initialized");
            return null;
        }

        String value = Utils.getDeviceGuid(getApplicationContext());
        LogUtils.d(TAG, "getDeviceId[deviceId=%s]", value);

        ApiLogManager.get().end(value, metaData);

        return value;
    }

    /**
     * <pre>
     * 런타임 권한을 체크한다. ( without metadata ) - 안드로이드 6.0 이상 전용
     * 단 하나의 권한만 요청할 때 사용한다.
     * </pre>
     *
     * @param activity   현재 액티비티
     * @param permission 요청하는 권한
     */
    public static void checkRuntimePermission(Activity activity, String permission, NcCallback ncCallback) {
        checkRuntimePermission(activity, permission, ncCallback, null);
    }

    /**
     * <pre>
     * 런타임 권한을 체크한다. ( with metadata ) - 안드로이드 6.0 이상 전용
     * 단 하나의 권한만 요청할 때 사용한다.
     * </pre>
     *
     * @param activity   현재 액티비티
     * @param permission 요청하는 권한
     * @param metaData   option field meta data defined by caller
     */
    public static void checkRuntimePermission(Activity activity, String permission, NcCallback callback, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "checkRuntimePermissions", NcDomain.NcMobileSdk_CheckRuntimePermission);
        checkRuntimePermissions(activity, new String[]{permission}, callback, metaData);
    }

    /**
     * <pre>
     * 런타임 권한을 체크한다. ( without metadata )- 안드로이드 6.0 이상 전용
     * 여러 권한을 요청할 때 사용한다.
     * </pre>
     *
     * @param activity    현재 액티비티
     * @param permissions 요청하는 권한들
     */
    public static void checkRuntimePermissions(Activity activity, String[] permissions, NcCallback ncCallback) {
        checkRuntimePermissions(activity, permissions, ncCallback, null);
    }

    /**
     * <pre>
     * 런타임 권한을 체크한다. ( with metadata ) - 안드로이드 6.0 이상 전용
     * 여러 권한을 요청할 때 사용한다.
     * </pre>
     *
     * @param activity    현재 액티비티
     * @param permissions 요청하는 권한들
     * @param metaData    option field meta data defined by caller
     */
    public static void checkRuntimePermissions(Activity activity, final String[] permissions, NcCallback ncCallback, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "checkRuntimePermissions", NcDomain.NcMobileSdk_CheckRuntimePermissions);

        final NcCallback finalNcCallback = ApiLogHelper.wrap(ncCallback, metaData);

        Validate validate = new Validate(finalNcCallback, metaData, false);
        if (permissions != null) {
            validate.setLog("permissions=%s", Arrays.toString(permissions));
        } else {
            validate.setLog("permissions=null");
        }
        validate.addValidator(new NotNullValidator("activity", activity));
        if (!validate.isValid()) {
            return;
        }

        // Android 6.0 미만은 true 나 마찬가지 인 경우.
        // Android 6.0 이상이지만 targetSdkVersion이 23 미만인 edge case 는 동적 권한 획득에서 제외한다.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && NcDeviceUtils.getTargetSdkVersion(activity) >= Build.VERSION_CODES.M) {

            try {
                boolean allGranted = true;

                // An empty array leaves allGranted true, so the callback gets the all-granted
                // result at once and no request screen is started.
                for (String permission : permissions) {
                    int result = ActivityCompat.checkSelfPermission(activity, permission);
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        allGranted = false;
                    }
                }

                // When even one permission is missing, the whole array is passed on below,
                // including permissions already granted.
                if (allGranted) {
                    if (finalNcCallback != null) {
                        finalNcCallback.onCompleted(RequestPermissionFragment.buildSuccessAllGrantedPermission(permissions));
                    }

                    return;
                }
            } catch (NoSuchMethodError e) {
                if (finalNcCallback != null) {
                    finalNcCallback.onCompleted(RequestPermissionFragment.buildSuccessLowerApi23());
                }

                return;
            }

            try {
                requestPermission(activity, permissions, finalNcCallback);
            } catch (IllegalArgumentException e) {
                if (finalNcCallback != null) {
                    finalNcCallback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), NcError.Error.INVALID_PERMISSION));
                }

            } catch (Exception e) {
                if (finalNcCallback != null) {
                    finalNcCallback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), NcError.Error.UNKNOWN));
                }
            }
        } else {
            if (finalNcCallback != null) {
                finalNcCallback.onCompleted(RequestPermissionFragment.buildSuccessLowerApi23());
            }
        }
    }

    // The request runs in a separate screen, and its result comes back through the
    // REQUEST_PERMISSIONS internal callback. That callback is registered before the screen is
    // started so that it is in place when the result arrives.
    private static void requestPermission(Activity activity, String[] permissions, final NcCallback ncCallback) {
        InternalCallback callback = new InternalCallback() {
            @Override
            public Object callback(Object... param) {
                if (ncCallback != null) {
                    try {
                        // The callback expects an NcResult as the first parameter. If the
                        // parameter is missing or of another type, the exception is logged and the
                        // caller's callback is not invoked.
                        NcResult result = (NcResult) param[0];
                        ncCallback.onCompleted(result);
                    } catch (Exception e) {
                        LogUtils.e(TAG, "Exception : ", e);
                    }
                }
                return null;
            }
        };

        InternalCallbackHelper.get().registerCallback(InternalCallbackHelper.CallbackId.REQUEST_PERMISSIONS, callback);

        Bundle fragmentArgs = new Bundle();
        fragmentArgs.putStringArray("extra_key_permissions", permissions);
        // Only the permission array is passed to the request screen. The result travels back
        // through the callback registered above.
        Utils.startNcActivity(activity, RequestPermissionFragment.class, fragmentArgs);
    }

    // The forced error applies only when initialize has completed, a context is set, and the app
    // runs in debug mode. In every other case this returns false, whatever the flag holds.
    static boolean isForceErrorPayComplete() throws Exception {
        if (!mInitialized || mContext == null) {
            return false;
        }

        if (!NcDeviceUtils.isDebugMode(mContext)) {
            return false;
        }

        return FORCE_ERROR_PAY_COMPLETE;
    }

    private static boolean FORCE_ERROR_PAY_COMPLETE = false;

    /**
     * <pre>
     * 강제로 결제완료 실패 처리를 테스트를 위한 Flag
     * 디버그모드 일 때만 동작 함
     * </pre>
     * @param forceErrorPayComplete 강제로 결제 완료 실패 처리 설정 기본값 :false
     */
    public static void setForceErrorPayComplete(boolean forceErrorPayComplete) {
        // The flag is stored even outside debug mode. isForceErrorPayComplete ignores it there.
        FORCE_ERROR_PAY_COMPLETE = forceErrorPayComplete;

        // isDebugMode can throw, so the log call is wrapped in a try. A failure is only logged and
        // does not undo the flag.
        try {
            LogUtils.force(TAG, "setForceErrorPayComplete[forceErrorPayComplete=%s, isDebugMode=%s]",
                    forceErrorPayComplete, NcDeviceUtils.isDebugMode(mContext));
        } catch (Exception e) {
            LogUtils.w(TAG, "Exception : ", e);
        }
    }

    /**
     * <pre>
     * OS 및 디바이스가 설정한 Locale 의 Language 를 구한다. ( without metadata )
     * </pre>
     *
     * @return 언어
     */
    @Deprecated
    public static String getDeviceLanguageCode() {
        return getDeviceLanguageCode(null);
    }

    /**
     * <pre>
     * OS 및 디바이스가 설정한 Locale 의 Language 를 구한다. ( with metadata )
     * </pre>
     *
     * @param metaData option field meta data defined by caller
     * @return 언어
     */
    @Deprecated
    public static String getDeviceLanguageCode(MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "getDeviceLanguageCode", NcDomain.NcMobileSdk_GetDeviceLanguageCode);

        Validate validate = new Validate(metaData, false);
        if (!validate.isValid()) {
            return null;
        }

        if (!hasContext()) {
            LogUtils.w(TAG, "getDeviceLanguageCode Error : Context is not initialized");
            return null;
        }

        String locale = Utils.getDeviceLanguageCode();
        LogUtils.d(TAG, "getDeviceLanguageCode[languageCode=%s]", locale);

        ApiLogManager.get().end(locale, metaData);
        return locale;
    }

    /**
     * <pre>
     * 모바일 국가 코드를 반환한다. ( without metadata )
     * </pre>
     *
     * @return mobile country code
     */
    @Deprecated
    public static String getMobileCountryCode() {
        return getMobileCountryCode(null);
    }

    /**
     * <pre>
     * 모바일 국가 코드를 반환한다. ( with metadata )
     * </pre>
     *
     * @param metaData option field meta data defined by caller
     * @return mobile country code
     */
    @Deprecated
    public static String getMobileCountryCode(MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "getMobileCountryCode", NcDomain.NcMobileSdk_GetMobileCountryCode);

        Validate validate = new Validate(metaData, false);
        if (!validate.isValid()) {
            return null;
        }

        if (!hasContext()) {
            LogUtils.w(TAG, "getMobileCountryCode Error : Context is not initialized");
            return null;
        }

        String value = Utils.getMobileCountryCode(getApplicationContext());
        LogUtils.d(TAG, "getMobileCountryCode[countryCode=%s]", value);

        ApiLogManager.get().end(value, metaData);

        return value;
    }

    /**
     * <pre>
     * SIM 국가 코드를 반환한다. ( without metadata )
     * </pre>
     *
     * @return sim country code
     */
    @Deprecated
    public static String getSimCountryCode() {
        return getSimCountryCode(null);
    }

    /**
     * <pre>
     * SIM 국가 코드를 반환한다. ( with metadata )
     * </pre>
     *
     * @param metaData metaData defined by caller
     * @return sim country code
     */
    @Deprecated
    public static String getSimCountryCode(MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "getSimCountryCode", NcDomain.NcMobileSdk_GetSimCountryCode);

        Validate validate = new Validate(metaData, false);
        if (!validate.isValid()) {
            return null;
        }

        if (!hasContext()) {
            LogUtils.w(TAG, "getSimCountryCode Error : Context is not initialized");
            return null;
        }

        String value = Utils.getSimCountryCode(getApplicationContext());
        LogUtils.d(TAG, "getSimCountryCode[simCountryCode=%s]", value);

        ApiLogManager.get().end(value, metaData);
        return value;
    }

    // Matching is exact and case sensitive against the list. For example, "ko_KR" gives new
    // Locale("ko", ""), and "pt_PT" gives "pt" with no country. "ko", "ko-KR", "fr_FR" and null
    // all fall back to Locale.ENGLISH.
    private static Locale getLocaleFromSupportedLanguage(String languageCode) {

        List<String> supportedLanguage = Arrays.asList("en_US",
                "ja_JP",
                "ko_KR",
                "zh_CN",
                "zh_TW",
                "ru_RU",
                "id_ID",
                "th_TH",
                "tr_TR",
                "it_IT",
                "de_DE",
                "es_ES",
                "pt_PT");

        Locale result = Locale.ENGLISH;

        if (supportedLanguage.contains(languageCode)) {
            // The two Chinese codes map to the country-specific constants, whose country part
            // distinguishes them. The generic branch below keeps only the first two letters and
            // would give the same locale for both.
            if (TextUtils.equals(languageCode, "zh_CN")) {
                result = Locale.SIMPLIFIED_CHINESE;
            } else if (TextUtils.equals(languageCode, "zh_TW")) {
                result = Locale.TRADITIONAL_CHINESE;
            } else {
                String language = languageCode.substring(0, 2);
                result = new Locale(language, "");
            }
        }

        return result;
    }

    /**
     * <pre>
     * NCSDK 에서 사용하는 언어를 변경한다. ( without metadata )
     *
     *  한국(ko_KR)
     *  미국(en_US)
     *  일본(ja_JP)
     *  중국(zh_CN)
     *  대만(zh_TW)
     *  러시아(ru_RU)
     *  인도네시아(id_ID)
     *  태국(th_TH)
     *  터키(tr_TR)
     *  이태리(it_IT)
     *  독일(de_DE)
     *  스페인(es_ES)
     *  포르투갈(pt_PT)
     *
     *  을 지원하고 그 이외 국가는 영문으로 표시한다.
     * </pre>
     *
     * @param languageCode 언어 코드
     */
    public static void setLanguageCode(String languageCode) {
        setLanguageCode(languageCode, null);
    }

    /**
     * <pre>
     * NCSDK 에서 사용하는 언어를 변경한다. ( with metadata )
     *
     *  한국(ko_KR)
     *  미국(en_US)
     *  일본(ja_JP)
     *  중국(zh_CN)
     *  대만(zh_TW)
     *  러시아(ru_RU)
     *  인도네시아(id_ID)
     *  태국(th_TH)
     *  터키(tr_TR)
     *  이태리(it_IT)
     *  독일(de_DE)
     *  스페인(es_ES)
     *  포르투갈(pt_PT)
     *
     *  을 지원하고 그 이외 국가는 영문으로 표시한다.
     * </pre>
     *
     * @param languageCode 언어 코드
     * @param metaData     metaData defined by caller
     */
    public static void setLanguageCode(String languageCode, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "setLanguageCode", NcDomain.NcMobileSdk_SetLanguageCode);

        Validate validate = new Validate(metaData, false);
        validate.setLog("languageCode=%s", languageCode);
        if (!validate.isValid()) {
            return;
        }

        if (!hasContext()) {
            LogUtils.w(TAG, "setLanguageCode Error : Context is not initialized");
            return;
        }

        // Stays ENGLISH if the mapping throws before it is reassigned.
        Locale locale = Locale.ENGLISH;

        try {
            // The raw code is stored before it is mapped to a locale. An unsupported code is still
            // stored, and getLanguageCodeInternal returns it as given, while the resources switch
            // to English.
            NcPreference.putLanguageCode(languageCode);
            locale = NcMobileSdk.getLocaleFromSupportedLanguage(languageCode);

            LogUtils.d(TAG, "setLanguageCode locale : " + locale.toString());

            Resources resources = getApplicationContext().getResources();
            DisplayMetrics dm = resources.getDisplayMetrics();
            Configuration config = resources.getConfiguration();

            // This changes the locale of the application-wide Resources, not only this SDK's
            // strings.
            config.locale = locale;
            resources.updateConfiguration(config, dm);
        } catch (Exception e) {
            LogUtils.e(TAG, "setLanguageCode Exception : " + e.toString());
        }

        ApiLogManager.get().end(metaData);
    }

    /**
     * <pre>
     * NCSDK 에서 사용할 언어 코드를 확인한다. ( without metadata )
     * 설정된 언어 코드가 없으면 기본적으로 영어(en_US)를 반환한다.
     * </pre>
     *
     * @return 언어 코드
     */
    public static String getLanguageCode() {
        return getLanguageCode(null);
    }

    /**
     * <pre>
     * NCSDK 에서 사용할 언어 코드를 확인한다. ( with metadata )
     * 설정된 언어 코드가 없으면 기본적으로 영어(en_US)를 반환한다.
     * </pre>
     *
     * @param metaData option field meta data defined by caller
     * @return 언어 코드
     */
    public static String getLanguageCode(MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "getLanguageCode", NcDomain.NcMobileSdk_GetLanguageCode);

        Validate validate = new Validate(metaData, false);
        if (!validate.isValid()) {
            return null;
        }

        if (!hasContext()) {
            LogUtils.w(TAG, "getLanguageCode Error : Context is not initialized");
            return null;
        }

        String languageCode = getLanguageCodeInternal();
        LogUtils.d(TAG, "getLanguageCode[languageCode=%s]", languageCode);

        ApiLogManager.get().end(languageCode, metaData);
        return languageCode;
    }

    /**
     * 내부에서 Internal 버전의 getLanguageCode 를 사용하기 위해 추가된 함수이다.
     *
     * @see #getLanguageCode(MetaData)
     */
    public static String getLanguageCodeInternal() {
        if (!hasContext()) {
            LogUtils.w(TAG, "getLanguageCode Error : Context is not initialized");
            return null;
        }

        String value = NcPreference.getLanguageCode();
        // Returns "en_US" when nothing has been stored, for both null and an empty string.
        if (TextUtils.isEmpty(value)) {
            value = "en_US";
        }

        LogUtils.d(TAG, "getLanguageCode{languageCode=%s}", value);

        return value;
    }

    /**
     * <pre>
     * 작성된 regionCode 를 설정한다. ( without metadata )
     * </pre>
     *
     * @param regionCode Region Code
     */
    @Deprecated
    public static void setRegion(String regionCode) {
        setRegion(regionCode, null);
    }

    /**
     * <pre>
     * 작성된 regionCode 를 설정한다. ( with metadata )
     * </pre>
     *
     * @param regionCode Region Code
     * @param metaData   metaData defined by caller
     */
    @Deprecated
    public static void setRegion(String regionCode, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "setRegion", NcDomain.NcMobileSdk_SetRegion);

        Validate validate = new Validate(metaData, false);
        validate.setLog("region=%s", regionCode);
        if (!validate.isValid()) {
            return;
        }

        if (!hasContext()) {
            LogUtils.w(TAG, "setRegion Error : Context is not initialized");
            return;
        }

        NcPreference.putRegion(regionCode);

        ApiLogManager.get().end(metaData);
    }

    /**
     * <pre>
     * 작성된 countryCode 를 반환한다. ( without metadata )
     * </pre>
     *
     * @return country code
     */
    public static String getCountryCode() {
        return getCountryCode(null);
    }

    /**
     * <pre>
     * 작성된 countryCode 를 반환한다. ( with metadata )
     * </pre>
     *
     * @param metaData option field meta data defined by caller
     * @return country code
     */
    public static String getCountryCode(MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "getCountryCode", NcDomain.NcMobileSdk_GetCountryCode);

        Validate validate = new Validate(metaData, false);
        if (!validate.isValid()) {
            return null;
        }

        if (!hasContext()) {
            LogUtils.w(TAG, "getCountryCode Error : Context is not initialized");
            return null;
        }

        String countryCode = getCountryCodeInternal();
        LogUtils.d(TAG, "getCountryCode[countryCode=%s]", countryCode);

        ApiLogManager.get().end(countryCode, metaData);

        return countryCode;
    }

    /**
     * 내부에서 Internal 버전의 getCountryCode 사용하기 위해 추가된 함수이다.
     *
     * @see #getCountryCode(MetaData)
     */
    public static String getCountryCodeInternal() {
        if (!hasContext()) {
            LogUtils.w(TAG, "getCountryCode Error : Context is not initialized");
            return null;
        }

        // The stored value is used as long as it is non-empty. Only an empty or missing value
        // triggers a fresh lookup.
        String value = NcPreference.getCountryCode();
        if (TextUtils.isEmpty(value)) {
            value = refreshCountryCodeInternal();
        }

        LogUtils.d(TAG, "getCountryCode{countryCode=%s}", value);

        return value;
    }

    /**
     * <pre>
     * 최신 countryCode 를 구해 저장하고 반환한다. ( without metadata )
     * </pre>
     *
     * @return country code
     */
    public static String refreshCountryCode() {
        return refreshCountryCode(null);
    }

    /**
     * <pre>
     * 최신 countryCode 를 구해 저장하고 반환한다. ( with metadata )
     * </pre>
     *
     * @param metaData option field meta data defined by caller
     * @return country code
     */
    public static String refreshCountryCode(MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "refreshCountryCode", NcDomain.NcMobileSdk_RefreshCountryCode);

        Validate validate = new Validate(metaData, false);
        if (!validate.isValid()) {
            return null;
        }

        if (!hasContext()) {
            LogUtils.w(TAG, "refreshCountryCode Error : Context is not initialized");
            return null;
        }

        String countryCode = refreshCountryCodeInternal();
        LogUtils.d(TAG, "refreshCountryCode[refreshCountryCode=%s]", countryCode);

        ApiLogManager.get().end(countryCode, metaData);

        return countryCode;
    }

    /**
     * 내부에서 Internal 버전의 refreshCountryCode 를 사용하기 위해 추가된 함수이다.
     *
     * @see #refreshCountryCode(MetaData)
     */
    public static String refreshCountryCodeInternal() {
        if (!hasContext()) {
            LogUtils.w(TAG, "refreshCountryCode Error : Context is not initialized");
            return null;
        }

        String countryCode = null;

        try {
            countryCode = Utils.getCountryCode(getApplicationContext());

            // Only a non-empty result is stored. An empty lookup is retried on the next
            // getCountryCodeInternal call instead of being cached.
            if (!TextUtils.isEmpty(countryCode)) {
                NcPreference.putCountryCode(countryCode);
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "refreshCountryCode Exception : ", e);
        }

        LogUtils.d(TAG, "refreshCountryCode{countryCode=%s}", countryCode);

        return countryCode;
    }

    /**
     * <pre>
     * 접속 서버에 대한 환경 정보를 설정한다. ( without metadata )
     * </pre>
     *
     * @param environment Map 형태로 key value 를 통해 필요한 값 정보를 보내서 설정한다.
     * @return 성공여부
     */
    public static boolean setEnvironment(Map<String, String> environment) {
        return setEnvironment(environment, null);
    }

    /**
     * <pre>
     * 접속 서버에 대한 환경 정보를 설정한다. ( with metadata )
     * </pre>
     *
     * @param environment Map 형태로 key value 를 통해 필요한 값 정보를 보내서 설정한다.
     * @param metaData    option field meta data defined by caller
     * @return 성공여부
     */
    public static boolean setEnvironment(Map<String, String> environment, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "setEnvironment", NcDomain.NcMobileSdk_SetEnvironment);

        Validate validate = new Validate(metaData, false);
        if (environment != null) {
            validate.setLog("environment=%s", environment.toString());
        } else {
            validate.setLog("environment=null");
        }
        if (!validate.isValid()) {
            return false;
        }

        // Returns false both when validation fails above and when NcEnvironment rejects the map.
        boolean ret = NcEnvironment.get().setEnvironment(environment);
        LogUtils.d(TAG, "setEnvironment[isSuccess=%b]", ret);

        ApiLogManager.get().end(ret, metaData);

        return ret;
    }

    /**
     * <pre>
     * 접속 서버에 대한 환경 정보를 구한다. ( without metadata )
     * </pre>
     *
     * @return 접속 서버에 대한 환경 정보
     */
    public static Map<String, String> getEnvironment() {
        return getEnvironment(null);
    }

    /**
     * <pre>
     * 접속 서버에 대한 환경 정보를 구한다. ( with metadata )
     * </pre>
     *
     * @param metaData option field meta data defined by caller
     * @return 접속 서버에 대한 환경 정보
     */
    public static Map<String, String> getEnvironment(MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "getEnvironment", NcDomain.NcMobileSdk_GetEnvironment);

        Validate validate = new Validate(metaData, false);
        if (!validate.isValid()) {
            return null;
        }

        Map<String, String> value = NcEnvironment.get().getEnvironment();
        LogUtils.d(TAG, "getEnvironment[environment=%s]", value);

        ApiLogManager.get().end(value, metaData);
        return value;
    }

    /**
     * <pre>
     * 전체 NcConfiguration 정보를 가지고 온다. ( without metadata )
     * </pre>
     *
     * @param appVersion      여기서 값이 없다면 App Version 을 사용한다.
     * @param customFieldKeys (optional) 요청할 custom field key 목록
     * @param ncCallback      Called when completed
     */
    @Deprecated
    public static void getConfiguration(String appVersion, List<String> customFieldKeys, NcCallback ncCallback) {
        getConfiguration(appVersion, customFieldKeys, ncCallback, null);
    }

    /**
     * <pre>
     * 전체 NcConfiguration 정보를 가지고 온다. ( with metadata )
     * </pre>
     *
     * @param appVersion      여기서 값이 없다면 App Version 을 사용한다.
     * @param customFieldKeys (optional) 요청할 custom field key 목록
     * @param ncCallback      Called when completed
     * @param metaData        option field meta data defined by caller
     */
    @Deprecated
    public static void getConfiguration(String appVersion, List<String> customFieldKeys, final NcCallback ncCallback, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "getConfiguration", NcDomain.NcMobileSdk_GetConfiguration);

        final NcCallback finalNcCallback = ApiLogHelper.wrap(ncCallback, metaData);

        Validate validate = new Validate(finalNcCallback, metaData);
        validate.setLog("appVersion=%s, customFieldKeys=%s", appVersion, customFieldKeys);
        if (!validate.isValid()) {
            return;
        }

        if (TextUtils.isEmpty(appVersion)) {
            appVersion = getAppVersionInternal();
        }

        // The app ID is upper-cased before the request, so initialize must have set it before this
        // call. An empty appVersion falls back to getAppVersionInternal, which may itself return
        // null without a context.
        ConfigurationManager.get().getConfiguration(getAppIdInternal().toUpperCase(), appVersion, customFieldKeys, finalNcCallback, metaData);
    }

    /**
     * <pre>
     * 점검 정보를 가지고 온다. ( without metadata )
     * </pre>
     *
     * @param appVersion   여기서 값이 없다면 App Version 을 사용한다.
     * @param languageCode 언어 코드
     * @param ncCallback   Called when completed
     */
    @Deprecated
    public static void getMaintenanceInfo(String appVersion, String languageCode, NcCallback ncCallback) {
        getMaintenanceInfo(appVersion, languageCode, ncCallback, null);
    }

    /**
     * <pre>
     * 점검 정보를 가지고 온다. ( with metadata )
     * </pre>
     *
     * @param appVersion   여기서 값이 없다면 App Version 을 사용한다.
     * @param languageCode 언어 코드
     * @param ncCallback   Called when completed
     * @param metaData     option field meta data defined by caller
     */
    @Deprecated
    public static void getMaintenanceInfo(String appVersion, String languageCode, final NcCallback ncCallback, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "getMaintenanceInfo", NcDomain.NcMobileSdk_GetMaintenanceInfo);

        final NcCallback finalNcCallback = ApiLogHelper.wrap(ncCallback, metaData);

        Validate validate = new Validate(finalNcCallback, metaData);
        validate.setLog("appVersion=%s, languageCode=%s", appVersion, languageCode);
        if (!validate.isValid()) {
            return;
        }

        if (TextUtils.isEmpty(appVersion)) {
            appVersion = getAppVersionInternal();
        }

        // Uses the same upper-cased app ID and app version fallback as getConfiguration.
        ConfigurationManager.get().getMaintenanceInfo(getAppIdInternal().toUpperCase(), appVersion, languageCode, finalNcCallback, metaData);
    }

    /**
     * <pre>
     * 점검 정보를 띄운다. ( without metadata )
     * </pre>
     *
     * @param activity     현재 activity
     * @param appVersion   여기서 값이 없다면 App Version 을 사용한다.
     * @param languageCode 언어 코드
     * @param ncCallback   Called when completed
     */
    @Deprecated
    public static void showMaintenanceInfo(Activity activity, String appVersion, String languageCode, NcCallback ncCallback) {
        showMaintenanceInfo(activity, appVersion, languageCode, ncCallback, null);
    }

    /**
     * <pre>
     * 점검 정보를 띄운다. ( with metadata )
     * </pre>
     *
     * @param activity     현재 activity
     * @param appVersion   여기서 값이 없다면 App Version 을 사용한다.
     * @param languageCode 언어 코드
     * @param ncCallback   Called when completed
     * @param metaData     option field meta data defined by caller
     */
    @Deprecated
    public static void showMaintenanceInfo(Activity activity, String appVersion, String languageCode, final NcCallback ncCallback, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "showMaintenanceInfo", NcDomain.NcMobileSdk_ShowMaintenanceInfo);

        final NcCallback finalNcCallback = ApiLogHelper.wrap(ncCallback, metaData);

        Validate validate = new Validate(finalNcCallback, metaData);
        validate.setLog("appVersion=%s, languageCode=%s", appVersion, languageCode);
        validate.addValidator(new NotNullValidator("activity", activity));
        if (!validate.isValid()) {
            return;
        }

        if (TextUtils.isEmpty(appVersion)) {
            appVersion = getAppVersionInternal();
        }

        // Uses the same upper-cased app ID and app version fallback as getConfiguration.
        ConfigurationManager.get().showMaintenanceInfo(getAppIdInternal().toUpperCase(), appVersion, languageCode, activity, finalNcCallback, metaData);
    }

    /**
     * <pre>
     * Configuration Server 주소를 설정한다. ( without metadata )
     * </pre>
     *
     * @param configurationServerUrl Configuration Server 주소
     */
    @Deprecated
    public static void setConfigurationServerUrl(String configurationServerUrl) {
        setConfigurationServerUrl(configurationServerUrl, null);
    }

    /**
     * @param configurationServerUrl Configuration Server 주소
     * @param bucketName             bucket 이름
     */
    @Deprecated
    public static void setConfigurationServerUrl(String configurationServerUrl, String bucketName) {
        setConfigurationServerUrl(configurationServerUrl, bucketName, null);
    }

    /**
     * <pre>
     * Configuration Server 주소를 설정한다. ( with metadata )
     * </pre>
     * @param configurationServerUrl Configuration Server 주소
     * @param bucketName             bucket 이름
     * @param metaData               option field meta data defined by caller
     */
    @Deprecated
    public static void setConfigurationServerUrl(String configurationServerUrl, String bucketName, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "setConfigurationServerUrl", NcDomain.NcMobileSdk_SetConfigurationServerUrl);

        Validate validate = new Validate(metaData, false);
        validate.setLog("bucketName=%s", bucketName);
        // An empty URL fails validation, and then neither the URL nor the bucket name is changed.
        // A null bucket name is not checked and is passed on as given.
        validate.addValidator(new NotEmptyValidator("configurationServerUrl", configurationServerUrl));
        if (!validate.isValid()) {
            return;
        }

        NcEnvironment.get().setConfigurationServerUrl(configurationServerUrl);
        NcEnvironment.get().setConfigurationBucketName(bucketName);

        ApiLogManager.get().end(metaData);
    }

    /**
     * <pre>
     * Configuration Server 주소를 구한다. ( without metadata )
     * </pre>
     *
     * @return configurationServerUrl
     */
    @Deprecated
    public static String getConfigurationServerUrl() {
        return getConfigurationServerUrl(null);
    }

    /**
     * <pre>
     * Configuration Server 주소를 구한다. ( with metadata )
     * </pre>
     *
     * @param metaData option field meta data defined by caller
     * @return configurationServerUrl
     */
    @Deprecated
    public static String getConfigurationServerUrl(MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "getConfigurationServerUrl", NcDomain.NcMobileSdk_GetConfigurationServerUrl);

        Validate validate = new Validate(metaData, false);
        if (!validate.isValid()) {
            return null;
        }

        String configurationServerUrl = NcEnvironment.get().getConfigurationServerUrl();
        LogUtils.d(TAG, "getConfigurationServerUrl{configurationServerUrl=%s}", configurationServerUrl);

        ApiLogManager.get().end(configurationServerUrl, metaData);

        return configurationServerUrl;
    }

    /**
     * @return 기기에서 구한 TimeZone offset
     */
    @Deprecated
    public static String getTimeZoneOffset() {
        return getTimeZoneOffset(null);
    }

    /**
     * @param metaData option field meta data defined by caller
     * @return 기기에서 구한 TimeZone offset
     */
    @Deprecated
    public static String getTimeZoneOffset(MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "getTimeZoneOffset", NcDomain.NcMobileSdk_GetTimeZoneOffset);

        Validate validate = new Validate(metaData, false);
        if (!validate.isValid()) {
            return null;
        }

        if (!hasContext()) {
            LogUtils.w(TAG, "getTimeZoneOffset Error : Context is not initialized");
            return null;
        }

        String value = NcUtil.getTimeZoneOffset();
        LogUtils.d(TAG, "getTimeZoneOffset[timeZoneOffset=%s]", value);

        ApiLogManager.get().end(value, metaData);
        return value;
    }

    /**
     * <pre>
     * 약관 등의 agreement 를 띄운다. ( without metadata )
     * </pre>
     *
     * @param activity      현재 activity
     * @param targetDisplay 표시할 agreement 의 display type
     * @param urlMap        url 정보. null일 수 있다.
     * @param ncCallback    Called when completed
     * @see #showAgreement(Activity, int, Map, NcCallback, MetaData)
     **/
    public static void showAgreement(final Activity activity, final int targetDisplay, Map<String, String> urlMap, final NcCallback ncCallback) {
        showAgreement(activity, targetDisplay, urlMap, ncCallback, null);
    }

    /**
     * <pre>
     * 약관 등의 agreement 를 띄운다. ( with metadata )
     * </pre>
     *
     * @param activity      현재 activity
     * @param targetDisplay 표시할 agreement 의 display type
     * @param urlMap        url 정보. null일 수 있다.
     * @param ncCallback    Called when completed
     * @param metaData      option field meta data defined by caller
     */
    public static void showAgreement(final Activity activity, final int targetDisplay, Map<String, String> urlMap, final NcCallback ncCallback, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "showAgreement", NcDomain.NcMobileSdk_ShowAgreement);

        final NcCallback finalNcCallback = ApiLogHelper.wrap(ncCallback, metaData);

        Validate validate = new Validate(finalNcCallback, metaData, false);
        validate.setLog("displayType=%d, urls=%s", targetDisplay, urlMap);
        validate.addValidator(new NotNullValidator("activity", activity));
        if (!validate.isValid()) {
            return;
        }

        // The agreement flow reports through the wrapped callback. This method itself returns
        // without a result.
        AgreementManager.get().showAgreement(activity, targetDisplay, urlMap, finalNcCallback, metaData);
    }

    /**
     * <pre>
     * 웹뷰 이벤트에 대한 리스너 등록한다. ( without metadata )
     * </pre>
     *
     * @param listener WebView event listener
     */
    public static void setOnWebViewEventListener(OnWebViewEventListener listener) {
        setOnWebViewEventListener(listener, null);
    }

    /**
     * <pre>
     * 웹뷰 이벤트에 대한 리스너 등록한다. ( with metadata )
     * </pre>
     *
     * @param listener WebView event listener
     * @param metaData option field meta data defined by caller
     */
    public static void setOnWebViewEventListener(OnWebViewEventListener listener, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "setOnWebViewEventListener", NcDomain.NcMobileSdk_SetOnWebViewEventListener);

        Validate validate = new Validate(metaData, false);
        validate.addValidator(new NotNullValidator("onWebViewEventListener", listener));
        if (!validate.isValid()) {
            return;
        }

        // Unlike most setters here, this does not end the API log after registering the listener.
        WebViewReceiverHandler.setWebViewEventListener(listener);
    }

    // This is the readiness check used by most accessors. It depends only on a context having been
    // set, not on initialize having completed.
    private static boolean hasContext() {
        return mContext != null;
    }

    // Throws immediately with the parameter name in the message. These checks do not go through
    // Validate and do not end an API log.
    public static void notNull(Object object, String param) {
        if (object == null) {
            throw new NullPointerException("Parameter '" + param + "' cannot be null.");
        }
    }

    // Both null and "" are rejected.
    public static void notNullOrEmpty(String object, String param) {
        if (TextUtils.isEmpty(object)) {
            throw new IllegalArgumentException("Parameter '" + param + "' cannot be null or empty.");
        }
    }

    /**
     * <pre>
     * NcMobileSdk 를 사용하기 위해 결제와 관련된 Store 정보를 설정한다.
     * </pre>
     *
     * @param store          store name
     * @param storeExtraData Store별 추가 정보
     */
    public static void setStoreInfo(String store, Map<String, Object> storeExtraData) {
        // Both values are replaced on every call. A null extra-data map clears the previous one.
        mStore = store;
        mStoreExtraData = storeExtraData;

        if (TextUtils.equals(mStore, "one")) {
        }
    }

    public static String getStore() {
        return mStore;
    }

    // This is a constant and needs no context. initialize uses it for logging before any checks
    // run.
    public static String getSdkVersionInternal() {
        return "1.52.2";
    }

    // The emulator name is stored only when detection returns a type. Otherwise any previously
    // stored name stays in place.
    private static void updateAndroidCheckEmulator() {
        LogUtils.d(TAG, "updateAndroidCheckEmulator");
        EmulatorDetector.EmulatorType emulatorType = EmulatorDetector.get(mContext).detect();
        if (emulatorType != null) {
            LogUtils.d(TAG, "device emulator name : %s", emulatorType.getEmulatorName());
            NcPreference.putAndroidEmulatorName(emulatorType.getEmulatorName());
        }
    }
}
