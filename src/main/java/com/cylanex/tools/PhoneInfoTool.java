/*
 * Static helpers that read device, display, network, package and build facts from Android system
 * services and return them as strings, numbers or flags. The version lookups query the package
 * manager and store the result in Settings. The FromShare variants read that stored value first
 * and fall back to the live lookup when it is missing. The package helpers leave out system apps
 * and build colon-terminated package lists, and getNewInstalledRemovedPackages compares such a
 * list against the current install set. Many methods catch their own exceptions and return a
 * default such as "UNKNWON", -1, "unKnown" or an empty string.
 */
package com.cylanex.tools;

import android.annotation.SuppressLint;
import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.cylanex.manager.connect.HttpRequestModel;
import com.cylanex.manager.db.annotation.JsonName;
import com.cylanex.manager.db.annotation.JsonNameNew;
import com.cylanex.sharedPreferences.Settings;
import com.google.gson.Gson;
import com.google.gson.annotations.Expose;

import java.io.File;
import java.util.HashMap;
import java.util.List;

public class PhoneInfoTool {

    @SuppressWarnings("deprecation")
    public static int GetDpiClassification(Context c) {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        ((WindowManager) c.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getMetrics(displaymetrics);
        // Returns the raw density in dots per inch of the window manager's default display, e.g.
        // 480, not a density bucket.
        return displaymetrics.densityDpi;

    }

    /**
     * Uppercases only the first character, e.g. "acme" gives "Acme"; null or empty gives "", and a
     * string that already starts in uppercase comes back unchanged.
     */
    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    public static String getAppVersion(Context c) {
        // This default is what the method returns if the package lookup throws.
        String versionName = "UNKNWON";
        try {
            PackageInfo pInfo = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            versionName = pInfo.versionName;
            // Caches the fetched name so getAppVersionFromShare can answer without asking the
            // package manager.
            if (!versionName.equals("UNKNWON")) {
                Settings.setSetting(Settings.Setting.TEMP_APP_VERSION_NAME, versionName, c);
            }
        } catch (Throwable e) {

        }
        return versionName;
    }

    @SuppressWarnings("deprecation")
    public static int getAppVersionCode(Context c) {
        int versionCode = -1;
        try {
            PackageInfo pInfo = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);

            // From API 28 the long version code is read and cast to int, which keeps only its low
            // 32 bits.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                versionCode = (int) pInfo.getLongVersionCode();
            } else {
                versionCode = pInfo.versionCode;
            }
            // Stores the code for getAppVersionCodeFromShare; the -1 sentinel is never cached.
            if (versionCode != -1) {

                Settings.setSetting(Settings.Setting.TEMP_APP_VERSION_CODE, versionCode, c);
            }
        } catch (Throwable e) {

        }
        return versionCode;
    }

    public static int getAppVersionCodeFromShare(Context c) {
        int versionCode = -1;
        try {
            // A stored -1 means nothing is cached yet, so the live lookup below runs, and that
            // lookup also refreshes the cache.
            versionCode = Settings.getSetting(Settings.Setting.TEMP_APP_VERSION_CODE, -1, c);
        } catch (Throwable e) {
            // If reading Settings throws, -1 is returned without trying the package lookup.
            return versionCode;
        }
        if (versionCode == -1) {
            try {
                versionCode = getAppVersionCode(c);
            } catch (Throwable e) {

            }
        }
        return versionCode;
    }

    public static String getAppVersionFromShare(Context c) {
        String versionName = "UNKNWON";
        try {

            // The cached "UNKNWON" triggers the live lookup; a throw here or there leaves the last
            // value assigned.
            versionName = Settings.getSetting(Settings.Setting.TEMP_APP_VERSION_NAME, "UNKNWON", c);
            if (versionName.equals("UNKNWON")) {
                versionName = getAppVersion(c);
            }

        } catch (Throwable e) {

        }
        return versionName;
    }

    public static String getBtsIdJson(Context c) {
        return "";
    }

    public static String getDeviceManufacturer() {
        return android.os.Build.MANUFACTURER;
    }

    public static String getDeviceModel() {
        // Joins the model and the device codename with an underscore, e.g. "X1_x1dev".
        return android.os.Build.MODEL + "_" + android.os.Build.DEVICE;
    }

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Avoids naming the maker twice: manufacturer "acme" with model "acme X1" gives "Acme X1",
        // and model "X1" also gives "Acme X1".
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    public static String getDeviceType(Context c) {
        UiModeManager uiManager = (UiModeManager) c.getSystemService(Context.UI_MODE_SERVICE);
        // TV mode is checked first, so a TV with a large screen reports "TV" rather than "Tablet".
        boolean isTV = (uiManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION);
        if (isTV) {
            return "TV";
        }

        // Screen size classes large and xlarge both pass this test; small and normal fall through
        // to "Phone".
        if ((c.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            return "Tablet";

        }
        return "Phone";

    }

    public static String getNetworkNamesThatAreConected(Context c) {
        String res = "";
        try {
            final NetworkInfo[] netInfo = ((ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE))
                    .getAllNetworkInfo();
            boolean isFirst = true;
            // Names of connected or connecting networks are joined with "~", e.g. "WIFI~MOBILE".
            for (final NetworkInfo ni : netInfo) {
                try {
                    if (ni.isConnectedOrConnecting()) {
                        if (isFirst) {
                            res += ni.getTypeName();
                            isFirst = false;
                        } else {
                            res += "~" + ni.getTypeName();
                        }
                    }

                } catch (Exception e) {
                    // A failure on one entry stops the scan but keeps the names gathered so far.
                    break;
                }

            }
        } catch (Exception e) {
        }
        // No connected network, or a failure before any name was added, yields "unKnown".
        if (res.equals("")) {
            res = "unKnown";
        }
        return res;
    }

    /**
     * Compares a colon-separated list of old package names, like the output of
     * getinstalledpackages, with the installed non-system apps. It returns JSON that maps the
     * short keys for "removed" and "new" to colon-terminated lists. For example, old "a:b:" with a
     * and c installed gives removed "b:" and new "c:". oldPackages must not be null.
     */
    public static String getNewInstalledRemovedPackages(Context c, String oldPackages) {
        Gson gson = new Gson();
        String newApps = "";
        String[] oldAppsArray = oldPackages.split(":");

        HashMap<String, String> data = new HashMap<String, String>();
        // Every old entry but an empty one (split of "" gives one) starts as "removed" and is
        // cleared once it is found installed.
        boolean[] exists = new boolean[oldAppsArray.length];
        for (int i = 0; i < exists.length; i++) {
            exists[i] = !oldAppsArray[i].isEmpty();
        }

        try {
            List<ApplicationInfo> packages = c.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
            for (ApplicationInfo packageInfo : packages) {
                if (isSystemPackage(packageInfo)) {
                    continue;
                }
                boolean isOlderApp = false;
                // The loop does not break, so a package listed twice in the old list has every
                // copy marked as present.
                for (int i = 0; i < oldAppsArray.length; i++) {
                    if (oldAppsArray[i].equals(packageInfo.packageName)) {
                        exists[i] = false;
                        isOlderApp = true;
                    }
                }
                if (!isOlderApp) {
                    newApps += packageInfo.packageName + ":";
                }
            }

            String removedApps = "";
            for (int i = 0; i < oldAppsArray.length; i++) {
                if (exists[i]) {
                    removedApps += oldAppsArray[i] + ":";
                }
            }
            // Both keys are added only after the whole scan succeeds; if the package query throws,
            // the result is an empty JSON object.
            data.put(HttpRequestModel.getShortKey("removed"), removedApps);
            data.put(HttpRequestModel.getShortKey("new"), newApps);
        } catch (Exception e) {
        }

        return gson.toJson(data);
    }

    public static String getSdkVersion() {
        String res = "";
        try {

            // The reflective lookup throws when the SDK_INT field is missing, which switches to
            // the older SDK string.
            android.os.Build.VERSION.class.getField("SDK_INT");
            res += android.os.Build.VERSION.SDK_INT;
        } catch (Exception e) {
            res += android.os.Build.VERSION.SDK;
        }
        return res;
    }

    public static String getdisplaysize(Context c) {
        Point p = getdisplaysizePoint(c);
        return p.x + ":" + p.y;
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    public static Point getdisplaysizePoint(Context c) {
        WindowManager w = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
        android.view.Display d = w.getDefaultDisplay();
        int width = 0;
        int height = 0;
        try {

            Point realSize = new Point();
            // getMethod throws instead of returning null when getSize is missing, so in that case
            // the catch below reads the deprecated width and height.
            if (Display.class.getMethod("getSize", Point.class) != null) {
                d.getSize(realSize);
                width = realSize.x;
                height = realSize.y;

            } else {
                width = d.getWidth();
                height = d.getHeight();
            }
        } catch (Exception e) {
            width = d.getWidth();
            height = d.getHeight();
        }
        return new Point(width, height);
    }

    public static String getinstalledpackages(Context c) {
        String res = "";
        try {
            List<ApplicationInfo> packages = c.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
            for (ApplicationInfo packageInfo : packages) {
                // Each non-system package name is followed by a colon, e.g. "a:c:"; if the query
                // fails, whatever was gathered so far is returned, possibly "".
                if (!isSystemPackage(packageInfo)) {
                    res += packageInfo.packageName + ":";
                }
            }
        } catch (Exception e) {
        }

        return res;
    }

    public static String getoperator(Context c) {
        String operator = "unknown";
        try {
            TelephonyManager manager = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
            // The SIM operator name replaces the "unknown" default, which remains only if this
            // lookup throws.
            operator = manager.getSimOperatorName();
        } catch (Exception e) {
        }
        return operator;
    }

    public static boolean isConnectedToInternet(Context c, boolean returnTrueIfError) {
        boolean res = false;
        try {
            NetworkInfo activeNetworkInfo = ((ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE))
                    .getActiveNetworkInfo();
            // When the check itself throws, the caller's returnTrueIfError decides the answer.
            res = activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
        } catch (Exception e) {
            return returnTrueIfError;
        }
        return res;
    }

    public static boolean isEmulator(Context c) {
        String android_id = android.provider.Settings.Secure.getString(c.getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);
        String product = android.os.Build.PRODUCT;

        // A known SDK emulator product name, or a missing ANDROID_ID, counts as an emulator.
        if ("sdk".equals(product) || "google_sdk".equals(product) || android_id == null) {
            return true;
        }
        return false;
    }

    public static boolean isInstalledPackage(Context c, String searchPackage) {
        try {
            List<ApplicationInfo> packages = c.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
            for (ApplicationInfo packageInfo : packages) {
                if (packageInfo.packageName.equals(searchPackage)) {

                    return true;

                }
            }
        } catch (Exception e) {
        }

        return false;
    }

    public static boolean isRooted(Context c) {
        boolean identifiedEmulator = isEmulator(c);

        String buildTags = android.os.Build.TAGS;
        // Returns true when Superuser.apk exists, or when a non-emulator's build tags contain
        // "test-keys"; otherwise it returns true only if a non-emulator has /system/xbin/su.
        if ((identifiedEmulator || buildTags == null || !buildTags.contains("test-keys")) && !new File("/system/app/Superuser.apk").exists()) {
            File file = new File("/system/xbin/su");
            if (!identifiedEmulator && file.exists()) {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    public static boolean isSystemPackage(ApplicationInfo pkgInfo) {
        // Tests the FLAG_SYSTEM bit, which the package helpers use to skip system apps.
        return ((pkgInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
    }

    /**
     * Holds a cid and lac pair, annotated with JSON names and Gson's Expose so that serializers
     * include both fields.
     */
    public static class bts {
        @JsonName("cid")
        @JsonNameNew(value = "a")
        @Expose
        public int cid = 0;
        @JsonName("lac")
        @JsonNameNew(value = "a")
        @Expose
        public int lac = 0;

        public bts(int cid, int lac) {
            this.cid = cid;
            this.lac = lac;
        }

    }

}
