/*
 * Models one ad pushed by the server: Gson fills the @Expose fields from JSON, the @Column fields
 * are stored as one database row keyed by id, and adv_Info holds the display details. Before an ad
 * is kept, canSave checks it against pending delete requests, package conditions and intent
 * availability, and saveToDb then inserts it, deletes it or updates it depending on
 * operation_event. The display helpers read colours, gravity, timings and language from adv_Info.
 * The link helpers work through the lazily built linkz map, which comes from mlinks or from the
 * legacy response_link JSON. setshowed and setClicked keep the watched and clicked flags in step
 * between the object and its row.
 */
package com.cylanex.manager.services.annotation;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.LocaleList;
import android.view.Gravity;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.cylanex.manager.FileManager;
import com.cylanex.manager.connect.HttpRequestModel;
import com.cylanex.manager.connect.annotation.DefualtValue;
import com.cylanex.manager.db.DbInspector;
import com.cylanex.manager.db.annotation.Column;
import com.cylanex.manager.db.annotation.EncodingType;
import com.cylanex.manager.db.annotation.IsId;
import com.cylanex.manager.db.annotation.JsonName;
import com.cylanex.manager.db.annotation.JsonNameNew;
import com.cylanex.manager.services.DownloadMannager;
import com.cylanex.manager.services.VirtualServer;
import com.cylanex.tools.Log;
import com.cylanex.tools.PhoneInfoTool;
import com.google.gson.Gson;
import com.google.gson.annotations.Expose;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * this class is responsible for saving and loading adv data that come from server into DB
 *
 */
public class JAdvertise implements KeepMe {

    /**
     * the type of linking by link
     */
    public static final int RESPONSE_TYPE_CLICK = 0;
    /**
     * the type of linking by watch
     */
    public static final int RESPONSE_TYPE_SHOW = 1;
    /**
     * the type of linking by install
     */
    public static final int RESPONSE_TYPE_INSTALL = 2;
    /**
     * the type of linking by all
     */
    public static final int RESPONSE_TYPE_ALL = 4;
    /**
     * the main type of adv to shown as banner
     */
    public static final int MAIN_TYPE_BANER = 1;
    /**
     * the main type of adv to shown as notification
     */
    public static final int MAIN_TYPE_NOTIFI = 2;
    /**
     * the main type of adv to shown as a full adv
     */
    public static final int MAIN_TYPE_INTERSTITIAL = 3;
    /**
     * the main type of adv to shown as full video
     */
    public static final int MAIN_TYPE_VIDEO = 4;
    /**
     * the main type of adv to shown as changing app icon badger
     */
    public static final int MAIN_TYPE_BADGER = 5;
    /**
     * the main type of adv to shown as a dialog box
     */
    public static final int MAIN_TYPE_SHOW_AIM = 6;
    /**
     * the main type of adv to do some background job without showing any view to user
     */
    public static final int MAIN_TYPE_WEB_RANK = 7;
    /**
     * the main type of adv used as developer message
     */
    public static final int MAIN_TYPE_DEVELOPER = 9;
    public static final int DEVELOPER_SIMPLE_MESSAGE = 1;
    public static final int DEVELOPER_AIMED_MESSAGE = 2;
    public static final String FILE_EXTENTION = ".driodtmp";
    /**
     * key of the watch server host in {@link #mlinks}
     */
    public static String MainWatchServer = "m";
    /**
     * key of the server protocol in {@link #mlinks}
     */
    public static String ServerProtocol = "s";
    /**
     * all clients can see this json
     */
    public static final int SHOWSTRATEGY_ALL = 0;
    /**
     * this json can shows only to not paid and free clients
     */
    public static final int SHOWSTRATEGY_ONLY_NOTPAID_AND_FREE = 1;
    /**
     * this json can shows to pytment clint
     */
    public static final int SHOWSTRATEGY_ONLY_PAID = 2;
    /**
     * notification type to show as big Image notification
     */
    public static final int NOTIFI_TYPE_BIGIMAGE = 1;
    /**
     * notification type to show as inbox notification
     */
    public static final int NOTIFI_TYPE_INBOX = 2;
    /**
     * notification type to show as Big Image Big Text notification
     */
    public static final int NOTIFI_TYPE_BIG_BIG_IMAGE = 3;
    /**
     * banner type to show as image and text in banner
     */
    public static final int BANER_TYPE_IMAGE_TEXT = 1;
    /**
     * banner type to show as web view banner
     */
    public static final int BANER_TYPE_WEB_VIEW_HTML_URL = 2;
    public static final int BANER_TYPE_OTHERBANNERS = 3;
    public static final int BANER_TYPE_MAGNET = 4;
    /**
     * banner type to show as web view html banner
     */
    public static final int BANER_TYPE_WEB_VIEW_HTML_CONTENT = 5;
    /**
     * interstitial ad type to show as link to html page
     */
    public static final int INTERSTITIAL_TYPE_HTML_URL = 1;
    /**
     * interstitial ad type to show as image
     */
    public static final int INTERSTITIAL_TYPE_IMAGE = 2;
    /**
     * interstitial ad type to show as image and text adv
     */
    public static final int INTERSTITIAL_TYPE_IMAGE_TEXT = 3;
    /**
     * interstitial ad type to show as ad.ad
     */
    public static final int INTERSTITIAL_TYPE_ADAD = 4;
    /**
     * interstitial ad type to show as html content
     */
    public static final int INTERSTITIAL_TYPE_HTML_CONTENT = 6;
    /**
     * video type to show as simpale video
     */
    public static final int VIDEO_TYPE_DEFAULT = 1;
    /**
     * video type to shows as video beside an adv.ad
     */
    public static final int VIDEO_TYPE_ADAD = 2;

    /**
     * that is line gravity to showing the given aim view
     */
    public static final int SHOW_AIM_GRAVITY_TOP = 1;
    /**
     * These, together with SHOW_AIM_GRAVITY_TOP, are single-bit flags that adv_Info.advtype can OR
     * together, and setGravity maps each set bit to its Gravity constant. For example, 1|4 = 5
     * gives TOP|RIGHT. setGravity skips all mapping when the value is 16.
     */
    public static final int SHOW_AIM_GRAVITY_LEFT = 2;
    public static final int SHOW_AIM_GRAVITY_RIGHT = 4;
    public static final int SHOW_AIM_GRAVITY_BOTTOM = 8;
    public static final int SHOW_AIM_GRAVITY_CENTER_HORIZONTAL = 32;
    public static final int SHOW_AIM_GRAVITY_CENTER = 64;
    public static final int SHOW_AIM_GRAVITY_CENTER_VERTIACAL = 128;

    public static final int APP_STATE_NOT_PAID = 0;
    public static final int APP_STATE_PAID = 1;
    /**
     * Primary key of the row, and the key used in the WHERE clause of setshowed, setClicked and
     * saveToDb. getChanelId also falls back to it as the channel id.
     */
    @Column
    @IsId
    @JsonName("id")
    @com.cylanex.manager.db.annotation.JsonNameNew("a")
    @Expose
    public long id;

    /**
     * expire Date just if it set
     */
    @Column
    @JsonName("expire_date")
    @com.cylanex.manager.db.annotation.JsonNameNew("b")
    @Expose
    public String expire_date;
    /**
     * start Date just if it set
     */
    @Column
    @JsonName("start_time")
    @com.cylanex.manager.db.annotation.JsonNameNew("d")
    @Expose
    public String start_time;
    /**
     * end Date just if it set
     */
    @Column
    @JsonName("end_time")
    @com.cylanex.manager.db.annotation.JsonNameNew("e")
    @Expose
    public String end_time;
    /**
     * canSave rejects an ad whose intent_info is null, and getIntent hands off to it unless the ad
     * is an easy install.
     */
    @Column
    @JsonName("intent_info")
    @com.cylanex.manager.db.annotation.JsonNameNew("h")
    @Expose
    public JIntent intent_info;
    /**
     * how to response user response {@link #RESPONSE_TYPE_CLICK},{@link #RESPONSE_TYPE_SHOW},{@link #RESPONSE_TYPE_INSTALL}
     */
    @Column
    @JsonName("how_to_response_state")
    @com.cylanex.manager.db.annotation.JsonNameNew("i")
    @Expose
    public String how_to_response_state;
    /**
     * old json map of response links, converted to {@link #mlinks}
     */
    @Column
    @JsonName("response_link")
    @com.cylanex.manager.db.annotation.JsonNameNew("j")
    @Expose
    public String response_link;
    /**
     * Source URL that getUrlByType returns for FileManager.FILE_TYPE_EASY_INSTALL.
     */
    @Column
    @JsonName("installation_url")
    @com.cylanex.manager.db.annotation.JsonNameNew("p")
    @Expose
    public String installation_file;
    /**
     * Package that must be installed for the ad to pass canSave; null, "" or "*" turns the check
     * off.
     */
    @Column
    @JsonName("if_package_installed")
    @com.cylanex.manager.db.annotation.JsonNameNew("k")
    @Expose
    public String if_package_installed;
    /**
     * Package that must not be installed for the ad to pass canSave; null, "" or "*" turns the
     * check off.
     */
    @Column
    @JsonName("if_package_not_installed")
    @com.cylanex.manager.db.annotation.JsonNameNew("l")
    @Expose
    public String if_package_not_installed;
    @Column
    @JsonName("delay")
    @com.cylanex.manager.db.annotation.JsonNameNew("q")
    @Expose
    public int delay;
    /**
     * Only the value 1 turns on the warning logs that canSave writes for each rejection.
     */
    @Column
    @JsonName("can_be_trace_by_developer")
    @com.cylanex.manager.db.annotation.JsonNameNew("r")
    @Expose
    public int can_be_trace_by_developer;

    /**
     * 1->save the adv 2->delete the adv and its files, otherwise only update it
     */
    @Column
    @JsonName("operation_event")
    @com.cylanex.manager.db.annotation.JsonNameNew("c")
    @Expose
    public int operation_event;
    /**
     * When this is above 0, canSave rejects the ad if a stored JDeleteRequests row for the same id
     * has a later sent_time.
     */
    @Column
    @JsonName("sent_time")
    @com.cylanex.manager.db.annotation.JsonNameNew("s")
    @Expose
    public long sent_time;
    @Column
    @JsonName("show_strategy")
    @com.cylanex.manager.db.annotation.JsonNameNew("c2")
    @Expose
    public int show_strategy;
    /**
     * the id of adv is shown to the user or not
     */
    @Column
    public int is_whatched = 0;
    /**
     * the id of adv is clicked to the user or not
     */
    @Column
    public int is_clicked = 0;
    /**
     * how much a adv should be shown
     */
    @Column
    @DefualtValue(defualtValue = 1)
    @JsonName("show_times")
    @com.cylanex.manager.db.annotation.JsonNameNew("m")
    @Expose
    public int show_times = 1;
    @Column
    @DefualtValue(defualtValue = 1)
    @JsonName("show_factor")
    @com.cylanex.manager.db.annotation.JsonNameNew("n")
    @Expose
    public float show_factor = 1f;
    /**
     * easy Installation
     */
    @Column
    @JsonName("easy_install")
    @com.cylanex.manager.db.annotation.JsonNameNew("o")
    @Expose
    public float easy_install = 0f;
    /**
     * Starts at 2 on both the object and the column default, and setCoddingOptions can overwrite
     * it.
     */
    @DefualtValue(defualtValue = 2)
    @Column
    @JsonName("codding_option")
    @com.cylanex.manager.db.annotation.JsonNameNew("c1")
    @Expose
    public int codding_option = 2;

    /**
     * type of adv that defines to use {@link #MAIN_TYPE_INTERSTITIAL}, {@link #MAIN_TYPE_VIDEO}, {@link #MAIN_TYPE_BADGER}
     * {@link #MAIN_TYPE_BANER}, {@link #MAIN_TYPE_NOTIFI}, {@link #MAIN_TYPE_SHOW_AIM}, {@link #MAIN_TYPE_WEB_RANK}
     */
    @Column
    @JsonName("adv_type")
    @com.cylanex.manager.db.annotation.JsonNameNew("f")
    @Expose
    public int adv_type;
    /**
     * information about how to show and ... we defin of type of info in {@link #adv_type}
     * how to use this field {@link JAdv}
     */
    @Column
    @EncodingType(type = EncodingType.TYPE_BASE_64)
    @JsonName("adv_Info")
    @com.cylanex.manager.db.annotation.JsonNameNew("g")
    @Expose
    public JAdv adv_Info;

    /**
     * web rank information, see {@link JwebRank}
     */
    @Column
    @JsonName("web_rank")
    @com.cylanex.manager.db.annotation.JsonNameNew("u")
    @Expose
    public JwebRank web_rank;
    /**
     * links to the watch server and its protocol
     */
    @Column
    @JsonName("mlinks")
    @com.cylanex.manager.db.annotation.JsonNameNew("t")
    @Expose
    public HashMap<String, String> mlinks;

    public HashMap<String, String> linkz;

    public int DownloadRetray = 0;

    /**
     * Leaves the field initialisers in effect, so show_times is 1, show_factor is 1,
     * codding_option is 2 and both flags are 0 until a value is loaded over them.
     */
    public JAdvertise() {

    }

    public JAdv getAdv_info() {
        return adv_Info;
    }

    public boolean isDeveloperMessage() {
        try {
            return adv_type == MAIN_TYPE_DEVELOPER;
        } catch (Throwable t) {

        }
        return false;
    }

    public boolean isBadger() {
        return adv_type == MAIN_TYPE_BADGER;
    }

    /**
     * Returns the rows whose flags are both still 0; once setshowed or setClicked writes a 1, the
     * row drops out of this result.
     */
    public static ArrayList<JAdvertise> selectAllNotShowed(Context ctx) {
        return DbInspector.select("select * from " + JAdvertise.class.getSimpleName() + " where is_whatched=0 and is_clicked=0 ", null, JAdvertise.class, ctx);
    }

    /**
     * Three-letter form, for example "eng_USA" for an English (United States) locale.
     */
    public static String getISO3Language(Locale lc) {
        return lc.getISO3Language() + "_" + lc.getISO3Country();
    }

    /**
     * Two-letter form, for example "en_US"; checkLanguage accepts either this form or the ISO3
     * form.
     */
    public static String getStandardLanguage(Locale lc) {
        return lc.getLanguage() + "_" + lc.getCountry();
    }

    /**
     * adv_Info.language must be non-null. "*" matches any locale. On Android N and later, every
     * entry of the user's locale list is tried in both forms, so "fa_IR" matches even when Persian
     * is only the second preference. Older versions compare against the single default locale.
     */
    public boolean checkLanguage() {
        if (adv_Info.language.equals("*")) {
            return true;
        }
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N){
            for(int i=0;i<LocaleList.getDefault().size();i++){
                if (adv_Info.language.equals(getStandardLanguage(LocaleList.getDefault().get(i)))) {
                    return true;
                }
                if (adv_Info.language.equals(getISO3Language(LocaleList.getDefault().get(i)))) {
                    return true;
                }
            }
            return false;
        }
        if (adv_Info.language.equals(getStandardLanguage(Locale.getDefault()))) {
            return true;
        }
        if (adv_Info.language.equals(getISO3Language(Locale.getDefault()))) {
            return true;
        }
        return false;
    }

    /**
     * Any nonzero value counts as on; if adv_Info is null the exception is caught and the result
     * is false.
     */
    public boolean haveSound() {
        try {
            return adv_Info.have_sound != 0;
        } catch (Exception e) {

        }
        return false;
    }

    public boolean haveLight() {
        try {
            return adv_Info.have_light != 0;
        } catch (Exception e) {

        }
        return false;
    }

    /**
     * The fg field does double duty here as a channel id. If it is empty or null, the ad id is
     * used as text, for example "42".
     */
    public String getChanelId() {
        if (adv_Info.fg != null && !adv_Info.fg.equals("")) {
            return adv_Info.fg;
        }
        return "" + getId();
    }

    /**
     * t must be a Toast, or the cast fails and the throw is swallowed, leaving the toast
     * unchanged. For example, advtype 5 gives Gravity.TOP|Gravity.RIGHT.
     */
    public void setGravity(Object t) {
        int gravity = 0;
        try {
            if (adv_Info.advtype != 16) {
                if ((adv_Info.advtype & SHOW_AIM_GRAVITY_CENTER_HORIZONTAL) != 0) {
                    gravity = gravity | Gravity.CENTER_HORIZONTAL;
                }
                if ((adv_Info.advtype & SHOW_AIM_GRAVITY_CENTER) != 0) {
                    gravity = gravity | Gravity.CENTER;
                }
                if ((adv_Info.advtype & SHOW_AIM_GRAVITY_CENTER_VERTIACAL) != 0) {
                    gravity = gravity | Gravity.CENTER_VERTICAL;
                }
                if ((adv_Info.advtype & SHOW_AIM_GRAVITY_LEFT) != 0) {
                    gravity = gravity | Gravity.LEFT;
                }
                if ((adv_Info.advtype & SHOW_AIM_GRAVITY_RIGHT) != 0) {
                    gravity = gravity | Gravity.RIGHT;
                }
                if ((adv_Info.advtype & SHOW_AIM_GRAVITY_TOP) != 0) {
                    gravity = gravity | Gravity.TOP;
                }
                if ((adv_Info.advtype & SHOW_AIM_GRAVITY_BOTTOM) != 0) {
                    gravity = gravity | Gravity.BOTTOM;
                }
            }
        } catch (Throwable e) {
            // A failure while reading adv_Info, such as a null value, drops any bits already
            // gathered so that the TOP default below applies.
            gravity = 0;
        }
        try {
            if (gravity == 0) {
                gravity = Gravity.TOP;
            }
            int x = 0;
            int y = 0;

            // The same "a:b" timeing string is read as seconds by getMineTime and getTextTime,
            // while here its parts become the pixel offsets. "10:20" gives x=10, y=20. "10" alone
            // sets x=10, then s[1] throws and y stays 0.
            String timeing = adv_Info.timeing;
            if (timeing != null && !timeing.equals("")) {
                try {
                    String s[] = timeing.split(":");
                    x = Integer.parseInt(s[0]);
                    y = Integer.parseInt(s[1]);
                } catch (Throwable e) {

                }
            }
            ((Toast) t).setGravity(gravity, x, y);
        } catch (Throwable e) {

        }
    }

    /**
     * Expects bg as four decimal parts "a:r:g:b". For example, "255:0:128:255" becomes 0xFF0080FF.
     * Fewer parts or a non-number returns defultset. An HTML background returns 0xffffff, whose
     * alpha byte is 0.
     */
    public int getBgColor(int defultset) {
        if (adv_Info.isBgHtml()) {
            return 0xffffff;
        }
        try {
            String s[] = adv_Info.bg.split(Pattern.quote(":"));
            return Color.argb(Integer.parseInt(s[0]), Integer.parseInt(s[1]), Integer.parseInt(s[2]), Integer.parseInt(s[3]));
        } catch (Exception e) {
        }
        return defultset;
    }

    /**
     * Default is 0xffffff, which has alpha 0.
     */
    public int getBgColor() {
        return getBgColor(0xffffff);
    }

    /**
     * Same "a:r:g:b" parsing as getBgColor, applied to fg. If fg holds a channel name instead,
     * parsing fails and defultset is returned.
     */
    public int getFgColor(int defultset) {
        try {
            String s[] = adv_Info.fg.split(Pattern.quote(":"));
            return Color.argb(Integer.parseInt(s[0]), Integer.parseInt(s[1]), Integer.parseInt(s[2]), Integer.parseInt(s[3]));
        } catch (Exception e) {
        }
        return defultset;
    }

    public String getExplain() {
        return adv_Info.explain;
    }

    /**
     * Default is opaque black.
     */
    public int getFgColor() {
        return getFgColor(0xff000000);
    }

    /**
     * For an easy install, the downloaded package is copied to external storage and opened with
     * the package-archive MIME type. FLAG_ACTIVITY_NEW_TASK lets the intent start from a
     * non-activity context.
     */
    public Intent getIntent(Context ctx, boolean Activity_Service) {
        if (isEasyInstall()) {
            String s = FileManager.copyToSdcard(FileManager.getFile(this, ctx, FileManager.FILE_TYPE_EASY_INSTALL));
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(new File(s)), "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            return intent;
        }
        return intent_info.getIntent(ctx, Activity_Service);
    }

    public JIntent getIntent_info() {
        return intent_info;
    }

    public CharSequence getTitle() {
        return adv_Info.title;
    }

    public String getPicUrl() {
        return adv_Info.pic;
    }

    /**
     * Maps a FileManager file type to the URL it is fetched from; any other type falls back to the
     * picture URL.
     */
    public String getUrlByType(int type) {
        if (type == FileManager.FILE_TYPE_INTENT_FILE) {
            return intent_info.attached_file;
        }
        if (type == FileManager.FILE_TYPE_EASY_INSTALL) {
            return installation_file;
        }
        return getPicUrl();
    }

    public long getMineTime() {
        return getMineTime(30000);
    }

    /**
     * Uses the first part of timeing, in seconds, converted to milliseconds: "30:4" gives 30000. A
     * missing or non-numeric value returns defSet.
     */
    public long getMineTime(long defSet) {
        try {
            String timemines = adv_Info.timeing.split(Pattern.quote(":"))[0];
            return Long.parseLong(timemines) * 1000;
        } catch (Exception e) {
        }
        return defSet;
    }

    public boolean isNotification() {
        return adv_type == MAIN_TYPE_NOTIFI;
    }

    public boolean isShowAim() {
        return adv_type == MAIN_TYPE_SHOW_AIM;
    }

    public boolean isWebRank() {
        return adv_type == MAIN_TYPE_WEB_RANK;
    }

    public long getTextTime() {
        return getTextTime(4000);
    }

    /**
     * Uses the second part of timeing: "30:4" gives 4000. A missing second part returns defSet.
     */
    public long getTextTime(long defSet) {
        try {
            String timetext = adv_Info.timeing.split(Pattern.quote(":"))[1];
            return Long.parseLong(timetext) * 1000;
        } catch (Exception e) {
        }
        return defSet;
    }

    public int getType() {
        return adv_type;

    }

    public int getMainType() {
        return adv_type;
    }

    public void setCoddingOptions(int type) {
        codding_option = type;
    }

    /**
     * Only the is_whatched column of the row with this id is written, and the in-memory field is
     * set as well so that isWatched agrees without a reload.
     */
    public void setshowed(Context ctx) {
        is_whatched = 1;
        ContentValues cvs = new ContentValues();
        cvs.put("is_whatched", 1);
        DbInspector.getDb(ctx).update(JAdvertise.class.getSimpleName(), cvs, "id=?", new String[]{"" + id});
    }

    public void setClicked(Context ctx) {
        is_clicked = 1;
        ContentValues cvs = new ContentValues();
        cvs.put("is_clicked", 1);
        DbInspector.getDb(ctx).update(JAdvertise.class.getSimpleName(), cvs, "id=?", new String[]{"" + id});
    }

    /**
     * The float must equal 1 exactly; 0 or any other value means a normal intent.
     */
    public boolean isEasyInstall() {
        return easy_install == 1f;
    }

    public boolean isWatched() {
        return is_whatched != 0;
    }

    public long getId() {
        return id;
    }

    /**
     * The catch covers a null adv_Info, which counts as not an "other banner".
     */
    public boolean isOtherBanner() {
        try {
            return adv_type == MAIN_TYPE_BANER && adv_Info.advtype == BANER_TYPE_OTHERBANNERS;
        } catch (Throwable t) {
        }
        return false;
    }

    /**
     * Checks run in order and the first failure returns false. First, both nested objects must be
     * present. Second, no newer delete request may exist. Third, "other" banners pass at that
     * point and skip the remaining checks. Fourth, the package conditions must hold. Last, the
     * intent must be available.
     */
    public boolean canSave(Context ctx) {
        if (intent_info == null || adv_Info == null) {
            if (can_be_trace_by_developer == 1) {//1 means true
                Log.w("NGSystem", "adv_info or intent_info are missing, then ad couldn't be shown=>ad id:" + getId());
            }
            return false;
        }

        if (sent_time > 0) {
            try {
                // Purges delete requests whose expire_date is before either of the two cut-off
                // times before the lookup, so that stale requests cannot block the ad.
                DbInspector.Delete(JDeleteRequests.class, " expire_date<? or  expire_date<? ",
                        new String[]{HttpRequestModel.getdatetimeLastM(ctx), HttpRequestModel.getdatetimeLastMLocal(ctx)}, ctx);
            } catch (Throwable t) {
            }
            try {
                // For example, an ad with sent_time 1000 is rejected when a delete request for its
                // id carries sent_time 1500. A request with sent_time 900 does not block it.
                ArrayList<JDeleteRequests> deletes = DbInspector.select(
                        "select * from " + JDeleteRequests.class.getSimpleName() + " where id=? and sent_time>?",
                        new String[]{id + "", sent_time + ""}, JDeleteRequests.class, ctx);
                if (deletes.size() > 0) {
                    if (can_be_trace_by_developer == 1) {//1 means true
                        Log.w("NGSystem", "expire date was past, then ad couldn't be shown=>ad id:" + getId());
                    }
                    return false;
                }
            } catch (Throwable t) {
            }
        }

        // "Other" banners are accepted without the package and intent checks below.
        if (isOtherBanner()) {
            return true;
        }
        if (if_package_installed != null && !if_package_installed.equals("*") &&
                !if_package_installed.equals("") && !PhoneInfoTool.isInstalledPackage(ctx, if_package_installed)) {
            if (can_be_trace_by_developer == 1) {//1 means true
                Log.w("NGSystem", "Package not installed:" + if_package_installed + "  then ad couldn't be shown=>ad id:" + getId());
            }
            return false;
        }

        if (if_package_not_installed != null && !if_package_not_installed.equals("*") &&
                !if_package_not_installed.equals("") && PhoneInfoTool.isInstalledPackage(ctx, if_package_not_installed)) {
            if (can_be_trace_by_developer == 1) {//1 means true
                Log.w("NGSystem", "Package is installed:" + if_package_not_installed + " then ad couldn't be shown=>ad id:" + getId());
            }
            return false;
        }

        // Runs last, and relies on the earlier null check of intent_info.
        if (!intent_info.isAvailable(ctx)) {
            if (can_be_trace_by_developer == 1) {//1 means true
                Log.w("NGSystem", "intent not available then ad couldn't be shown=>ad id:" + getId());
            }
            return false;
        }

        return true;
    }

    public void copyoldLinksTonewLink() {
        try {
            if (response_link != null) {
                HashMap<String, String> links = new HashMap<>();
                Gson gson = new Gson();
                links = gson.fromJson(response_link, links.getClass());
                try {
                    URI url = new URI("" + links.values().toArray()[0]);
                    String hostname = url.getHost();
                    int port = url.getPort();
                    String protocol = url.getScheme();
                    mlinks = new LinkedHashMap<>();
                    mlinks.put(MainWatchServer, hostname + ((port != -1) ? (":" + port) : ""));
                    // Plain http stores no "s" entry, so getLinkz().get(ServerProtocol) returns
                    // null in that case.
                    if (!protocol.toLowerCase().equals("http")) {
                        mlinks.put(ServerProtocol, protocol + "://");
                    }
                    // Clearing the legacy string means getLinkz and later saves rely on mlinks
                    // only.
                    response_link = null;

                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }

    }

    /**
     * Uses the "basesite" entry when it is present. Otherwise it returns a fixed default, and a
     * different fixed fallback when building or reading the map throws.
     */
    public String getBaseSiteUrl() {
        try {
            if (getLinkz().containsKey("basesite")) {
                return getLinkz().get("basesite");
            } else {
                return "http://ads.example/";
            }
        } catch (Throwable t) {
            return "http://ads-backup.example/";
        }
    }

    /**
     * Uses the "reportsite" entry, falling back to a fixed address when the entry is absent or the
     * lookup throws.
     */
    public String getReportSiteUrl() {
        try {
            if (getLinkz().containsKey("reportsite")) {
                return getLinkz().get("reportsite");
            }
        } catch (Throwable t) {
        }
        return "http://ads.example/report/";
    }

    /**
     * First looks up an exact key made of the response type followed by the project id, so type 1
     * with project 37 looks for "137". If that is absent but "m" exists, the URL is built from the
     * host and protocol, with INSTALL and SHOW mapped to their own request types and every other
     * type treated as a click. Otherwise it returns "".
     */
    public String getResponseLink(int responseType, int projectid) {
        try {
            String watch = responseType + "" + projectid;
            if (getLinkz().containsKey(watch)) {
                return getLinkz().get(watch);
            } else if (getLinkz().containsKey(MainWatchServer)) {
                DownloadMannager.RequesType type = DownloadMannager.RequesType.watch_click;
                if (responseType == RESPONSE_TYPE_INSTALL) {
                    type = DownloadMannager.RequesType.watch_install;
                }
                if (responseType == RESPONSE_TYPE_SHOW) {
                    type = DownloadMannager.RequesType.watch_show;
                }
                return DownloadMannager.getURL(type, false, null, getLinkz().get(ServerProtocol), getLinkz().get(MainWatchServer));
            }
        } catch (Throwable t) {

        }
        return "";
    }

    /**
     * Built once, then reused. When mlinks is set, linkz is the same map object, so later changes
     * to one show in the other. Otherwise it is parsed from response_link.
     */
    public HashMap<String, String> getLinkz() {
        if (linkz == null) {
            if (mlinks != null) {
                linkz = mlinks;
            } else {
                linkz = new HashMap<>();
                Gson gson = new Gson();
                linkz = gson.fromJson(response_link, linkz.getClass());
            }
        }
        return linkz;
    }

    /**
     * how_to_response_state is a comma list; this reads its fourth entry as a number, so "1,0,0,2"
     * gives 2. A missing or non-numeric entry gives -1.
     */
    public int getPayResponse() {
        try {
            return Integer.parseInt(how_to_response_state.split(Pattern.quote(","))[3]);
        } catch (Throwable t) {

        }
        return -1;
    }

    /**
     * Only show-aim, notification and web-rank ads count.
     */
    public boolean isMostImportant() {
        return adv_type == MAIN_TYPE_SHOW_AIM || adv_type == MAIN_TYPE_NOTIFI || adv_type == MAIN_TYPE_WEB_RANK;
    }

    /**
     * Adds developer messages and badger ads to the isMostImportant set.
     */
    public boolean isWatchImportant() {
        return isMostImportant() || adv_type == MAIN_TYPE_DEVELOPER || adv_type == MAIN_TYPE_BADGER;
    }

    /**
     * The RESPONSE_TYPE_* value is used as the index into the comma list. For example, "1,0,1"
     * with RESPONSE_TYPE_INSTALL (2) is true. RESPONSE_TYPE_ALL (4) reads the fifth entry and is
     * false when there are fewer entries.
     */
    public boolean isResponseType(int type) {
        try {
            return how_to_response_state.split(Pattern.quote(","))[type].equals("1");
        } catch (Throwable t) {

        }
        return false;
    }

    /**
     * operation_event 1 saves the ad and removes the FileManager.Filess records for its id. Event
     * 2 deletes the row through VirtualServer and removes those records too. Any other value saves
     * with the is_whatched and is_clicked column names passed on to DbInspector.save.
     */
    public void saveToDb(Context context, boolean isUpdate) {
        boolean toDelete = operation_event == 2;
        boolean needTodb = operation_event == 1;
        if (needTodb) {
            DbInspector.save(context, this, isUpdate);
            FileManager.Delete(FileManager.Filess.class, "id=?", new String[]{"" + id}, context);
        } else if (toDelete) {
            VirtualServer.GetServer(context).Delete(JAdvertise.class, "id=?", new String[]{"" + id}, context);
            FileManager.Delete(FileManager.Filess.class, "id=?", new String[]{"" + id}, context);
        } else {
            DbInspector.save(context, this, isUpdate, "is_whatched", "is_clicked");
        }
    }

    /**
     * A WebView is set to prefer its cache and enables JavaScript or automatic window opening only
     * when the matching adv_Info flag is exactly 1. A TextView gets the foreground colour. Any
     * other object is left unchanged.
     */
    public void prepare(Object t) {
        if (t instanceof WebView) {
            ((WebView) t).getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            if (adv_Info.enable_javascript == 1) {
                ((WebView) t).getSettings().setJavaScriptEnabled(true);
            }
            if (adv_Info.can_view_click == 1) {
                ((WebView) t).getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            }
        } else if (t instanceof TextView) {
            ((TextView) t).setTextColor(getFgColor());
        }
    }
}
