/*
 * Typed reads and writes of the preference store, each of them a one-line pass to
 * OurSharedPreferences through the application context of the Context given. Every method comes as
 * a Setting overload and a String-key overload. The Setting overload turns the constant into its
 * MD5 key and calls the String overload. A raw String key is used exactly as written, so callers
 * that want the same hashed scheme for a key outside the enum must hash it themselves with
 * getMd5Hash. Settings holds no state of its own.
 */
package com.cylanex.sharedPreferences;

import android.content.Context;

import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * The preference store of the app and the SDK. Every value lives in OurSharedPreferences under the
 * key it is given; a Setting is stored under its name2(), the MD5 hex of its name.
 */
public class Settings {

    /**
     * The stored key is the hash of the constant's name, not its ordinal. Reordering constants
     * keeps every value, but renaming one moves it to a new key and leaves the old value unread.
     */
    public enum Setting {
        ADAD, ADDAD_PACKAGENAME, ADDAD_SHOW_REMOVE_ADS, ADDAD_TEST_MODE, ADDAD_TOKEN, ADMOB,
        ADMOB_BANNER_ID, ADMOB_UINIT_ID, APP_VERSION, APP_VERSION_CODE, AuthClientId, BANNER_AD_DISABLE,
        BANNER_INFOS_WAS_SAVED, BRAND_NAME, BTS_LIST, CODDING_LEVEL, COMUNICATION_PROTOCOL,
        COMUNICATION_PROTOCOL_LOCAL, CONTACT_INFO, CONTACT_INFO_LOCAL, CREATE_DATE, CURENT_LAT,
        CURENT_LNG, City, DATE_TIME_LAST_MODIFIED, DEVICE_ID, DEVICE_ID_HAS_TAKEN_FROM_ANOTHER_APP,
        DEVICE_TYPE, DISABLE_MAGNET, DONE_LOAD_LOCATION_ON_DEVICE, ExtraKeys, GCM_ERROR, GCM_NEW_TOKEN,
        GCM_SAVED_ON_SERVER_TOKEN, GCM_WAIT_TIME, ID_APP_CATEGORY, ID_BRAND, ID_CITY, ID_DEVICE_TYPE,
        ID_ISP, ID_NETWORK, ID_OPERATOR, INSTALLED_PACKAGES, INSTALL_LOCK, INTERSTITIAL_AD_DISABLE,
        ISP_NAME, IS_INITED, LAST_BADG_DAY, LAST_CARSH_TIME, LAST_DBNAME, LAST_FEEDBAKS_INFOS,
        LAST_INSTALL_ALARM_TRY, LAST_NOT_DAY, LAST_SERVER_RESPONSE, LASt_GOOGLE_MESSAGE, LIB_VERIOSN,
        LOAD_LOCATION_FROM_FILE, LOCATION_TYPE, LOC_NEW_CITY, LOC_NEW_COUNTRY, LOG_LEVEL, LastDeleteTime,
        LastLat, LastLng, MAGNET, MAGNET_PACKAGENAME, MAGNET_UNIT_ID, MAIN_SERVER, MAX_AGE,
        MAX_NOT_IMPORTANT_WATCHS, MIN_AGE, MY_ID, NETWORK_TYPE, NEW_ISP, OPERATOR,
        OTHER_BANNERS_WAIT_TIME, REFRESH_STATE, SAVE_TIME_DATE_TIME_LAST_MODIFIED, SDK_VERSION,
        SD_CARD_FILES, SEND_GCM_CRASH, SETTING_INITED, TBL_BADJER, TBL_CRASHS, TBL_DELETE_REQ,
        TBL_FILEMANNAGERR, TBL_JACKNOWLEG, TBL_JADVERTISE, TBL_JADVINSTALLCHECK, TBL_JADVWATCHINFO,
        TBL_JOURLS, TBL_JPARTS, TEMP_APP_VERSION_CODE, TEMP_APP_VERSION_NAME, TIME_OUT, TO_REMOVE_TOPICS,
        TO_SAVE_TOPICS, UPDATE_MODE, UPDATE_MODE_BEHAVE, UPDATE_MODE_BEHAVEBTS, UPDATE_MODE_BEHAVEIP,
        UPDATE_MODE_BEHAVEISP, UPDATE_MODE_BEHAVELOC, UPDATE_MODE_BEHAVENT, UPDATE_MODE_BEHAVEOP,
        VERSION_TYPE, VERSION_TYPE_UPDATE, WAIT_FOR_INSTALL_DAYS;

        /**
         * Hashed on every call, with no cache. ADAD and the plain string "ADAD" are therefore two
         * different preference entries.
         */
        public String name2() {
            return getMd5Hash(name());
        }
    }

    /**
     * MD5 of the text as 32 lower-case hex digits.
     */
    public static String getMd5Hash(String input) {
        try {
            // The name is hashed as UTF-8 bytes, giving a 16-byte digest.
            byte[] digest = MessageDigest.getInstance("MD5").digest(input.getBytes("UTF-8"));
            // The signum 1 makes the digest read as a positive number. The %032x pads leading
            // zeros: a digest whose first byte is 0x0a prints as 31 hex digits on its own, and the
            // padding restores the leading "0".
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            // A missing MD5 or UTF-8 surfaces as an unchecked exception, so no caller needs a try.
            throw new IllegalStateException(e);
        }
    }

    private static OurSharedPreferences prefs(Context context) {
        // Any Context may be passed, an Activity included; only its application context reaches
        // the store.
        return OurSharedPreferences.getInstance(context.getApplicationContext());
    }

    public static String getSetting(Setting setting, String defaultValue, Context context) {
        // Each Setting overload only hashes the name and delegates, so Setting reads and writes
        // behave exactly like the String-key overloads.
        return getSetting(setting.name2(), defaultValue, context);
    }

    public static int getSetting(Setting setting, int defaultValue, Context context) {
        return getSetting(setting.name2(), defaultValue, context);
    }

    public static long getSetting(Setting setting, long defaultValue, Context context) {
        return getSetting(setting.name2(), defaultValue, context);
    }

    public static String getSetting(String key, String defaultValue, Context context) {
        // How the default is applied when the key is absent is up to OurSharedPreferences.
        return prefs(context).getStringValue(key, defaultValue);
    }

    public static int getSetting(String key, int defaultValue, Context context) {
        return prefs(context).getIntValue(key, defaultValue);
    }

    public static long getSetting(String key, long defaultValue, Context context) {
        return prefs(context).getLongValue(key, defaultValue);
    }

    public static void setSetting(Setting setting, String value, Context context) {
        setSetting(setting.name2(), value, context);
    }

    public static void setSetting(Setting setting, int value, Context context) {
        setSetting(setting.name2(), value, context);
    }

    public static void setSetting(Setting setting, long value, Context context) {
        setSetting(setting.name2(), value, context);
    }

    public static void setSetting(String key, String value, Context context) {
        prefs(context).setString(key, value);
    }

    public static void setSetting(String key, int value, Context context) {
        prefs(context).setInt(key, value);
    }

    public static void setSetting(String key, long value, Context context) {
        prefs(context).setLong(key, value);
    }

    /**
     * Removes the hashed key; a value stored under the plain constant name is left in place.
     */
    public static void deleteKey(Setting setting, Context context) {
        deleteKey(setting.name2(), context);
    }

    public static void deleteKey(String key, Context context) {
        prefs(context).deletekey(key);
    }
}
