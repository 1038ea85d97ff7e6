/*
 * Turns a request object into the header map and form-parameter map for one HTTP call, reading
 * annotated fields by reflection. getParams first fills the shared fields: package name, version
 * type, API key from string resources, and requestType(). It then stamps timeStamp and derives
 * handler, walks the class hierarchy to collect @Param fields under short keys, and may add a JSON
 * copy of the object, encoded according to the effective coding level. The short-key table and the
 * version-type cache are static, lazily filled and shared by every instance.
 */
package com.cylanex.manager.connect;

import android.content.Context;
import android.util.Base64;

import com.cylanex.communication.MyType;
import com.cylanex.manager.connect.annotation.Header;
import com.cylanex.manager.connect.annotation.Param;
import com.cylanex.manager.connect.annotation.ParamName;
import com.cylanex.manager.services.VirtualServer;
import com.cylanex.manager.services.annotation.fieldname;
import com.cylanex.manager.views.CView;
import com.cylanex.sharedPreferences.Settings;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;

import java.lang.reflect.Field;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public abstract class HttpRequestModel {
    private Context context;
    /**
     * Lower numbers mean stronger encoding: 0 encrypts through CView, 1 is Base64 and 2 sends
     * plain text. getCoddingLevel takes the smaller of the field and the stored setting, so either
     * side can raise the strength but neither can lower it.
     */
    public static final int CODING_LEVEL_SIMPLE = 2;
    public static final int CODING_LEVEL_B64 = 1;
    public static final int CODING_LEVEL_CIPHER = 0;
    /**
     * The JSON copy of the object is sent under getShortKey of this value; "Z" is not a key in the
     * table, so it passes through unchanged.
     */
    public static final String JSON_KEY = "Z";

    public static String getJsonKey() {
        return JSON_KEY;
    }

    /**
     * Maps a long field name to the compact key sent on the wire, such as "pname" to "a" and
     * "deviceID" to "B". The table is built on the first call.
     */
    public static String getShortKey(String key) {
        if (flist == null) {
            flist = new HashMap<>();
            flist.put("crashes", "A");
            flist.put("deviceID", "B");
            flist.put("paid", "B2");
            flist.put("did", "C");
            flist.put("handler", "D");
            flist.put("timeStamp", "E");
            flist.put("version_code", "F");
            flist.put("appVersion", "G");
            flist.put("appVersionCode", "H");
            flist.put("bts", "I");
            flist.put("deviceType", "J");
            flist.put("dpi", "K");
            flist.put("googleID", "L");
            flist.put("instaledPackages", "M");
            flist.put("lat", "N");
            flist.put("lcdHeight", "O");
            flist.put("lcdWidth", "P");
            flist.put("lng", "Q");
            flist.put("networkName", "R");
            flist.put("operatorName", "S");
            flist.put("phoneBrand", "T");
            flist.put("phoneModel", "U");
            flist.put("sdkVersion", "V");
            flist.put("Json", "W");
            flist.put("id", "X");
            flist.put("ok", "Y");
            flist.put("Key", "Z");
            flist.put("pname", "a");
            flist.put("r_type", "b");
            flist.put("APIKEY", "c");
            flist.put("dateTimeLastModified", "d");
            flist.put("gcm", "f");
            flist.put("versionType", "g");
            flist.put("libVersion", "h");
            flist.put("city", "i");
            flist.put("coddingLevel", "e");
            flist.put("email_address", "x");
            flist.put("isRooted", "a1");
            flist.put("removed", "b1");
            flist.put("new", "c1");
            flist.put("settings", "d1");
            flist.put("gcmWaitTime", "e1");
            flist.put("yourIdIsDeleted", "f1");
            flist.put("reqtokens", "g1");
            flist.put("deltokens", "h1");
            flist.put("deleteKeys", "i1");
            flist.put("advlist", "j1");
            flist.put("deleteRequest", "k1");
            flist.put("Pendings", "l1");
            flist.put("GCMLastDay", "m1");
            flist.put("dateTimeLastModifiedforce", "n1");
            flist.put("mtype", "o1");
            flist.put("playServiceState", "p1");
            flist.put("waitTime", "q1");
            flist.put("parentID", "x1");
            flist.put("promo", "xp");
            flist.put("promotionCount", "wp");
            flist.put("languages", "yp");
            flist.put("country", "vp");
            flist.put("amount", "a4");
            flist.put("token", "a5");
            flist.put("productId", "a6");
            flist.put("type", "a7");
            flist.put("productId2nd", "a8");
            flist.put("installer_package", "a9");


        }
        // Names missing from the table, including values that are already short such as "Z", are
        // returned as given.
        return (flist.containsKey(key) ? flist.get(key) : key);
    }


    /**
     * The context is needed later for resource lookups, settings reads and the package name in
     * getParams.
     */
    public HttpRequestModel(Context c) {
        this.context = c;
    }

    @Expose
    public int mtype = MyType.myType;
    @Param
    public String APIKEY;
    @Param
    public String pname;
    @Param
    public String r_type = "";

    /*CONFIG*/
    @Param
    public int coddingLevel = CODING_LEVEL_SIMPLE;
    /**
     * Process-wide cache for getVersionType. Once it is set, later calls skip the resource lookup,
     * even calls made with a different context.
     */
    public static String versionTypes;
    @Expose
    public String versionType = "D";
    /**
     * Serialized into the JSON unless it equals "3.4"; excludeField drops it in that case.
     */
    @Expose
    public String libVersion = LIB_VERSION;
    /**
     * Static, so it is set before any instance exists and libVersion picks it up when the object
     * is built.
     */
    public static String LIB_VERSION = "5.0";

    /*REQest TYPEs*/
    public static final String REQUSET_TYPE_SIGNUP = "l";
    /**
     * Codes a subclass returns from requestType(). getParams sends the code under r_type, which
     * has the short key "b".
     */
    public static final String REQUSET_TYPE_WATCH = "k";
    public static final String REQUSET_TYPE_AC = "k1";
    public static final String REQUSET_TYPE_WebRankAc_AC = "k2";

    public static final String REQUSET_TYPE_PROMOTION = "j1";
    public static final String REQUSET_TYPE_PROMOTION_CHECK = "j2";
    public static final String REQUSET_TYPE_PROMOTION_CHECK_APPROVED = "j3";
    public static final String REQUSET_TYPE_CHECK_BUYER = "l6";


    public static final String REQUSET_TYPE_MARK_ME_AS_BUYER = "l2";
    public static final String REQUSET_TYPE_OURL = "a1";
    public static final String REQUSET_TYPE_CHECK_PAYMENT = "l5";
    public static final String REQUSET_TYPE_UPDATE = "j";
    public static final String REQUSET_TYPE_GET_INFORMATION = "m";
    public static final String REQUSET_TYPE_REPORT_CRASH = "n";

    /*UPDATE TYPES*/
    public static final String UPDATE_REQUEST_GCMCODE = "o";
    /**
     * Sub-codes for update requests. They are separate from the short keys, so matching strings
     * such as "a4" do not clash.
     */
    public static final String UPDATE_REQUEST_LOCATION = "p";
    public static final String UPDATE_REQUEST_INSTALLED_PACKAGES = "q";
    public static final String UPDATE_REQUEST_APP_VERSION = "r";
    public static final String UPDATE_REQUEST_SDK_VERSION = "s";
    public static final String UPDATE_REQUEST_OPERATOR = "t";
    public static final String UPDATE_REQUEST_NETWORK_TYPE = "u";
    public static final String UPDATE_REQUEST_LIB_VERSION = "v";
    public static final String UPDATE_REQUEST_VERSION_TYPE = "w";
    public static final String UPDATE_REQUEST_BRAND = "w1";
    public static final String UPDATE_REQUEST_BTS = "w2";
    public static final String UPDATE_REQUEST_DEVICE_TYPE = "w3";
    public static final String UPDATE_REQUEST_DEVICEID = "y";

    public static final String UPDATE_REQUEST_CONTACT_INFO = "x";
    public static final String UPDATE_REQUEST_ISP = "r1";
    public static final String UPDATE_REQUEST_APP_VERSION_CODE = "z";


    public static final String UPDATE_REQUEST_LOCATION_LAT = "a2";
    public static final String UPDATE_REQUEST_LOCATION_lNG = "a3";
    public static final String UPDATE_REQUEST_LOCATION_CITY = "a4";
    public static final String UPDATE_REQUEST_LOCATION_COUNTRY = "a5";
    public static final String UPDATE_REQUEST_LOCATION_TYPE = "a6";
    public static final String UPDATE_REQUEST_LOCATION_INCODE = "p3";


    public static final String UPDATE_REQUEST_LANGUAGE_LIST = "l3";
    public static final String UPDATE_REQUEST_USER_COUNTRY = "l4";

    /**
     * Reads the version-type string resource named by VirtualServer.VERSION_TYPE_DATA. Any failure
     * in that lookup, such as a missing resource, is ignored.
     */
    public static String getVersionType(Context c) {
        if (versionTypes == null)
            try {
                versionTypes = c.getResources().getString(c.getResources().getIdentifier(VirtualServer.VERSION_TYPE_DATA, "string", c.getPackageName()));
            } catch (Throwable th) {

            }
        // When the lookup fails, "D" is the fallback and is cached, so later calls do not try the
        // lookup again.
        if (versionTypes == null) {
            versionTypes = "D";
        }
        return versionTypes;
    }

    /**
     * Returns the stored last-modified time as is. A null, the text "null" or an unparseable value
     * is replaced by the all-zero timestamp.
     */
    public static String getdatetimeLastM(Context context) {
        String str = Settings.getSetting(Settings.Setting.DATE_TIME_LAST_MODIFIED, "0000-00-00 00:00:00", context);
        if (str == null || str.equals("null") || !isDateValid(str)) {
            str = "0000-00-00 00:00:00";
        }
        return str;
    }


    /**
     * Parse either returns a date or throws, so the result is true exactly when the whole string
     * parses with this pattern.
     */
    public static boolean isDateValid(String date) {
        try {
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
            java.util.Date start = df.parse(date);
            if (start != null)
                return true;
            else
                return false;
        } catch (Throwable err) {
        }
        return false;
    }


    public static String getdatetimeLastMLocal(Context context) {
        // A plusMillis of 0 gives only the elapsed-time correction.
        return getdatetimeLastMLocal(context, 0);

    }

    /**
     * Estimates the current time on the stored clock: stored value + ms since it was saved +
     * plusMillis. Saved 90000 ms ago with plusMillis 10000, the result is the stored time plus 100 s.
     */
    public static String getdatetimeLastMLocal(Context context, long plusMillis) {
        String str = Settings.getSetting(Settings.Setting.DATE_TIME_LAST_MODIFIED, "0000-00-00 00:00:00", context);
        if (str == null || str.equals("null") || !isDateValid(str)) {
            str = "0000-00-00 00:00:00";
        } else {
            try {
                String[] parts = str.split(" ");
                String[] date_parts = parts[0].split("-");
                String[] time_parts = parts[1].split(":");
                // The deprecated constructor takes year minus 1900 and a month from 0, so
                // "2020-03-05 14:07:09" becomes (120, 2, 5, 14, 7, 9) in the default time zone.
                java.util.Date dt = new java.util.Date(Integer.parseInt(date_parts[0]) - 1900, Integer.parseInt(date_parts[1]) - 1, Integer.parseInt(date_parts[2]), Integer.parseInt(time_parts[0]), Integer.parseInt(time_parts[1]), Integer.parseInt(time_parts[2]));
                // time elapsed since the server timestamp was saved locally
                long sleep_time = System.currentTimeMillis() - Settings.getSetting(Settings.Setting.SAVE_TIME_DATE_TIME_LAST_MODIFIED.name2(), 0L, context);
                // If no save time was ever stored, the default of 0 makes sleep_time equal to the
                // current millis. That fails the second test, so the stored string is returned
                // unchanged. A save time in the future fails the first test.
                if (sleep_time > 0 && sleep_time < System.currentTimeMillis()) {
                    // java.sql.Date is used here through its java.util.Date parent, so the
                    // formatter still prints the time of day.
                    Date now = new Date(dt.getTime() + sleep_time + plusMillis);
                    SimpleDateFormat Simp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                    str = Simp.format(now);
                }
            } catch (Throwable var) {
            }
        }
        return str;
    }

    /**
     * Device time plus plusMillis, in 24-hour English-locale format.
     */
    public static String getNow(long plusMillis) {
        Date now = new Date(new java.util.Date().getTime() + plusMillis);
        SimpleDateFormat Simp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        return Simp.format(now);
    }


    /**
     * Lazily built by getShortKey and shared by all instances.
     */
    public static HashMap<String, String> flist;

    public boolean canSend(String str) {
        return true;
    }

    /**
     * Consulted by the Gson exclusion strategy only. It leaves out coddingLevel at the plain
     * level, mtype when it is 1, and libVersion when it is "3.4". The form parameters are not
     * affected.
     */
    public boolean excludeField(String fName, boolean serial) {
        if (fName.equals("coddingLevel") && coddingLevel == CODING_LEVEL_SIMPLE) {
            return true;
        } else if (fName.equals("mtype") && mtype == 1) {
            return true;
        } else if (fName.equals("libVersion")) {
            if (libVersion.equals("3.4")) {
                return true;
            }
        }
        return false;
    }

    public Context getContext() {
        return context;
    }

    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<String, String>();
        Class<?> clss = getClass();
        try {

            while (true) {
                Field list_fs[][] = new Field[][]{clss.getDeclaredFields()};

                for (Field[] fs : list_fs) {
                    for (Field f : fs) {
                        try {
                            f.setAccessible(true);
                        } catch (Exception ex) {
                        }
                        Header h = f.getAnnotation(Header.class);
                        if (h != null) {
                            String pname = h.name();
                            try {
                                Object val = f.get(this);
                                // String concatenation turns a null field into the text "null"
                                // rather than skipping it.
                                String str = "" + val;
                                headers.put(pname, str);
                            } catch (IllegalAccessException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                // Subclass fields are visited first, so if a superclass declares the same header
                // name, its value overwrites the subclass value.
                clss = clss.getSuperclass();
                if (clss == null) break;
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
        // An empty result becomes null, which PostGetRequest checks before merging.
        if (headers.size() == 0) headers = null;
        return headers;
    }

    /**
     * Mutates this object: pname, versionType, APIKEY, r_type, timeStamp and handler are all
     * reassigned on every call before the fields are read. The result must therefore be rebuilt
     * for each send.
     */
    public Map<String, String> getParams() {
        pname = getContext().getPackageName();
        versionType = getVersionType(getContext());
        try {
            // The resource name comes from VirtualServer.API_KEY_META_DATA. On any lookup failure
            // APIKEY keeps its old value, and it becomes "" if that value is null.
            APIKEY = context.getResources().getString(context.getResources().getIdentifier(VirtualServer.API_KEY_META_DATA, "string", context.getPackageName()));
        } catch (Throwable th) {

        }
        if (APIKEY == null) {
            APIKEY = "";

        }
        // Set from the subclass each time, so r_type always matches requestType() when it is sent.
        r_type = requestType();
        Map<String, String> params = new HashMap<>();
        Class<?> clss = getClass();
        boolean forceJson = false;

        boolean forceCoding = false;
        try {
            CView view = new CView();
            // getDeclaredField looks only at the runtime class. A subclass without its own
            // timeStamp throws, so the outer catch skips both the timestamp and the handler steps.
            Field fid = clss.getDeclaredField("timeStamp");
            fid.setAccessible(true);
            fid.set(this, "" + System.currentTimeMillis());
            try {
                // When the effective level is cipher or Base64, handler holds deviceID in that
                // encoding. For example, at level 1 a deviceID of "abc" gives the handler "YWJj".
                if (getCoddingLevel(context) == CODING_LEVEL_CIPHER || getCoddingLevel(context) == CODING_LEVEL_B64) {
                    Field deviceid = clss.getDeclaredField("deviceID");
                    Field handler = clss.getDeclaredField("handler");
                    handler.setAccessible(true);
                    deviceid.setAccessible(true);
                    if (getCoddingLevel(context) == CODING_LEVEL_CIPHER) {
                        String out = "" + deviceid.get(this);

                        handler.set(this, CView.bytesToHex(view.encrypt(out, true)));
                    } else if (getCoddingLevel(context) == CODING_LEVEL_B64) {
                        handler.set(this, new String(Base64.encode(("" + deviceid.get(this)).getBytes("UTF-8"), Base64.NO_WRAP)));
                    }
                    forceCoding = true;
                }
            } catch (Exception ex) {

            }
            // Also reached when the encoding attempt throws, because forceCoding is set only after
            // the handler is written successfully.
            if (!forceCoding) {
                // without coding, the handler is the reversed timestamp
                Field handler = clss.getDeclaredField("handler");
                handler.setAccessible(true);
                handler.set(this, new StringBuffer("" + fid.get(this)).reverse().toString());
            }

        } catch (Throwable th) {
        }

        try {
            while (true) {
                // clss is still the runtime class here; the earlier block did not move it up the
                // hierarchy.
                Field list_fs[][] = new Field[][]{clss.getDeclaredFields()};

                for (Field[] fs : list_fs) {
                    for (Field f : fs) {
                        // Any @Expose field in the hierarchy turns on the JSON copy. The base
                        // class declares @Expose fields, so the walk switches it on once it
                        // reaches this class.
                        if (!forceJson) {
                            try {
                                Expose ex = f.getAnnotation(Expose.class);
                                if (ex != null) {
                                    forceJson = true;
                                }
                            } catch (Throwable th) {
                            }
                        }
                        try {
                            f.setAccessible(true);
                        } catch (Exception ex) {
                        }

                        Param p = f.getAnnotation(Param.class);
                        if (p != null) {
                            String pname = f.getName();
                            // The check uses the Java field name, before any @ParamName rename.
                            if (!canSend(pname)) continue;

                            ParamName pn = f.getAnnotation(ParamName.class);
                            if (pn != null) {
                                pname = pn.name();
                            }

                            try {
                                Object val = f.get(this);
                                String str = "" + val;
                                // @ParamName overrides the field name before the short-key lookup.
                                // Without it, r_type is sent as "b".
                                params.put(getShortKey(pname), str);
                            } catch (IllegalAccessException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                clss = clss.getSuperclass();
                if (clss == null) break;
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }

        if (forceJson) {
            // Only @Expose fields are serialized, and excludeField can still drop some of them.
            Gson gson = new GsonBuilder().addSerializationExclusionStrategy(new ExclusionStrategy() {
                @Override
                public boolean shouldSkipField(FieldAttributes f) {
                    return excludeField(f.getName(), false);
                }

                @Override
                public boolean shouldSkipClass(Class<?> arg0) {
                    return false;
                }
            })
                    .excludeFieldsWithoutExposeAnnotation()
                    .setFieldNamingStrategy(fieldname.IDENTITY)
                    .create();

            CView view = new CView();

            // Serializes this object after the updates above, so the JSON carries the fresh
            // values.
            String key = gson.toJson(this);
            boolean encodedJson = false;
            try {
                if (getCoddingLevel(context) == CODING_LEVEL_CIPHER || getCoddingLevel(context) == CODING_LEVEL_B64) {
                    if (getCoddingLevel(context) == CODING_LEVEL_CIPHER) {
                        key = CView.bytesToHex(view.encrypt(key, true));

                        // The "ok" parameter tells the receiver how "Z" is encoded: "1" for cipher
                        // and "2" for Base64.
                        params.put(getShortKey("ok"), "1");
                    } else if (getCoddingLevel(context) == CODING_LEVEL_B64) {
                        key = new String(Base64.encode(key.getBytes("UTF-8"), Base64.NO_WRAP));
                        params.put(getShortKey("ok"), "2");
                    }
                    encodedJson = true;
                }
            } catch (Throwable ex) {

            }
            // At the plain level, or when encoding throws, the flag is removed and the raw JSON is
            // sent.
            if (!encodedJson) {
                params.remove(getShortKey("ok"));
            }
            params.put(getShortKey(getJsonKey()), key);
        }
        // Same convention as getHeaders: an empty result becomes null.
        if (params.size() == 0) params = null;
        return params;
    }

    /**
     * A stored value of 10 is the default when nothing is saved, so the field decides. With the
     * field at 2 and a stored 1, the result is 1 (Base64).
     */
    public int getCoddingLevel(Context context) {
        int stored = Settings.getSetting(Settings.Setting.CODDING_LEVEL, 10, context);
        return Math.min(coddingLevel, stored);
    }

    /**
     * Supplies the request code that getParams writes into r_type.
     */
    public abstract String requestType();
}
