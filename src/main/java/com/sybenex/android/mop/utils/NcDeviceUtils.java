/*
 * Reports device, build and app facts from Android system services and package metadata. The
 * network is available if Wi-Fi, mobile or WiMAX is connected, and the mobile check includes
 * WiMAX. The app lookups catch package errors and return fixed fallbacks instead of throwing.
 * isDebugMode combines the manifest debuggable flag with a logging switch read from NcEnvironment.
 */
package com.sybenex.android.mop.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.sybenex.android.mop.NcEnvironment;

public class NcDeviceUtils {
	private static final String TAG = NcDeviceUtils.class.getSimpleName();

	/**
	 * 가용한 네트워크 존재 여부 체크
	 */
	public static boolean isAvailableNetwork(Context context) {
		// Mobile is checked first, and because it includes WiMAX, a WiMAX-only connection reports
		// available with Wi-Fi down.
		if (isAvailableMobileNetwork(context) || isAvailableWifiNetwork(context)) {
			return true;
		}

		return false;
	}

	/**
	 * 모바일 네트워크 가용 여부 체크
	 */
	public static boolean isAvailableMobileNetwork(Context context) {
		ConnectivityManager cmgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		// With no ConnectivityManager, the network counts as absent.
		if (cmgr == null) {
			return false;
		}

		NetworkInfo mobileNi = cmgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

		// A mobile network that exists but is not connected still passes when WiMAX is connected.
		if ((mobileNi != null && mobileNi.isConnected()) ||
			isAvailableWibroNetwork(context)) {
			return true;
		}

		return false;
	}

	/**
	 * wifi 가용 여부 체크
	 */
	public static boolean isAvailableWifiNetwork(Context context) {
		ConnectivityManager cmgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (cmgr == null) {
			return false;
		}

		NetworkInfo wifiNi = cmgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		if (wifiNi != null && wifiNi.isConnected()) {
			return true;
		}

		return false;
	}

	/**
	 * 와이브로 가용 여부 체크
	 */
	public static boolean isAvailableWibroNetwork(Context context) {
		ConnectivityManager cmgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (cmgr == null)
			return false;

		// When getNetworkInfo returns null for WiMAX, isConnected throws and is caught here, so
		// the result is false and a warning is logged.
		try {
			NetworkInfo wibroNi = cmgr.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);

			if (wibroNi.isConnected()) {
				return true;
			}

			return false;
		} catch (Exception e) {
			Log.w(TAG, "Exception : ConnectivityManager.TYPE_WIMAX is not support.");
			return false;
		}
	}

	public static String getAndroidVersion() {
		return Build.VERSION.RELEASE;
	}

	public static int getAndroidVersionCode() {
		return Build.VERSION.SDK_INT;
	}

	public static String getModel() {
		return Build.MODEL;
	}

	public static String getManufacturer() {
		return Build.MANUFACTURER;
	}

	public static int getAppVersionCode(Context context) {
		// -1 remains when the package lookup fails, which keeps a failed read apart from a real
		// version code.
		int versionCode = -1;
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionCode = pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "NameNotFoundException : ", e);
		}

		return versionCode;
	}

	public static String getAppVersionName(Context context) {
		// "-" is returned for a null context, an empty versionName or any exception during the
		// lookup.
		String appVersion = "-";
		if (context == null) {
			return appVersion;
		}
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			if (!TextUtils.isEmpty(pInfo.versionName))
				appVersion = pInfo.versionName;

		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "NameNotFoundException : ", e);
		} catch (Exception e) {
			Log.e(TAG, "Exception : ", e);
		}
		return appVersion;
	}

	public static int getTargetSdkVersion(Context context) {
		// 0 is returned when the package lookup fails.
		int targetSdkVersion = 0;

		try {
			PackageManager manager = context.getPackageManager();
			PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
			ApplicationInfo application = info.applicationInfo;
			targetSdkVersion = application.targetSdkVersion;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, e.getMessage());
		}

		return targetSdkVersion;
	}

	public static boolean isDebugMode(Context context) {
		return isManifestDebuggable(context) || NcEnvironment.get().getCurrentEnableLog();
	}

	public static boolean isManifestDebuggable(Context context) {
		// Masks the FLAG_DEBUGGABLE bit from the application flags, and any nonzero result means
		// the app is debuggable.
		return 0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE);
	}

	public static String getLibVersion() {
		return "1.52.2";
	}
}
