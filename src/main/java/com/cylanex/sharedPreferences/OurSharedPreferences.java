/*
 * Wraps Android SharedPreferences in a process-wide singleton with typed getters and setters, plus
 * a small comma-terminated list format for ints and strings. getInstance keeps the first context
 * it receives. Every read and write goes through getSettings, which picks the backing file once
 * and caches it. Unless getfromService is set before that first call, getSettings opens the
 * "GoogleR" file and moves entries out of the older "Mapp" file, skipping the keys listed by
 * getKeysNotCopied; otherwise it uses the default preferences. Setters use commit, so each write
 * finishes before the setter returns.
 */
package com.cylanex.sharedPreferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import static com.cylanex.sharedPreferences.Settings.Setting.*;

public class OurSharedPreferences {

    /**
     * Returned by getIntValue(key) when the key is absent; a stored Integer.MIN_VALUE cannot be
     * told apart from a missing key.
     */
    public static final int NOT_FOUND_INT = Integer.MIN_VALUE;
    public static final String SEPRATOR_EXPERSION = ",";
    /**
     * Ends every list entry written by addInt and addString, e.g. adding 5 then 9 to an empty key
     * stores "5,9,"; a value containing a comma splits into extra entries when read back.
     */
    public static final String SEPRATOR = ",";

    /**
     * Default that getStringValue(key) returns for an absent key, so callers compare against this
     * constant rather than null.
     */
    public static final String NOT_FOUND_STR = "not_found_str!!!";

    /**
     * Singleton set by getInstance; null until its first call.
     */
    public static OurSharedPreferences myself;

    /**
     * File used when getfromService is false.
     */
    private static String PREFS_NAME = "GoogleR";
    /**
     * Older file that getSettings drains into PREFS_NAME.
     */
    private static String OLD_PREFS = "Mapp";

    /**
     * keys that are not copied from the old preferences file
     */
    private ArrayList<String> getKeysNotCopied() {
        // Builds a new list on every call, holding the name() form and then the name2() form of
        // each listed Settings.Setting constant; getSettings runs one linear contains on it for
        // each key it migrates.
        ArrayList<String> markets = new ArrayList<>();
        markets.add(IS_INITED.name());
        markets.add(DEVICE_ID.name());
        markets.add(MY_ID.name());
        markets.add(INSTALLED_PACKAGES.name());
        markets.add(APP_VERSION.name());
        markets.add(LastLat.name());
        markets.add(LastLng.name());
        markets.add(City.name());
        markets.add(SDK_VERSION.name());
        markets.add(OPERATOR.name());
        markets.add(NETWORK_TYPE.name());
        markets.add(DATE_TIME_LAST_MODIFIED.name());
        markets.add(MAX_NOT_IMPORTANT_WATCHS.name());
        markets.add(LAST_INSTALL_ALARM_TRY.name());
        markets.add(LastDeleteTime.name());
        markets.add(VERSION_TYPE.name());
        markets.add(REFRESH_STATE.name());
        markets.add(GCM_NEW_TOKEN.name());
        markets.add(AuthClientId.name());
        markets.add(GCM_SAVED_ON_SERVER_TOKEN.name());
        markets.add(DONE_LOAD_LOCATION_ON_DEVICE.name());
        markets.add(LASt_GOOGLE_MESSAGE.name());
        markets.add(LIB_VERIOSN.name());
        markets.add(VERSION_TYPE_UPDATE.name());
        markets.add(GCM_WAIT_TIME.name());
        markets.add(CONTACT_INFO.name());
        markets.add(ADDAD_TOKEN.name());
        markets.add(ADDAD_PACKAGENAME.name());
        markets.add(ADDAD_SHOW_REMOVE_ADS.name());
        markets.add(ADDAD_TEST_MODE.name());
        markets.add(DEVICE_ID_HAS_TAKEN_FROM_ANOTHER_APP.name());
        markets.add(APP_VERSION_CODE.name());
        markets.add(CURENT_LAT.name());
        markets.add(CURENT_LNG.name());
        markets.add(TBL_JADVERTISE.name());
        markets.add(TBL_FILEMANNAGERR.name());
        markets.add(TBL_JADVWATCHINFO.name());
        markets.add(TBL_JADVINSTALLCHECK.name());
        markets.add(TBL_JOURLS.name());
        markets.add(TBL_BADJER.name());
        markets.add(LAST_SERVER_RESPONSE.name());
        markets.add(BANNER_AD_DISABLE.name());
        markets.add(INTERSTITIAL_AD_DISABLE.name());
        markets.add(TBL_CRASHS.name());
        markets.add(TIME_OUT.name());
        markets.add(LAST_DBNAME.name());
        markets.add(SD_CARD_FILES.name());
        markets.add(TEMP_APP_VERSION_CODE.name());
        markets.add(TEMP_APP_VERSION_NAME.name());
        markets.add(LOAD_LOCATION_FROM_FILE.name());
        markets.add(INSTALL_LOCK.name());
        markets.add(WAIT_FOR_INSTALL_DAYS.name());
        markets.add(CREATE_DATE.name());
        markets.add(LAST_NOT_DAY.name());
        markets.add(LAST_BADG_DAY.name());
        markets.add(ID_OPERATOR.name());
        markets.add(ID_NETWORK.name());
        markets.add(ID_CITY.name());
        markets.add(ID_ISP.name());
        markets.add(ID_APP_CATEGORY.name());
        markets.add(ID_BRAND.name());
        markets.add(MIN_AGE.name());
        markets.add(MAX_AGE.name());
        markets.add(TBL_JPARTS.name());
        markets.add(CODDING_LEVEL.name());
        markets.add(LAST_CARSH_TIME.name());
        markets.add(COMUNICATION_PROTOCOL.name());
        markets.add(TBL_DELETE_REQ.name());
        markets.add(TBL_JACKNOWLEG.name());
        markets.add(UPDATE_MODE.name());
        markets.add(UPDATE_MODE_BEHAVE.name());
        markets.add(UPDATE_MODE_BEHAVEIP.name());
        markets.add(UPDATE_MODE_BEHAVELOC.name());
        markets.add(UPDATE_MODE_BEHAVENT.name());
        markets.add(UPDATE_MODE_BEHAVEOP.name());
        markets.add(LOC_NEW_CITY.name());
        markets.add(LOC_NEW_COUNTRY.name());
        markets.add(NEW_ISP.name());
        markets.add(ISP_NAME.name());
        markets.add(UPDATE_MODE_BEHAVEISP.name());
        markets.add(BRAND_NAME.name());
        markets.add(BTS_LIST.name());
        markets.add(UPDATE_MODE_BEHAVEBTS.name());
        markets.add(DEVICE_TYPE.name());
        markets.add(ID_DEVICE_TYPE.name());
        markets.add(SAVE_TIME_DATE_TIME_LAST_MODIFIED.name());
        markets.add(LAST_FEEDBAKS_INFOS.name());
        markets.add(GCM_ERROR.name());
        markets.add(SEND_GCM_CRASH.name());
        markets.add(ExtraKeys.name());
        markets.add(TO_SAVE_TOPICS.name());
        markets.add(TO_REMOVE_TOPICS.name());
        markets.add(SETTING_INITED.name());

        markets.add(CONTACT_INFO_LOCAL.name());

        markets.add(ADMOB.name());
        markets.add(ADAD.name());
        markets.add(MAGNET.name());
        markets.add(OTHER_BANNERS_WAIT_TIME.name());
        markets.add(MAGNET_PACKAGENAME.name());
        markets.add(MAGNET_UNIT_ID.name());
        markets.add(ADMOB_UINIT_ID.name());
        markets.add(DISABLE_MAGNET.name());
        markets.add(ADMOB_BANNER_ID.name());

        markets.add(BANNER_INFOS_WAS_SAVED.name());
        markets.add(LOG_LEVEL.name());
        markets.add(LOCATION_TYPE.name());

        markets.add(MAIN_SERVER.name());

        // The same constants again in their name2() form, so a key stored under either form is
        // excluded from the copy.
        markets.add(IS_INITED.name2());
        markets.add(DEVICE_ID.name2());
        markets.add(MY_ID.name2());
        markets.add(INSTALLED_PACKAGES.name2());
        markets.add(APP_VERSION.name2());
        markets.add(LastLat.name2());
        markets.add(LastLng.name2());
        markets.add(City.name2());
        markets.add(SDK_VERSION.name2());
        markets.add(OPERATOR.name2());
        markets.add(NETWORK_TYPE.name2());
        markets.add(DATE_TIME_LAST_MODIFIED.name2());
        markets.add(MAX_NOT_IMPORTANT_WATCHS.name2());
        markets.add(LAST_INSTALL_ALARM_TRY.name2());
        markets.add(LastDeleteTime.name2());
        markets.add(VERSION_TYPE.name2());
        markets.add(REFRESH_STATE.name2());
        markets.add(GCM_NEW_TOKEN.name2());
        markets.add(AuthClientId.name2());
        markets.add(GCM_SAVED_ON_SERVER_TOKEN.name2());
        markets.add(DONE_LOAD_LOCATION_ON_DEVICE.name2());
        markets.add(LASt_GOOGLE_MESSAGE.name2());
        markets.add(LIB_VERIOSN.name2());
        markets.add(VERSION_TYPE_UPDATE.name2());
        markets.add(GCM_WAIT_TIME.name2());
        markets.add(CONTACT_INFO.name2());
        markets.add(ADDAD_TOKEN.name2());
        markets.add(ADDAD_PACKAGENAME.name2());
        markets.add(ADDAD_SHOW_REMOVE_ADS.name2());
        markets.add(ADDAD_TEST_MODE.name2());
        markets.add(DEVICE_ID_HAS_TAKEN_FROM_ANOTHER_APP.name2());
        markets.add(APP_VERSION_CODE.name2());
        markets.add(CURENT_LAT.name2());
        markets.add(CURENT_LNG.name2());
        markets.add(TBL_JADVERTISE.name2());
        markets.add(TBL_FILEMANNAGERR.name2());
        markets.add(TBL_JADVWATCHINFO.name2());
        markets.add(TBL_JADVINSTALLCHECK.name2());
        markets.add(TBL_JOURLS.name2());
        markets.add(TBL_BADJER.name2());
        markets.add(LAST_SERVER_RESPONSE.name2());
        markets.add(BANNER_AD_DISABLE.name2());
        markets.add(INTERSTITIAL_AD_DISABLE.name2());
        markets.add(TBL_CRASHS.name2());
        markets.add(TIME_OUT.name2());
        markets.add(LAST_DBNAME.name2());
        markets.add(SD_CARD_FILES.name2());
        markets.add(TEMP_APP_VERSION_CODE.name2());
        markets.add(TEMP_APP_VERSION_NAME.name2());
        markets.add(LOAD_LOCATION_FROM_FILE.name2());
        markets.add(INSTALL_LOCK.name2());
        markets.add(WAIT_FOR_INSTALL_DAYS.name2());
        markets.add(CREATE_DATE.name2());
        markets.add(LAST_NOT_DAY.name2());
        markets.add(LAST_BADG_DAY.name2());
        markets.add(ID_OPERATOR.name2());
        markets.add(ID_NETWORK.name2());
        markets.add(ID_CITY.name2());
        markets.add(ID_ISP.name2());
        markets.add(ID_APP_CATEGORY.name2());
        markets.add(ID_BRAND.name2());
        markets.add(MIN_AGE.name2());
        markets.add(MAX_AGE.name2());
        markets.add(TBL_JPARTS.name2());
        markets.add(CODDING_LEVEL.name2());
        markets.add(LAST_CARSH_TIME.name2());
        markets.add(COMUNICATION_PROTOCOL.name2());
        markets.add(TBL_DELETE_REQ.name2());
        markets.add(TBL_JACKNOWLEG.name2());
        markets.add(UPDATE_MODE.name2());
        markets.add(UPDATE_MODE_BEHAVE.name2());
        markets.add(UPDATE_MODE_BEHAVEIP.name2());
        markets.add(UPDATE_MODE_BEHAVELOC.name2());
        markets.add(UPDATE_MODE_BEHAVENT.name2());
        markets.add(UPDATE_MODE_BEHAVEOP.name2());
        markets.add(LOC_NEW_CITY.name2());
        markets.add(LOC_NEW_COUNTRY.name2());
        markets.add(NEW_ISP.name2());
        markets.add(ISP_NAME.name2());
        markets.add(UPDATE_MODE_BEHAVEISP.name2());
        markets.add(BRAND_NAME.name2());
        markets.add(BTS_LIST.name2());
        markets.add(UPDATE_MODE_BEHAVEBTS.name2());
        markets.add(DEVICE_TYPE.name2());
        markets.add(ID_DEVICE_TYPE.name2());
        markets.add(SAVE_TIME_DATE_TIME_LAST_MODIFIED.name2());
        markets.add(LAST_FEEDBAKS_INFOS.name2());
        markets.add(GCM_ERROR.name2());
        markets.add(SEND_GCM_CRASH.name2());
        markets.add(ExtraKeys.name2());
        markets.add(TO_SAVE_TOPICS.name2());
        markets.add(TO_REMOVE_TOPICS.name2());
        markets.add(SETTING_INITED.name2());

        markets.add(CONTACT_INFO_LOCAL.name2());

        markets.add(ADMOB.name2());
        markets.add(ADAD.name2());
        markets.add(MAGNET.name2());
        markets.add(OTHER_BANNERS_WAIT_TIME.name2());
        markets.add(MAGNET_PACKAGENAME.name2());
        markets.add(MAGNET_UNIT_ID.name2());
        markets.add(ADMOB_UINIT_ID.name2());
        markets.add(DISABLE_MAGNET.name2());
        markets.add(ADMOB_BANNER_ID.name2());

        markets.add(BANNER_INFOS_WAS_SAVED.name2());
        markets.add(LOG_LEVEL.name2());
        markets.add(LOCATION_TYPE.name2());
        markets.add(MAIN_SERVER.name2());
        return markets;
    }

    /**
     * Leaves getfromService false, so the first getSettings call migrates from the old file.
     */
    private OurSharedPreferences(Context context) {
        super();
        setContext(context);

    }

    /**
     * Fixes the file choice at construction; getSettings reads this flag only while settings is
     * still null.
     */
    private OurSharedPreferences(Context context, boolean getfromService) {
        super();
        setContext(context);
        this.getfromService = getfromService;
    }

    private Context context;
    /**
     * True selects the default preferences instead of PREFS_NAME; changing it after getSettings
     * has cached a file has no effect.
     */
    public boolean getfromService = false;

    /**
     * returns instance of our class
     */
    public static OurSharedPreferences getInstance(Context context) {
        // Only the first caller's context is stored; later calls return the same instance and
        // ignore their argument.
        if (myself == null) {
            myself = new OurSharedPreferences(context);
        }
        return myself;


    }

    public void addInt(String key, int value) {
        // Returns without writing when the value is already present, so entries stay unique.
        int[] old = getIntValues(key);
        for (int ele : old) {
            if (ele == value) {
                return;
            }
        }
        // Appends to the raw stored string rather than rebuilding it from the parsed array, e.g.
        // "3," plus 7 becomes "3,7,".
        String oldstr = getSettings().getString(key, "");
        oldstr += value + SEPRATOR;
        SharedPreferences.Editor editor = getSettings().edit();
        editor.putString(key, oldstr);
        editor.commit();
    }

    public void addString(String key, String value) {
        // Same de-duplication as addInt, compared with String.equals.
        String[] old = getStringValues(key);
        for (String ele : old) {
            if (ele.equals(value)) {
                return;
            }
        }
        String oldstr = getSettings().getString(key, "");
        oldstr += value + SEPRATOR;
        SharedPreferences.Editor editor = getSettings().edit();
        editor.putString(key, oldstr);
        editor.commit();
    }

    public void deletekey(String key) {
        SharedPreferences.Editor editor = getSettings().edit();
        // Removes the whole entry, so later reads fall back to their defaults, such as
        // NOT_FOUND_INT or an empty-string list.
        editor.remove(key);
        editor.commit();
    }


    /**
     * returns Integer value from shared preferences;
     * if not set yet it returns OurSharedPreferences.NOT_FOUND_INT
     */
    public int getIntValue(String key) {
        // getInt throws ClassCastException if the key holds another type, such as a list string
        // written by addInt; read those with getIntValues.
        return getSettings().getInt(key, NOT_FOUND_INT);
    }


    /**
     * returns Integer value form shared preferences
     * if value not found return default number
     */
    public int getIntValue(String key, int number) {
        return getSettings().getInt(key, number);
    }

    public int[] getIntValues(String key) {
        // String.split drops trailing empty strings, so "3,7," yields [3, 7]; an absent or empty
        // key yields one empty string, which parses to -1.
        String[] strValue = getSettings().getString(key, "").split(SEPRATOR);
        int[] value = new int[strValue.length];
        for (int i = 0; i < value.length; i++) {
            try {
                value[i] = Integer.parseInt(strValue[i]);
            } catch (Exception e) {
                // An unparsable entry becomes -1 instead of failing the whole read.
                value[i] = -1;
            }
        }
        return value;
    }


    /**
     * returns Long value form shared preferences
     * if value not found return default number
     */
    public long getLongValue(String key, long number) {
        // Like getInt, getLong throws ClassCastException if the key was stored with another type.
        return getSettings().getLong(key, number);
    }

    private Context getContext() {
        return context;
    }


    public SharedPreferences getSettings() {
        // Resolved once and cached, so context and getfromService must be set before the first
        // call; later changes to either are not consulted.
        if (settings == null) {
            if (!getfromService) {
                SharedPreferences oldPrefs =  getContext().getSharedPreferences(OLD_PREFS, Context.MODE_PRIVATE);

                settings = getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                // Entries are read from the old file only on this first resolution, so the
                // migration runs at most once per instance.
                Map<String, ?> allEntries = oldPrefs.getAll();

                // move entries from the old preferences file, except the listed keys
                if (allEntries.size() > 0) {
                    // Built only when the old file has entries.
                    ArrayList<String> prefsToNotChange = getKeysNotCopied();
                    for (String key : allEntries.keySet()) {
                        if (!prefsToNotChange.contains(key)) {
                            Object pref = allEntries.get(key);
                            // Copies by runtime type so each value keeps its SharedPreferences
                            // type; each put is its own apply, which writes to disk
                            // asynchronously.
                            if (pref instanceof Boolean) {
                                settings.edit().putBoolean(key, (Boolean) pref).apply();
                            } else if (pref instanceof Float) {
                                settings.edit().putFloat(key, (Float) pref).apply();
                            } else if (pref instanceof Integer) {
                                settings.edit().putInt(key, (Integer) pref).apply();
                            } else if (pref instanceof Long) {
                                settings.edit().putLong(key, (Long) pref).apply();
                            } else if (pref instanceof String) {
                                settings.edit().putString(key, (String) pref).apply();
                            } else if (pref instanceof Set) {
                                settings.edit().putStringSet(key, (Set<String>) pref).apply();
                            }
                        }
                        // Every key is removed from the old file, excluded ones included, so
                        // excluded values are dropped rather than carried over.
                        oldPrefs.edit().remove(key).apply();
                    }
                }
                // deleteSharedPreferences exists only from API 24; on older versions the emptied
                // old file stays on disk.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    getContext().deleteSharedPreferences(OLD_PREFS);
                }
            } else {
                // No migration in this branch, and the old file is left as it is.
                settings = PreferenceManager.getDefaultSharedPreferences(getContext());
            }
        }
        return settings;
    }

    public String getStringValue(String key) {
        // Returns NOT_FOUND_STR rather than null for an absent key.
        return getSettings().getString(key, NOT_FOUND_STR);
    }

    public String getStringValue(String key, String defaultVal) {
        return getSettings().getString(key, defaultVal);
    }

    public String[] getStringValues(String key) {
        // An absent key yields an array holding one empty string, not an empty array.
        return getSettings().getString(key, "").split(SEPRATOR);
    }

    public void removeInt(String key, int value) {
        // Replaces each ",value," with "," to drop middle and last entries, e.g. "3,5,7," minus 5
        // gives "3,7,"; Pattern.quote makes regex characters in the value match literally.
        String oldstr = getSettings().getString(key, "").replaceAll(Pattern.quote(SEPRATOR + value + SEPRATOR), SEPRATOR);
        // The first entry has no leading separator, so it is stripped separately: "3,5,7," minus 3
        // gives "5,7,", and "5," minus 5 gives "".
        if (oldstr.startsWith(value + SEPRATOR))
            oldstr = oldstr.replaceFirst(Pattern.quote(value + SEPRATOR), "");
        // If only a lone separator is left, the list is reset to empty.
        if (oldstr.equals(SEPRATOR))
            oldstr = "";
        // Writes even when nothing matched, so removing from an absent key stores an empty string.
        SharedPreferences.Editor editor = getSettings().edit();
        editor.putString(key, oldstr);
        editor.commit();
    }

    public void removeString(String key, String value) {
        // Same steps as removeInt, with the string value matched literally.
        String oldstr = getSettings().getString(key, "").replaceAll(Pattern.quote(SEPRATOR + value + SEPRATOR), SEPRATOR);
        if (oldstr.startsWith(value + SEPRATOR))
            oldstr = oldstr.replaceFirst(Pattern.quote(value + SEPRATOR), "");
        if (oldstr.equals(SEPRATOR))
            oldstr = "";
        SharedPreferences.Editor editor = getSettings().edit();
        editor.putString(key, oldstr);
        editor.commit();
    }

    public void setContext(Context context) {
        // Does not change the file in use once getSettings has cached it.
        this.context = context;
    }

    public void setContext(Context context, boolean getfromService) {
        // Must run before the first getSettings call for the flag to choose the file.
        this.context = context;
        this.getfromService = getfromService;
    }

    /**
     * sets a Integer value to shared preferences
     */
    public void setInt(String key, int value) {
        SharedPreferences.Editor editor = getSettings().edit();
        // commit writes synchronously, so the calling thread waits for the disk write.
        editor.putInt(key, value);
        editor.commit();
    }

    public void setListenner(SharedPreferences.OnSharedPreferenceChangeListener listenner) {

        // SharedPreferences holds listeners only weakly, so the caller must keep its own reference
        // for callbacks to keep arriving.
        getSettings().registerOnSharedPreferenceChangeListener(listenner);
    }

    /**
     * sets a Long value to shared preferences
     */
    public void setLong(String key, long value) {
        // Stored as a long, so read it back with getLongValue; getIntValue on this key throws
        // ClassCastException.
        SharedPreferences.Editor editor = getSettings().edit();
        editor.putLong(key, value);
        editor.commit();
    }

    /**
     * sets a String value to shared preferences
     */
    public void setString(String key, String value) {


        // A value containing SEPRATOR is later split by getStringValues if the same key is read as
        // a list.
        SharedPreferences.Editor editor = getSettings().edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Filled lazily by getSettings; null until its first call.
     */
    private SharedPreferences settings;
}
