package com.sybenex.android.mop;

import android.app.Activity;

import com.sybenex.android.mop.internal.validate.NotNullValidator;
import com.sybenex.android.mop.internal.validate.Validate;
import com.sybenex.android.mop.utils.LogUtils;

/**
 * Google Authentication Class
 */
public class NcGoogleAuth {
	/**
	 * TAG is passed to setApiInfo by every entry point in this class, together with the method
	 * name as a string and an NcDomain constant.
	 */
	private static final String TAG = "NcGoogleAuth";

	/**
	 * login with Google Play Game ID
	 * @deprecated
	 * @param activity 로그인을 진행할 액티비티
     * @param callback loginViaGooglePlayGame 호출에 대한 콜백 인터페이스
     */
	@Deprecated
	public static void loginViaGooglePlayGame(Activity activity, NcCallback callback) {
		// Forwards null metaData. Only the three-argument form attaches API info, so both
		// overloads record the same method name.
		loginViaGooglePlayGame(activity, callback, null);
	}

	/**
	 * login with Google Play Game ID
	 * @deprecated
	 * @param activity 로그인을 진행할 액티비티
     * @param callback loginViaGooglePlayGame 호출에 대한 콜백 인터페이스
     */
	@Deprecated
	public static void loginViaGooglePlayGame(Activity activity, NcCallback callback, MetaData metaData) {
		// Order matters: metaData gets its API info first because the callback wrapper and the
		// validator both take it. Wrapping before validation means a rejected call still reports
		// through the wrapped callback.
		metaData = MetaData.get(metaData).setApiInfo(TAG, "loginViaGooglePlayGame", NcDomain.NcGoogleAuth_LoginViaGooglePlayGame);
		callback = ApiLogHelper.wrap(callback, metaData);
		// Only this method and the deprecated loginViaGoogle build Validate with two arguments.
		// Every other entry in this class passes false as a third. Keep that split when editing
		// either group.
		Validate valid = new Validate(callback, metaData);
		valid.addValidator(new NotNullValidator("activity", activity));
		// A null activity stops here, so GoogleAuthManager is never reached without one.
		if (!valid.isValid()) {
			return;
		}

		// All four login entries pass the literal 1 through unchanged. The logout, state and token
		// calls take no such argument.
		GoogleAuthManager.get().loginViaGooglePlayGame(activity, callback, 1, metaData);
	}

	/**
	 * login with Google Play Game ID
	 * @param activity 로그인을 진행할 액티비티
     * @param callback loginGooglePlayGame 호출에 대한 콜백 인터페이스
     */
	public static void loginGooglePlayGame(Activity activity, NcCallback callback) {
		loginGooglePlayGame(activity, callback, null);
	}

	/**
	 * login with Google Play Game ID
	 * @param activity 로그인을 진행할 액티비티
     * @param callback loginGooglePlayGame 호출에 대한 콜백 인터페이스
     */
	public static void loginGooglePlayGame(Activity activity, NcCallback callback, MetaData metaData) {
		// Same sequence as the deprecated login: API info, then the callback wrap, then the null
		// check on activity.
		metaData = MetaData.get(metaData).setApiInfo(TAG, "loginGooglePlayGame", NcDomain.NcGoogleAuth_LoginGooglePlayGame);
		callback = ApiLogHelper.wrap(callback, metaData);
		Validate valid = new Validate(callback, metaData, false);
		valid.addValidator(new NotNullValidator("activity", activity));
		if (!valid.isValid()) {
			return;
		}

		GoogleAuthManager.get().loginGooglePlayGame(activity, callback, 1, metaData);
	}

	/**
	 * login with Google ID ( non-Google Play Game ID )
	 * @deprecated
	 * @param activity 로그인을 진행할 액티비티
     * @param callback loginViaGoogle 호출에 대한 콜백 인터페이스
     */
	@Deprecated
	public static void loginViaGoogle(Activity activity, NcCallback callback) {
		loginViaGoogle(activity, callback, null);
	}

	/**
	 * login with Google ID ( non-Google Play Game ID )
	 * @deprecated
	 * @param activity 로그인을 진행할 액티비티
     * @param callback loginViaGoogle 호출에 대한 콜백 인터페이스
     */
	@Deprecated
	public static void loginViaGoogle(Activity activity, NcCallback callback, MetaData metaData) {
		metaData = MetaData.get(metaData).setApiInfo(TAG, "loginViaGoogle", NcDomain.NcGoogleAuth_LoginViaGoogle);
		callback = ApiLogHelper.wrap(callback, metaData);
		Validate valid = new Validate(callback, metaData);
		valid.addValidator(new NotNullValidator("activity", activity));
		if (!valid.isValid()) {
			return;
		}
		// This is the only debug log in the class. It runs after validation, so rejected calls do
		// not print it.
		LogUtils.d(TAG, "loginViaGoogle");
		GoogleAuthManager.get().loginViaGoogle(activity, callback, 1, metaData);
	}

	/**
	 * login with Google ID ( non-Google Play Game ID )
	 * @deprecated
	 * @param activity 로그인을 진행할 액티비티
     * @param callback loginGoogle 호출에 대한 콜백 인터페이스
     */
	@Deprecated
	public static void loginGoogle(Activity activity, NcCallback callback) {
		loginGoogle(activity, callback, null);
	}

	/**
	 * login with Google ID ( non-Google Play Game ID )
	 * @deprecated
	 * @param activity 로그인을 진행할 액티비티
     * @param callback loginGoogle 호출에 대한 콜백 인터페이스
     */
	@Deprecated
	public static void loginGoogle(Activity activity, NcCallback callback, MetaData metaData) {
		metaData = MetaData.get(metaData).setApiInfo(TAG, "loginGoogle", NcDomain.NcGoogleAuth_LoginGoogle);
		callback = ApiLogHelper.wrap(callback, metaData);
		Validate valid = new Validate(callback, metaData, false);
		valid.addValidator(new NotNullValidator("activity", activity));
		if (!valid.isValid()) {
			return;
		}

		GoogleAuthManager.get().loginGoogle(activity, callback, 1, metaData);
	}

	/**
	 * log out with google play game ID
	 * @param activity 로그아웃을 진행할 액티비티
     * @param callback logoutGooglePlayGame 호출에 대한 콜백 인터페이스
     */
	public static void logoutGooglePlayGame(Activity activity, NcCallback callback) {
		logoutGooglePlayGame(activity, callback, null);
	}

	/**
	 * log out with google play game ID
	 * @param activity 로그아웃을 진행할 액티비티
     * @param callback logoutGooglePlayGame 호출에 대한 콜백 인터페이스
     */
	public static void logoutGooglePlayGame(Activity activity, NcCallback callback, MetaData metaData) {
		metaData = MetaData.get(metaData).setApiInfo(TAG, "logoutGooglePlayGame", NcDomain.NcGoogleAuth_LogoutGooglePlayGame);
		callback = ApiLogHelper.wrap(callback, metaData);
		Validate valid = new Validate(callback, metaData, false);
		valid.addValidator(new NotNullValidator("activity", activity));
		if (!valid.isValid()) {
			return;
		}

		// Logout, login state and both token calls follow the login sequence. They hand
		// GoogleAuthManager only activity, callback and metaData.
		GoogleAuthManager.get().logoutGooglePlayGame(activity, callback, metaData);
	}

	/**
	 * Get Google Play Game Login state
	 * @param activity 로그인 상태를 알고 싶은 액티비티
     * @param callback getGooglePlayGameLoginState 호출에 대한 콜백 인터페이스
     */
	public static void getGooglePlayGameLoginState(Activity activity, NcCallback callback) {
		getGooglePlayGameLoginState(activity, callback, null);
	}

	/**
	 * Get Google Play Game Login state
	 * @param activity 로그인 상태를 알고 싶은 액티비티
     * @param callback getGooglePlayGameLoginState 호출에 대한 콜백 인터페이스
     */
	public static void getGooglePlayGameLoginState(Activity activity, NcCallback callback, MetaData metaData) {
		metaData = MetaData.get(metaData).setApiInfo(TAG, "getGooglePlayGameLoginState", NcDomain.NcGoogleAuth_GetGooglePlayGameLoginState);
		callback = ApiLogHelper.wrap(callback, metaData);
		Validate valid = new Validate(callback, metaData, false);
		valid.addValidator(new NotNullValidator("activity", activity));
		if (!valid.isValid()) {
			return;
		}

		GoogleAuthManager.get().getGooglePlayGameLoginState(activity, callback, metaData);
	}

	/**
	 * Get Authorization token with google play game ID
	 * @param activity GPG를 호출할 액티비티
     * @param callback getGooglePlayGameAuthnToken 호출에 대한 콜백 인터페이스
     */
	public static void getGooglePlayGameAuthnToken(Activity activity, NcCallback callback) {
		getGooglePlayGameAuthnToken(activity, callback, null);
	}

	/**
	 * Get Authorization token with google play game ID
	 * @param activity GPG를 호출할 액티비티
     * @param callback getGooglePlayGameAuthnToken 호출에 대한 콜백 인터페이스
     */
	public static void getGooglePlayGameAuthnToken(Activity activity, NcCallback callback, MetaData metaData) {
		metaData = MetaData.get(metaData).setApiInfo(TAG, "getGooglePlayGameAuthnToken", NcDomain.NcGoogleAuth_GetGooglePlayGameAuthnToken);
		callback = ApiLogHelper.wrap(callback, metaData);
		Validate valid = new Validate(callback, metaData, false);
		valid.addValidator(new NotNullValidator("activity", activity));
		if (!valid.isValid()) {
			return;
		}

		GoogleAuthManager.get().getGooglePlayGameAuthnToken(activity, callback, metaData);
	}

	/**
	 * @deprecated
	 * Log out from Google (Non-GPG)
	 * @param activity 로그 아웃을 할 액티비티
     * @param callback logoutGoogle 호출에 대한 콜백 인터페이스
     */
	@Deprecated
	public static void logoutGoogle(Activity activity, NcCallback callback) {
		logoutGoogle(activity, callback, null);
	}

	/**
	 * @deprecated
	 * Log out from Google (Non-GPG)
	 * @param activity 로그 아웃을 할 액티비티
     * @param callback logoutGoogle 호출에 대한 콜백 인터페이스
     */
	@Deprecated
	public static void logoutGoogle(Activity activity, NcCallback callback, MetaData metaData) {
		metaData = MetaData.get(metaData).setApiInfo(TAG, "logoutGoogle", NcDomain.NcGoogleAuth_LogoutGoogle);
		callback = ApiLogHelper.wrap(callback, metaData);
		Validate valid = new Validate(callback, metaData, false);
		valid.addValidator(new NotNullValidator("activity", activity));
		if (!valid.isValid()) {
			return;
		}

		GoogleAuthManager.get().logoutGoogle(activity, callback, metaData);
	}

	/**
	 * @deprecated
	 * Get Authorization token with non-GPG Google ID
	 * @param activity GPG를 호출할 액티비티
     * @param callback getGoogleAuthnToken 호출에 대한 콜백 인터페이스
     */
	@Deprecated
	public static void getGoogleAuthnToken(Activity activity, NcCallback callback) {
		getGoogleAuthnToken(activity, callback, null);
	}

	/**
	 * @deprecated
	 * Get Authorization token with non-GPG Google ID
	 * @param activity GPG를 호출할 액티비티
     * @param callback getGoogleAuthnToken 호출에 대한 콜백 인터페이스
     */
	@Deprecated
	public static void getGoogleAuthnToken(Activity activity, NcCallback callback, MetaData metaData) {
		metaData = MetaData.get(metaData).setApiInfo(TAG, "getGoogleAuthnToken", NcDomain.NcGoogleAuth_GetGoogleAuthnToken);
		callback = ApiLogHelper.wrap(callback, metaData);
		Validate valid = new Validate(callback, metaData, false);
		valid.addValidator(new NotNullValidator("activity", activity));
		if (!valid.isValid()) {
			return;
		}

		GoogleAuthManager.get().getGoogleAuthnToken(activity, callback, metaData);
	}
}
