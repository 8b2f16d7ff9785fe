/*
 * Gathers device and locale values for the SDK, such as country codes, a lasting device id and the
 * MAC address, and provides URL encoding, random hex strings, date parsing and the launch of the
 * SDK's host activity. The telephony readers share one TelephonyManager lookup and turn a missing
 * service into null or an empty string. The two date parsers share one parse helper that returns
 * null rather than throwing.
 */
package com.sybenex.android.mop;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.sybenex.android.mop.utils.LogUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Device values, encodings and the start of the SDK's screens.
 */
public class Utils {
    private static final String TAG = "Utils";
    /** The format of the dates in the configuration objects, in UTC. */
    public static final String UTC_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final String RFC1123_DATE_FORMAT = "EEE, dd MMM yyyy HH:mm:ss zzz";
    private static final String PREFERENCE_DEVICE = "ncmop_device";
    private static final String KEY_DEVICE_GUID = "device_guid";

    /**
     * One SecureRandom shared by every getRandomHexString call.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Starts the SDK's host activity, which shows an instance of the given fragment class with
     * the given arguments.
     */
    public static void startNcActivity(Activity activity, Class<?> fragmentClass, Bundle args) {
        Intent intent = new Intent(activity, NcActivity.class);
        // NcActivity receives the fragment as its class name and the arguments under its own extra
        // keys.
        intent.putExtra(NcActivity.EXTRA_FRAGMENT, fragmentClass.getName());
        intent.putExtra(NcActivity.EXTRA_ARGUMENTS, args);
        activity.startActivity(intent);
    }

    private static TelephonyManager telephony(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getPhoneNumber(Context context) {
        try {
            TelephonyManager telephonyManager = telephony(context);
            // Null when the service is absent, when the line number is unknown, or when the phone
            // permission is missing and the SecurityException is caught.
            return telephonyManager == null ? null : telephonyManager.getLine1Number();
        } catch (SecurityException e) {
            LogUtils.w(TAG, "getPhoneNumber : %s", e.getMessage());
            return null;
        }
    }

    /** The SIM's country, else the network's, else the locale's; upper case. */
    public static String getCountryCode(Context context) {
        // Each source is tried only while the one before gave null or empty: a SIM "" and a
        // network "fr" give "FR". With both empty the default locale's country is used, and an
        // empty locale country still yields "".
        String country = getSimCountryCode(context);
        if (TextUtils.isEmpty(country)) {
            TelephonyManager telephonyManager = telephony(context);
            country = telephonyManager == null ? null : telephonyManager.getNetworkCountryIso();
        }
        if (TextUtils.isEmpty(country)) {
            country = Locale.getDefault().getCountry();
        }
        return country == null ? "" : country.toUpperCase(Locale.US);
    }

    public static String getSimCountryCode(Context context) {
        TelephonyManager telephonyManager = telephony(context);
        String country = telephonyManager == null ? null : telephonyManager.getSimCountryIso();
        // Empty rather than null when there is no service or no SIM country, so getCountryCode's
        // isEmpty check catches both.
        return country == null ? "" : country.toUpperCase(Locale.US);
    }

    /** The mobile country code: the first three digits of the network operator. */
    public static String getMobileCountryCode(Context context) {
        TelephonyManager telephonyManager = telephony(context);
        String operator = telephonyManager == null ? null : telephonyManager.getNetworkOperator();
        // The operator string begins with the three-digit country code, so "310260" gives "310";
        // an empty or shorter string gives "".
        return operator != null && operator.length() >= 3 ? operator.substring(0, 3) : "";
    }

    public static String getDeviceLanguageCode() {
        Locale locale = Locale.getDefault();
        // Language en with country US gives "en_US"; a locale with no country gives just "en".
        return TextUtils.isEmpty(locale.getCountry()) ? locale.getLanguage() : locale.getLanguage() + "_" + locale.getCountry();
    }

    /** The device's id, or a random one made once and kept when the device has none. */
    @SuppressLint("HardwareIds")
    public static String getDeviceGuid(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // ANDROID_ID is preferred, and the preference file is read only when that id is null or
        // empty.
        if (!TextUtils.isEmpty(androidId)) {
            return androidId;
        }
        android.content.SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_DEVICE, Context.MODE_PRIVATE);
        String guid = preferences.getString(KEY_DEVICE_GUID, null);
        // The UUID is made on the first call without a device id and saved with apply, which
        // writes in the background, so later calls read back the same value.
        if (guid == null) {
            guid = UUID.randomUUID().toString();
            preferences.edit().putString(KEY_DEVICE_GUID, guid).apply();
        }
        return guid;
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getMacAddress(Context context) {
        try {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifiManager == null ? null : wifiManager.getConnectionInfo();
            // Empty when there is no Wi-Fi service or connection info, or when access is denied.
            return info == null ? "" : String.valueOf(info.getMacAddress());
        } catch (SecurityException e) {
            return "";
        }
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    /** n random bytes as 2n hex digits. */
    public static String getRandomHexString(int n) {
        // An n of 0 gives ""; a negative n throws NegativeArraySizeException.
        byte[] bytes = new byte[n];
        RANDOM.nextBytes(bytes);
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            // %02x formats a byte as unsigned, so -1 becomes "ff" and each byte takes exactly two
            // digits: n=3 gives six characters.
            builder.append(String.format("%02x", b));
        }
        return builder.toString();
    }

    public static String UrlEncode(String value) {
        try {
            // URLEncoder turns a space into + and escapes non-ASCII characters as their UTF-8
            // bytes; Java always supports UTF-8, so the catch is not reached.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    /** Parses a UTC date in {@link #UTC_DATE_FORMAT}; null when it does not parse. */
    public static Date convertUtcToDate(String utc) {
        return parse(utc, UTC_DATE_FORMAT, TimeZone.getTimeZone("UTC"));
    }

    /** Parses an HTTP date such as "Sun, 06 Nov 1994 08:49:37 GMT"; null when it does not parse. */
    public static Date convertRFC1123ToDate(String date) {
        return parse(date, RFC1123_DATE_FORMAT, TimeZone.getTimeZone("GMT"));
    }

    private static Date parse(String text, String pattern, TimeZone timeZone) {
        // Null and empty text both give null without logging.
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        // A new formatter on each call, since SimpleDateFormat keeps state and is not thread-safe;
        // Locale.US lets day and month names parse whatever the device language.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(timeZone);
        try {
            return format.parse(text);
        } catch (ParseException e) {
            LogUtils.w(TAG, "Unparsable date : %s", text);
            return null;
        }
    }
}
