package com.sybenex.android.mop;

import android.app.Activity;

import com.sybenex.android.mop.external.FacebookBridge;
import com.sybenex.android.mop.internal.validate.NotNullValidator;
import com.sybenex.android.mop.internal.validate.Validate;

import java.util.Arrays;

/**
 * Static facade. Every method follows the same order: build MetaData with this method's API name,
 * wrap the callback with ApiLogHelper, run Validate, and delegate to FacebookAuthManager only if
 * validation passes. A rejected call returns without touching the manager. The two-argument
 * overloads pass metaData as null to MetaData.get.
 */
public class NcFacebookAuth {
    private static final String TAG = NcFacebookAuth.class.getSimpleName();

    /**
     * 페이스북으로 로그인합니다.
     * @param activity 사용자에게 페이스북 계정 정보를 입력 받을 때 해당 액티비티를 통해서 수행합니다.
     * @param callback 로그인 후 Callback 수행 메소드 입니다.
     * @see #loginFacebook(Activity, NcCallback)
     */
    @Deprecated
    public static void loginViaFacebook(
            Activity activity,
            NcCallback callback
    ) {
        loginViaFacebook(activity, callback, null);
    }

    /**
     * 페이스북으로 로그인합니다.
     * @see #loginFacebook(Activity, NcCallback, MetaData)
     */
    @Deprecated
    public static void loginViaFacebook(
            Activity activity,
            NcCallback callback,
            MetaData metaData
    ) {
        // The MetaData must carry the API info before ApiLogHelper.wrap and Validate receive it,
        // because both are given this same instance.
        MetaData meta = MetaData.get(metaData).setApiInfo(TAG, "loginViaFacebook", NcDomain.NcFacebookAuth_LoginViaFacebook);
        NcCallback ncCallback = ApiLogHelper.wrap(callback, meta);
        // This uses the two-argument Validate constructor, while loginFacebook passes an extra
        // false. Each method's choice is its own, so copy the constructor form together with the
        // method rather than unifying them.
        Validate validate = new Validate(ncCallback, meta);
        validate.addValidator(new NotNullValidator("activity", activity));
        
        if (!validate.isValid()) {
            return;
        }

        // The literal 1 and the meta are passed unchanged, matching loginFacebook.
        FacebookAuthManager.get().loginViaFacebook(activity, ncCallback, 1, meta);
    }

    /**
     * 페이스북 계정으로 로그인합니다.
     * @param activity 사용자에게 페이스북 계정 정보를 입력 받을 때 해당 액티비티를 통해서 수행합니다.
     * @param callback 로그인 후 Callback 수행 메소드 입니다.
     */
    public static void loginFacebook(
            Activity activity,
            NcCallback callback
    ) {
        loginFacebook(activity, callback, null);
    }
    
    /**
     * 페이스북 계정으로 로그인합니다.
     * @see #loginFacebook(Activity, NcCallback)
     */
    public static void loginFacebook(
            Activity activity,
            NcCallback callback,
            MetaData metaData
    ) {
        MetaData meta = MetaData.get(metaData).setApiInfo(TAG, "loginFacebook", NcDomain.NcFacebookAuth_LoginFacebook);
        NcCallback ncCallback = ApiLogHelper.wrap(callback, meta);
        // Three-argument Validate with false. The effect of the flag is decided inside Validate,
        // not here.
        Validate validate = new Validate(ncCallback, meta, false);
        validate.addValidator(new NotNullValidator("activity", activity));

        if (!validate.isValid()) {
            return;
        }
        FacebookAuthManager.get().loginFacebook(activity, ncCallback, 1, meta);
    }

    /**
     * 현재 로그인한 계정에 페이스북 계정을 연동합니다.
     * (페이스북 SDK 로그인 창을 띄우기 위해 {@link Activity} 인자를 필요합니다.)
     * @param activity 사용자에게 페이스북 계정 정보를 입력 받을 때 해당 액티비티를 통해서 수행합니다.
     * @param callback 페이스북 계정 연동 후에 콜백으로 실행됩니다.
     */
    public static void linkFacebook(
            Activity activity,
            NcCallback callback
    ){
        linkFacebook(activity,callback, null);
    }
    /**
     * 현재 로그인한 계정에 페이스북 계정을 연동합니다.
     * (페이스북 SDK 로그인 창을 띄우기 위해 {@link Activity} 인자를 필요합니다.)
     * @see #linkFacebook(Activity, NcCallback)
     */
    public static void linkFacebook(
            Activity activity,
            NcCallback callback,
            MetaData metaData
    ){
        MetaData meta = MetaData.get(metaData).setApiInfo(TAG, "linkFacebook", NcDomain.NcFacebookAuth_LinkFacebook);
        NcCallback ncCallback = ApiLogHelper.wrap(callback, meta);
        Validate validate = new Validate(ncCallback, meta);
        validate.addValidator(new NotNullValidator("activity", activity));

        if (!validate.isValid()) {
            return;
        }
        // Unlike the login calls, no numeric argument is passed; only the wrapped callback and
        // meta go through.
        FacebookAuthManager.get().linkFacebook(activity, ncCallback, meta);
    }

    /**
     * 페이스북 로그아웃을 수행합니다.<br/>
     * @param callback NcCallback
     */
    @Deprecated
    public static void logoutFacebook(NcCallback callback) {
        logoutFacebook(callback, null);
    }

    /**
     * 페이스북 로그아웃을 수행합니다.<br/>
     * @see #logoutFacebook(NcCallback)
     */
    @Deprecated
    public static void logoutFacebook(
            NcCallback callback,
            MetaData metaData
    ) {
        MetaData meta = MetaData.get(metaData).setApiInfo(TAG, "logoutFacebook", NcDomain.NcFacebookAuth_LogoutFacebook);
        NcCallback ncCallback = ApiLogHelper.wrap(callback, meta);
        // No validators are added, yet isValid still gates the delegation, so anything Validate
        // itself checks can still stop the call.
        Validate validate = new Validate(ncCallback, meta);

        if (!validate.isValid()) {
            return;
        }
        FacebookAuthManager.get().logoutFacebook(ncCallback, meta);
    }

    /**
     * 페이스북 로그인으로 엑세스 토큰을 받아오는 메서드 입니다.<br/>
     * 페이스북 로그인 창이 노출될 수 있습니다.<br/>
     * @param activity 액티비티 객체
     * @param callback NcCallback
     */
    public static void getFacebookAccessToken ( Activity activity, NcCallback callback ) {
        getFacebookAccessToken(activity, callback, null);
    }
    /**
     * 페이스북 로그인으로 엑세스 토큰을 받아오는 메서드 입니다.<br/>
     * 페이스북 로그인 창이 노출될 수 있습니다.<br/>
     * @see #getFacebookAccessToken(Activity, NcCallback)
     */
    public static void getFacebookAccessToken ( Activity activity, NcCallback callback, MetaData metaData ) {
        MetaData meta = MetaData.get(metaData).setApiInfo(TAG, "getFacebookAccessToken", NcDomain.NcFacebookAuth_GetFacebookAccessToken);
        NcCallback ncCallback = ApiLogHelper.wrap(callback, meta);
        Validate validate = new Validate(ncCallback, meta, false);
        validate.addValidator(new NotNullValidator("activity", activity));

        if (!validate.isValid()) return;
        FacebookAuthManager.get().getFacebookAccessToken(activity, ncCallback, meta);
    }

    /**
     * 페이스북에서 토큰을 받아오는 메서드 입니다.<br/>
     * 페이스북 로그인 창이 노출될 수 있습니다.<br/>
     * @param activity 액티비티 객체
     * @param callback NcCallback
     * @see #getFacebookAccessToken(Activity, NcCallback)
     */
    @Deprecated
    public static void getFacebookAuthnToken(
            Activity activity,
            NcCallback callback
    ) {
        getFacebookAuthnToken(activity, callback, null);
    }

    /**
     * 페이스북 토큰을 받아오는 메소드 입니다.<br/>
     * @see #getFacebookAuthnToken(Activity, NcCallback)
     */
    @Deprecated
    public static void getFacebookAuthnToken(
            Activity activity,
            NcCallback callback,
            MetaData metaData
    ) {
        MetaData meta = MetaData.get(metaData).setApiInfo(TAG, "getFacebookAuthnToken", NcDomain.NcFacebookAuth_GetFacebookAuthnToken);
        NcCallback ncCallback = ApiLogHelper.wrap(callback, meta);
        Validate validate = new Validate(ncCallback, meta, false);
        validate.addValidator(new NotNullValidator("activity", activity));

        if (!validate.isValid()) return;
        FacebookAuthManager.get().getFacebookAuthnToken(activity, ncCallback, meta);
    }

    /**
     * 나의 페이스북 세션 연동 상태를 리턴합니다. <br/>
     * @param callback NcCallback
     */
    public static void getFacebookLoginState(NcCallback callback) {
        getFacebookLoginState(callback, null);
    }

    /**
     * 페이스북 연동 상태를 확인하는 메소드 입니다.
     * @see #getFacebookLoginState(NcCallback)
     */
    public static void getFacebookLoginState(NcCallback callback, MetaData metaData) {
        MetaData meta = MetaData.get(metaData).setApiInfo(TAG, "getFacebookLoginState", NcDomain.NcFacebookAuth_GetFacebookLoginState);
        NcCallback ncCallback = ApiLogHelper.wrap(callback, meta);
        // Callback-only method: no activity, so nothing is registered with Validate beyond the
        // callback and meta.
        Validate validate = new Validate(ncCallback, meta);

        if (!validate.isValid()) {
            return;
        }
        FacebookAuthManager.get().getFacebookLoginState(ncCallback, meta);
    }
    /**
     * Facebook의 권한을 추가합니다.
     * 
     * @param activity
     *            the currently active Activity
     * @param perms
     *            the permissions needed by this App to publish objects on
     *            behalf of the current user
     * @param nccb
     *            the callback to call upon completion
     */
    @Deprecated
    public static void addFacebookPublishPermissions( Activity activity, String[] perms, NcCallback nccb ) {
        addFacebookPublishPermissions( activity, perms, nccb, null );
    }
    /**
     * Facebook의 권한을 추가합니다.
     *
     * @param activity
     *            the currently active Activity
     * @param perms
     *            the permissions needed by this App to publish objects on
     *            behalf of the current user
     * @param nccb
     *            the callback to call upon completion
     * @param metaData
     *            meta data of the call
     */
    @Deprecated
    public static void addFacebookPublishPermissions (  Activity activity, String[] perms, NcCallback nccb, MetaData metaData ) {
    	MetaData meta = MetaData.get(metaData).setApiInfo(TAG, "addFacebookPublishPermissions", NcDomain.NcFacebookAuth_AddFacebookPublishPermissions);
    	NcCallback ncCallback = ApiLogHelper.wrap(nccb, meta);
    	Validate validate = new Validate(ncCallback, meta, false);
    	// perms itself is never validated. Arrays.toString(null) returns "null", so a null array
    	// is logged without throwing here.
    	validate.setLog("publishPermissions=%s", Arrays.toString(perms));
    	validate.addValidator(new NotNullValidator("activity", activity));

    	if (!validate.isValid()) {
    		return;
    	}
        // Runs only after validation passes, so a rejected call leaves FacebookBridge's
        // permissions unchanged. The permissions are added to the bridge before the manager
        // request starts.
        FacebookBridge.get().addPublishPermissions(perms);
        FacebookAuthManager.get().addFacebookPublishPermissions(activity, ncCallback, meta);
    }
    
    /**
     * Facebook 권한을 모두 회수합니다.<br/>
     * @param nccb NcCallback
     */
    public static void revokeFacebookAllPermissions (  NcCallback nccb ) {
    	revokeFacebookAllPermissions( nccb, null );
    }

    /**
     * Facebook 권한을 모두 회수합니다.
     * @param nccb NcCallback
     */
    public static void revokeFacebookAllPermissions( NcCallback nccb, MetaData metaData ) {
    	MetaData meta = MetaData.get(metaData).setApiInfo(TAG, "revokeFacebookAllPermissions", NcDomain.NcFacebookAuth_RevokeFacebookAllPermissions);
    	NcCallback ncCallback = ApiLogHelper.wrap(nccb, meta);
    	// As in logoutFacebook, no validators are added before the isValid check.
    	Validate validate = new Validate(ncCallback, meta);
    	if (!validate.isValid()) {
    		return;
    	}
        FacebookAuthManager.get().revokeFacebookAllPermissions(ncCallback, meta);
    }
}
