/*
 * Static getters and setters over one private SharedPreferences file. Each call looks up the
 * application context anew, so nothing is cached, and a value written while NcMobileSdk has no
 * context is dropped. Writes go through put, which picks the typed editor method from the value's
 * runtime class and applies the change. removeGuestToken commits instead so it can report the
 * outcome. Some keys have only a setter here and some only a getter.
 */
package com.sybenex.android.mop;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's stored values, in the SharedPreferences of the application context that
 * NcMobileSdk holds. Without a context a get answers null (or its default) and a put does nothing.
 */
class NcPreference {
    /**
     * The file name, opened with MODE_PRIVATE.
     */
    private static final String NAME = "ncmop_preference";

    /**
     * The stored key strings. Renaming one leaves the values saved under the old name unread.
     */
    private static final String KEY_APP_VERSION = "app_version";
    private static final String KEY_LANGUAGE_CODE = "language_code";
    private static final String KEY_COUNTRY_CODE = "country_code";
    private static final String KEY_REGION = "region";
    private static final String KEY_AUTH_PROVIDER_CODE = "auth_provider_code";
    private static final String KEY_GAME_ACCOUNT_ID = "game_account_id";
    private static final String KEY_GUEST_TOKEN = "guest_token";
    private static final String KEY_SESSION = "session";
    private static final String KEY_SESSION_SECRET = "session_secret";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_DEVICE_TAG = "device_tag";
    private static final String KEY_PHONE_NUMBER = "phone_number_for_sms_reception";
    private static final String KEY_SMS_AGREEMENT = "sms_reception_agreement";
    private static final String KEY_SMS_AGREEMENT_SENT = "sms_agreement_sent_to_server";
    private static final String KEY_EMULATOR_NAME = "android_emulator_name";
    private static final String KEY_MAP_LOG_MAX_COUNT = "map_log_max_count";

    /**
     * Fetched on every call instead of kept in a field, so a context that arrives later takes
     * effect at once.
     */
    private static SharedPreferences preferences() {
        Context context = NcMobileSdk.getApplicationContext();
        return context == null ? null : context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    private static String getString(String key) {
        SharedPreferences preferences = preferences();
        // null stands both for a missing key and for a missing context.
        return preferences == null ? null : preferences.getString(key, null);
    }

    private static void put(String key, Object value) {
        SharedPreferences preferences = preferences();
        if (preferences == null) {
            return;
        }
        SharedPreferences.Editor editor = preferences.edit();
        // Boolean and Integer values get typed entries, and any other value is cast to String. For
        // putString, null acts like a remove of the key.
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else {
            editor.putString(key, (String) value);
        }
        // apply updates the in-memory map at once and writes to disk later, so a get right after a
        // put already sees the new value.
        editor.apply();
    }

    static String getAppVersion() {
        return getString(KEY_APP_VERSION);
    }

    static void putAppVersion(String appVersion) {
        put(KEY_APP_VERSION, appVersion);
    }

    static String getLanguageCode() {
        return getString(KEY_LANGUAGE_CODE);
    }

    static void putLanguageCode(String languageCode) {
        put(KEY_LANGUAGE_CODE, languageCode);
    }

    static String getCountryCode() {
        return getString(KEY_COUNTRY_CODE);
    }

    static void putCountryCode(String countryCode) {
        put(KEY_COUNTRY_CODE, countryCode);
    }

    static void putRegion(String region) {
        put(KEY_REGION, region);
    }

    static String getAuthProviderCode() {
        return getString(KEY_AUTH_PROVIDER_CODE);
    }

    static void putAuthProviderCode(String authProviderCode) {
        put(KEY_AUTH_PROVIDER_CODE, authProviderCode);
    }

    static String getGameAccountId() {
        return getString(KEY_GAME_ACCOUNT_ID);
    }

    static void putGameAccountId(String gameAccountId) {
        put(KEY_GAME_ACCOUNT_ID, gameAccountId);
    }

    static String getGuestToken() {
        return getString(KEY_GUEST_TOKEN);
    }

    static void putGuestToken(String guestToken) {
        put(KEY_GUEST_TOKEN, guestToken);
    }

    /** Answers whether a guest token was there to remove. */
    static boolean removeGuestToken() {
        SharedPreferences preferences = preferences();
        // Checking contains first means false covers both a missing context and a token that was
        // never stored.
        if (preferences == null || !preferences.contains(KEY_GUEST_TOKEN)) {
            return false;
        }
        // commit writes synchronously and returns whether the write succeeded, which becomes the
        // method's answer.
        return preferences.edit().remove(KEY_GUEST_TOKEN).commit();
    }

    static String getSession() {
        return getString(KEY_SESSION);
    }

    static void putSession(String session) {
        put(KEY_SESSION, session);
    }

    static String getSessionSecret() {
        return getString(KEY_SESSION_SECRET);
    }

    static void putSessionSecret(String sessionSecret) {
        put(KEY_SESSION_SECRET, sessionSecret);
    }

    /** Forgets the login: session, session secret, user id and game account id. */
    static void removeLogin() {
        SharedPreferences preferences = preferences();
        if (preferences != null) {
            // The four keys go in one edit. The guest token, device tag, locale values and SMS
            // settings stay.
            preferences.edit().remove(KEY_SESSION).remove(KEY_SESSION_SECRET).remove(KEY_USER_ID).remove(KEY_GAME_ACCOUNT_ID).apply();
        }
    }

    static void putUserId(String userId) {
        put(KEY_USER_ID, userId);
    }

    static String getDeviceTag() {
        return getString(KEY_DEVICE_TAG);
    }

    static void putPhoneNumberForSmsReception(String phoneNumber) {
        put(KEY_PHONE_NUMBER, phoneNumber);
    }

    static void putSmsReceptionAgreement(boolean agreement) {
        // The boolean is boxed to Boolean, so put stores it with putBoolean.
        put(KEY_SMS_AGREEMENT, agreement);
    }

    static void putSmsAgreementSentToServer(boolean sent) {
        put(KEY_SMS_AGREEMENT_SENT, sent);
    }

    static void putAndroidEmulatorName(String emulatorName) {
        put(KEY_EMULATOR_NAME, emulatorName);
    }

    static void putMapLogMaxCount(int count) {
        // The int is boxed to Integer, so put stores it with putInt.
        put(KEY_MAP_LOG_MAX_COUNT, count);
    }

    static int getMapLogMaxCount() {
        SharedPreferences preferences = preferences();
        // Gives 0 both when there is no context and when no count was ever stored.
        return preferences == null ? 0 : preferences.getInt(KEY_MAP_LOG_MAX_COUNT, 0);
    }
}
