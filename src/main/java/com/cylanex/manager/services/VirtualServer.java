/*
 * Runs the SDK's client side against its ad server as one shared instance. start chooses between
 * waiting for a network, signing up and sync. signup stores the device id and then calls sync,
 * which sends changed device values, fetches ads, and resends unsent crashes, events and install
 * checks. Each request is a Req passed through send; its Answer wrapper parses the reply with
 * parse, and string reads the fields. Ads, events and crashes are kept through DbInspector and
 * flags in Settings, so work the server has not acknowledged survives restarts and is retried on
 * the next sync.
 */
package com.cylanex.manager.services;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import com.cylanex.CylanexSys;
import com.cylanex.advertiseInterfaces.AdReciveListener;
import com.cylanex.advertiseInterfaces.BannerAdRemoveListener;
import com.cylanex.communication.NetWorkConnectionChangeService;
import com.cylanex.communication.RegistrationIntentService;
import com.cylanex.manager.FileManager;
import com.cylanex.manager.NotifiManager;
import com.cylanex.manager.connect.HttpRequestModel;
import com.cylanex.manager.connect.annotation.Param;
import com.cylanex.manager.db.DbInspector;
import com.cylanex.manager.services.DownloadMannager.RequesType;
import com.cylanex.manager.services.annotation.JAdvInstallCheck;
import com.cylanex.manager.services.annotation.JAdvWatchInfo;
import com.cylanex.manager.services.annotation.JAdvertise;
import com.cylanex.manager.services.annotation.JButton;
import com.cylanex.manager.services.annotation.JCrashs;
import com.cylanex.manager.services.annotation.JDeleteRequests;
import com.cylanex.manager.services.annotation.JOurls;
import com.cylanex.manager.services.annotation.JsonBaby;
import com.cylanex.manager.services.listener.PromotionListener;
import com.cylanex.manager.services.listener.SignUpCompleateListener;
import com.cylanex.manager.views.CView;
import com.cylanex.sharedPreferences.Settings;
import com.cylanex.sharedPreferences.Settings.Setting;
import com.cylanex.tools.Log;
import com.cylanex.tools.PhoneInfoTool;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.annotations.Expose;
import com.google.gson.reflect.TypeToken;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static com.cylanex.manager.connect.HttpRequestModel.getShortKey;

/**
 * The SDK's engine, one per process (GetServer): signs the device up with the ad server, keeps it
 * informed (updates, crashes, shown/clicked/installed events), fetches new ads into DbInspector
 * and hands them to the views, and answers the promotion and payment calls. Requests are built as
 * {@link Req} and sent through DownloadMannager; answers are JSON objects under the same short
 * keys as the requests (HttpRequestModel.getShortKey).
 */
public class VirtualServer {
    /** Manifest meta-data naming the notification icon (a drawable resource or its name). */
    public static final String APP_ICON_META_DATA = "com.cylanex.APP_ICON";
    /** String resources holding the app's key with the ad server and its version type. */
    public static final String API_KEY_META_DATA = "cylanex_api_key";
    public static final String VERSION_TYPE_DATA = "cylanex_version_type";

    /**
     * These keys go through Settings.getMd5Hash, so reads and writes must use these constants
     * rather than the plain labels.
     */
    private static final String KEY_APP_PAID = Settings.getMd5Hash("APP_WAS_PAID");
    private static final String KEY_SEND_CRASHS = Settings.getMd5Hash("SEND_CRASHS");
    private static final String KEY_PROMOTION_COUNT = Settings.getMd5Hash("PROMOTION_COUNT");
    private static final String KEY_PROMOTION_STATE = Settings.getMd5Hash("PROMOTION_APPROVED");
    /**
     * Prefix for the last acknowledged value of each update code, stored as sent_ followed by the
     * code.
     */
    private static final String KEY_SENT = "sent_";

    /**
     * Created lazily by GetServer and shared by every caller.
     */
    private static VirtualServer server;
    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ArrayList<AdReciveListener> adReciveListeners = new ArrayList<>();
    /**
     * Maps a slot name to the id of the last ad handed out there, so getAnotherAdv can rotate. The
     * map is guarded by its own lock.
     */
    private final HashMap<String, Long> lastAdOfSlot = new HashMap<>();
    private SignUpCompleateListener signUpCompleateListener;
    private BannerAdRemoveListener bannerAdRemoveListener;

    /**
     * One request to the ad server: the form fields of HttpRequestModel plus deviceID, and a JSON
     * part holding whichever of the exposed fields are set.
     */
    public static class Req extends HttpRequestModel {
        @Param
        public String deviceID;
        @Param
        public String timeStamp;
        @Param
        public String handler;
        /**
         * Boxed types stay null when they are not set, and Gson leaves null fields out of its
         * output by default.
         */
        @Expose
        public Long id;
        @Expose
        public String promo;
        @Expose
        public String dateTimeLastModified;
        @Expose
        public ArrayList<JCrashs> crashes;
        @Expose
        public HashMap<String, String> Json;
        @Expose
        public Integer type;
        @Expose
        public Float amount;
        @Expose
        public String token;
        @Expose
        public String productId;
        @Expose
        public Integer paid;
        @Expose
        public String phoneBrand, phoneModel, sdkVersion, appVersion;
        /**
         * Returned by requestType() for HttpRequestModel.
         */
        private final String requestType;

        public Req(Context c, String requestType) {
            super(c);
            this.requestType = requestType;
            // The device id is read at construction, so a Req built before sign-up carries an
            // empty id.
            deviceID = Settings.getSetting(Setting.DEVICE_ID, "", c);
        }

        @Override
        public String requestType() {
            return requestType;
        }
    }

    private VirtualServer(Context context) {
        // The application context is kept so the singleton does not hold on to an activity; the
        // given context is used only when there is no application context.
        this.context = context.getApplicationContext() == null ? context : context.getApplicationContext();
    }

    /**
     * synchronized, so two first calls made at once still get one instance. Only the context of
     * the first call is kept.
     */
    public static synchronized VirtualServer GetServer(Context context) {
        if (server == null) {
            server = new VirtualServer(context);
        }
        return server;
    }

    /*------------------------------------------------------------------ start and sync */

    /**
     * Signs up when the device has no id yet; then sends what changed, fetches new ads, and sends
     * waiting crashes, events and install checks.
     */
    public void start() {
        DbInspector.getDb(context);
        // CREATE_DATE is written only once, on the first start; installTime and isWaittimePassed
        // count from it.
        if (Settings.getSetting(Setting.CREATE_DATE, 0L, context) == 0L) {
            Settings.setSetting(Setting.CREATE_DATE, System.currentTimeMillis(), context);
        }
        // The default of -1 leaves logging as it is; a stored level of 0 or more is applied.
        if (Settings.getSetting(Setting.LOG_LEVEL, -1, context) >= 0) {
            Log.showLogs(Settings.getSetting(Setting.LOG_LEVEL, -1, context));
        }
        // A push token is requested only when the server has acknowledged none and no new token is
        // waiting. The false flag queues the job with NGWorker instead of fetching here.
        if (!isGcmRegistered(context) && Settings.getSetting(Setting.GCM_NEW_TOKEN, "", context).equals("")) {
            try {
                RegistrationIntentService.staticjobs(context, new Bundle(), false);
            } catch (Throwable ignored) {
            }
        }
        // When offline, nothing else runs until the scheduled job starts the engine again. Without
        // a device id, only signup runs, and its answer triggers sync.
        if (!PhoneInfoTool.isConnectedToInternet(context, true)) {
            waitForConnection();
        } else if (getDeviceId().equals("")) {
            signup();
        } else {
            sync();
        }
    }

    /**
     * Offline: NetWorkConnectionChangeService starts the engine again once a network is there.
     */
    private void waitForConnection() {
        try {
            JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            // A fixed job id means a new schedule replaces a pending one instead of adding
            // another.
            scheduler.schedule(new JobInfo.Builder(9021, new ComponentName(context, NetWorkConnectionChangeService.class))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).build());
        } catch (Throwable th) {
            Log.e("NGSystem", "cannot wait for a network: " + th);
        }
    }

    private String getDeviceId() {
        return Settings.getSetting(Setting.DEVICE_ID, "", context);
    }

    private void signup() {
        Req req = new Req(context, HttpRequestModel.REQUSET_TYPE_SIGNUP);
        req.phoneBrand = PhoneInfoTool.getDeviceManufacturer();
        req.phoneModel = PhoneInfoTool.getDeviceModel();
        req.sdkVersion = PhoneInfoTool.getSdkVersion();
        req.appVersion = PhoneInfoTool.getAppVersion(context);
        send(req, RequesType.Signup, new Answer() {
            @Override
            void onAnswer(JsonObject answer) {
                // An answer without an id leaves the device unsigned, so the next start tries
                // signup again.
                String id = string(answer, "id");
                if (id == null) return;
                Settings.setSetting(Setting.DEVICE_ID, id, context);
                String promo = string(answer, "promo");
                if (promo != null) Settings.setSetting(Setting.MY_ID, promo, context);
                // The listener is copied to a local, so one set meanwhile does not change which is
                // called; the callback runs on the main thread.
                final SignUpCompleateListener listener = signUpCompleateListener;
                if (listener != null) {
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.signupCompleate();
                        }
                    });
                }
                // sync is chained here so the first update and ad fetch are sent with the new
                // device id.
                sync();
            }
        });
    }

    /**
     * Each step sends its own request and none waits for another, so the answers can arrive in any
     * order.
     */
    private void sync() {
        checkSettings(context, false, false);
        getNewAdvertise();
        sendCrashs();
        sendEvents();
        checkInstalls();
    }

    private void getNewAdvertise() {
        Req req = new Req(context, HttpRequestModel.REQUSET_TYPE_GET_INFORMATION);
        // The last server time stored by saveAnswer goes with the request.
        req.dateTimeLastModified = HttpRequestModel.getdatetimeLastM(context);
        send(req, RequesType.GetAdvertise, new Answer() {
            @Override
            void onAnswer(JsonObject answer) {
                saveAnswer(answer);
            }
        });
    }

    /**
     * Stores an answer with new ads (advlist), delete requests (deleteRequest), moved hosts
     * (ourls) and the server's time (dateTimeLastModified), then shows what waits to be shown.
     */
    private void saveAnswer(JsonObject answer) {
        // Deletes are applied before the ad list, so an ad that the same answer both deletes and
        // resends is stored again afterwards.
        JsonElement deletes = answer.get(getShortKey("deleteRequest"));
        if (deletes != null && deletes.isJsonArray()) {
            for (JsonElement e : deletes.getAsJsonArray()) {
                JDeleteRequests del = JsonBaby.fill(new JDeleteRequests(), e.getAsJsonObject());
                DbInspector.save(context, del, true);
                // Only stored copies older than the delete request go. For example, with a delete
                // at sent_time 200, an ad sent at 100 is removed and one sent at 300 stays.
                DbInspector.Delete(JAdvertise.class, "id=? and sent_time<?", new String[]{"" + del.id, "" + del.sent_time}, context);
            }
        }
        // This key is read as is, while the other keys go through getShortKey.
        JsonElement ourls = answer.get("ourls");
        if (ourls != null && ourls.isJsonArray()) {
            for (JsonElement e : ourls.getAsJsonArray()) {
                DbInspector.save(context, JsonBaby.fill(new JOurls(), e.getAsJsonObject()), true);
            }
        }
        JsonElement ads = answer.get(getShortKey("advlist"));
        if (ads != null && ads.isJsonArray()) {
            for (JsonElement e : ads.getAsJsonArray()) {
                saveAdvertise(JsonBaby.fill(new JAdvertise(), e.getAsJsonObject()));
            }
        }
        // The server time is kept only when it is valid, together with the local time at which it
        // was saved.
        String date = string(answer, "dateTimeLastModified");
        if (date != null && HttpRequestModel.isDateValid(date)) {
            Settings.setSetting(Setting.DATE_TIME_LAST_MODIFIED, date, context);
            Settings.setSetting(Setting.SAVE_TIME_DATE_TIME_LAST_MODIFIED.name2(), System.currentTimeMillis(), context);
        }
        // This runs even when the answer held no ads, so notifications left over from earlier are
        // posted.
        checkRemainingAdvertise();
    }

    private void saveAdvertise(JAdvertise adv) {
        adv.copyoldLinksTonewLink();
        // Entries with operation_event 2 are saved whatever canSave says, and they are not
        // announced to listeners.
        if (adv.operation_event != 2 && !adv.canSave(context)) return;
        adv.saveToDb(context, true);
        if (adv.operation_event == 2) return;
        // The loop iterates over a copy, so a listener may add or remove listeners while it is
        // called. An exception from one listener does not stop the others.
        for (AdReciveListener listener : new ArrayList<>(adReciveListeners)) {
            try {
                listener.adRecived(adv.getId(), adv.getMainType() == JAdvertise.MAIN_TYPE_BANER,
                        adv.adv_Info == null ? null : adv.adv_Info.payload);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * A push: the ad (or list of ads) it carries is stored and shown.
     */
    public void AdvertiseReceived(String push) {
        saveResult(push, "push");
    }

    public void saveResult(String message, String from) {
        Log.d("NGSystem", "message from " + from);
        // Text that is not a JSON object throws here, and the exception reaches the caller.
        JsonObject json = JsonParser.parseString(message).getAsJsonObject();
        // A message with an ad list or deletes takes the full answer path; anything else is read
        // as one ad.
        if (json.has(getShortKey("advlist")) || json.has(getShortKey("deleteRequest"))) {
            saveAnswer(json);
        } else {
            saveAdvertise(JsonBaby.fill(new JAdvertise(), json));
            checkRemainingAdvertise();
        }
    }

    /**
     * Pushes were lost: fetch everything since the last answer again.
     */
    public void updateWhenHaveDeletedMessage() {
        // This is skipped before sign-up, since no request can name the device yet.
        if (!getDeviceId().equals("")) getNewAdvertise();
    }

    /**
     * Posts the stored notification ads that were not shown yet.
     */
    public void checkRemainingAdvertise() {
        // Only notification ads not yet shown are posted, and only those within their dates that
        // match the device.
        for (JAdvertise adv : getAllAdv(JAdvertise.MAIN_TYPE_NOTIFI, true)) {
            try {
                NotifiManager.showNotification(adv, context);
            } catch (Throwable th) {
                Log.e("NGSystem", "notification failed: " + th);
            }
        }
    }

    public int getTimeOut() {
        // 5000 ms unless a TIME_OUT setting is stored, for example one applied from the settings
        // map in checkSettings.
        return Settings.getSetting(Setting.TIME_OUT, 5000, context);
    }

    /**
     * Sends the device values that changed since the server last acknowledged them (all of them
     * with forceUpdate), keyed by the UPDATE_REQUEST codes, with the topics to add or remove. The
     * server acks each code it stored with "1"; a "settings" map in the answer is applied. With
     * waitTosettleServer the call waits for the answer and returns it, else it returns the sent
     * values.
     */
    public static String checkSettings(final Context con, boolean waitTosettleServer, final boolean forceUpdate) {
        final HashMap<String, String> values = new HashMap<>();
        values.put(HttpRequestModel.UPDATE_REQUEST_APP_VERSION, "" + PhoneInfoTool.getAppVersion(con));
        values.put(HttpRequestModel.UPDATE_REQUEST_APP_VERSION_CODE, "" + PhoneInfoTool.getAppVersionCode(con));
        values.put(HttpRequestModel.UPDATE_REQUEST_SDK_VERSION, PhoneInfoTool.getSdkVersion());
        values.put(HttpRequestModel.UPDATE_REQUEST_LIB_VERSION, HttpRequestModel.LIB_VERSION);
        values.put(HttpRequestModel.UPDATE_REQUEST_VERSION_TYPE, HttpRequestModel.getVersionType(con));
        values.put(HttpRequestModel.UPDATE_REQUEST_BRAND, PhoneInfoTool.getDeviceManufacturer());
        String token = Settings.getSetting(Setting.GCM_NEW_TOKEN, "", con);
        if (!token.equals("")) values.put(HttpRequestModel.UPDATE_REQUEST_GCMCODE, token);
        final HashMap<String, String> changed = new HashMap<>();
        for (String code : values.keySet()) {
            // A code is sent when its value differs from the last acknowledged one, or always with
            // forceUpdate. For example, app version 2.1 after 2.0 was acknowledged is sent, while
            // an unchanged brand is not.
            if (forceUpdate || !values.get(code).equals(Settings.getSetting(KEY_SENT + code, "", con))) {
                changed.put(code, values.get(code));
            }
        }
        final String toSave = Settings.getSetting(Setting.TO_SAVE_TOPICS, "[]", con);
        final String toRemove = Settings.getSetting(Setting.TO_REMOVE_TOPICS, "[]", con);
        // Pending topic lists go along whenever they are not empty, even if no device value
        // changed.
        if (!toSave.equals("[]")) changed.put(getShortKey("reqtokens"), toSave);
        if (!toRemove.equals("[]")) changed.put(getShortKey("deltokens"), toRemove);
        // With nothing to send, or before sign-up, no request is made and the would-be payload is
        // returned as JSON.
        if (changed.isEmpty() || GetServer(con).getDeviceId().equals("")) return new Gson().toJson(changed);

        // A one-element array lets the callback replace the result that the caller returns.
        final String[] result = {new Gson().toJson(changed)};
        final CountDownLatch done = new CountDownLatch(1);
        Req req = new Req(con, HttpRequestModel.REQUSET_TYPE_UPDATE);
        req.Json = changed;
        GetServer(con).send(req, RequesType.Update, new Answer() {
            @Override
            void onAnswer(JsonObject answer) {
                for (String code : changed.keySet()) {
                    // Codes that the server did not acknowledge with 1 keep their old stored
                    // value, so they are sent again next time.
                    if (!"1".equals(string(answer, code))) continue;
                    // Only the topics that were sent are removed, so topics added while the
                    // request was out stay pending.
                    if (code.equals(getShortKey("reqtokens"))) removeTopics(Setting.TO_SAVE_TOPICS, toSave, con);
                    else if (code.equals(getShortKey("deltokens"))) removeTopics(Setting.TO_REMOVE_TOPICS, toRemove, con);
                    else Settings.setSetting(KEY_SENT + code, changed.get(code), con);
                    if (code.equals(HttpRequestModel.UPDATE_REQUEST_GCMCODE)) {
                        // Marks the token as known to the server; isGcmRegistered checks this.
                        Settings.setSetting(Setting.GCM_SAVED_ON_SERVER_TOKEN, changed.get(code), con);
                    }
                }
                JsonElement settings = answer.get(getShortKey("settings"));
                if (settings != null && settings.isJsonObject()) {
                    for (String name : settings.getAsJsonObject().keySet()) {
                        try {
                            // Names that match no Setting make valueOf throw
                            // IllegalArgumentException and are skipped.
                            Settings.setSetting(Setting.valueOf(name), settings.getAsJsonObject().get(name).getAsString(), con);
                        } catch (IllegalArgumentException ignored) {
                        }
                    }
                }
                result[0] = answer.toString();
            }

            @Override
            void onEnd() {
                // onEnd runs on success and on failure alike, so the waiting caller is released
                // either way.
                done.countDown();
            }
        });
        if (waitTosettleServer) {
            try {
                // Waits at most twice the timeout plus five seconds, which is 15000 ms with the
                // 5000 ms default. After that, the sent values are returned even if the answer
                // comes later.
                done.await(2L * GetServer(con).getTimeOut() + 5000, TimeUnit.MILLISECONDS);
            } catch (InterruptedException ignored) {
            }
        }
        // Without waiting, this is the sent values unless the answer has already arrived.
        return result[0];
    }

    private static void removeTopics(Setting setting, String sent, Context con) {
        LinkedHashSet<String> now = topics(setting, con);
        // Removal is a set difference by value; for example, stored [a, b, c] minus sent [a, b]
        // leaves [c].
        now.removeAll(new Gson().<ArrayList<String>>fromJson(sent, new TypeToken<ArrayList<String>>() {
        }.getType()));
        Settings.setSetting(setting, new Gson().toJson(now), con);
    }

    private static LinkedHashSet<String> topics(Setting setting, Context con) {
        return new Gson().fromJson(Settings.getSetting(setting, "[]", con), new TypeToken<LinkedHashSet<String>>() {
        }.getType());
    }

    /**
     * Turns the screen on for an ad that asks for it (screen_on).
     */
    public void Wakeup(JAdvertise adv) {
        try {
            // Only screen_on 1 turns the screen on, and the wake lock releases itself after five
            // seconds.
            if (adv.adv_Info == null || adv.adv_Info.screen_on != 1) return;
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock lock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                    | PowerManager.ACQUIRE_CAUSES_WAKEUP, "fcms:wakeup");
            lock.acquire(5000);
        } catch (Throwable ignored) {
        }
    }

    public String getStatus(Context context, boolean debug) {
        StringBuilder sb = new StringBuilder();
        sb.append("device: ").append(getDeviceId().equals("") ? "not signed up" : getDeviceId());
        sb.append("\npromotion id: ").append(getMyPromotionID());
        sb.append("\nads: ").append(getAllAdv(-1, false).size());
        sb.append("\nlast update: ").append(HttpRequestModel.getdatetimeLastM(context));
        if (debug) {
            sb.append("\nserver: ").append(DownloadMannager.getmainServer(context));
            sb.append("\ninstalled: ").append(getInstallDate(context));
            sb.append("\npush registered: ").append(isGcmRegistered(context));
            sb.append("\nwaiting crashes: ").append(DbInspector.select("select * from " + JCrashs.class.getSimpleName()
                    + " where was_send=0", null, JCrashs.class, context).size());
        }
        return sb.toString();
    }

    public static String getInstallDate(Context context) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date(installTime(context)));
    }

    /**
     * True once waitTime ms have passed since the SDK first started on this device.
     */
    public static boolean isWaittimePassed(long waitTime, Context context) {
        // For example, a waitTime of 86400000 becomes true one day after the first start.
        return System.currentTimeMillis() - installTime(context) >= waitTime;
    }

    /**
     * The SDK's first start, or the app's install before that.
     */
    private static long installTime(Context context) {
        // 0 means that start has not stored a date yet.
        long created = Settings.getSetting(Setting.CREATE_DATE, 0L, context);
        if (created != 0L) return created;
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
        } catch (Throwable th) {
            // If the package info cannot be read, the current time is used, so the device counts
            // as just installed.
            return System.currentTimeMillis();
        }
    }

    public static boolean isGcmRegistered(Context context) {
        return !Settings.getSetting(Setting.GCM_SAVED_ON_SERVER_TOKEN, "", context).equals("");
    }

    /**
     * A crash was stored (MyApplication): send it now if the process lives long enough; what is
     * not sent goes on the next start.
     */
    public void weHaveACrash() {
        // Before sign-up the crash waits in the database for the first sync.
        if (!getDeviceId().equals("")) sendCrashs();
    }

    public void enableSendCrashs(boolean enable) {
        Settings.setSetting(KEY_SEND_CRASHS, enable ? 1 : 0, context);
    }

    /**
     * Push registration errors (GCM_ERROR) are then sent as crashes too.
     */
    public void enableSendGCMCrashs() {
        Settings.setSetting(Setting.SEND_GCM_CRASH, 1, context);
    }

    private void sendCrashs() {
        // Crash sending is on by default; only an explicit 0 stops it.
        if (Settings.getSetting(KEY_SEND_CRASHS, 1, context) == 0) return;
        final ArrayList<JCrashs> crashs = DbInspector.select("select * from " + JCrashs.class.getSimpleName()
                + " where was_send=0", null, JCrashs.class, context);
        String gcmError = Settings.getSetting(Setting.GCM_ERROR, "", context);
        if (Settings.getSetting(Setting.SEND_GCM_CRASH, 0, context) == 1 && !gcmError.equals("")) {
            JCrashs gcm = new JCrashs();
            // The id is derived from the error text, so the same error always gives the same id.
            gcm.id = "GCM:" + gcmError.hashCode();
            gcm.clazz = "GCM";
            gcm.explain = gcmError;
            DbInspector.save(context, gcm, false);
            // The error is cleared once it is stored as a crash row, so it is not turned into
            // another row on the next call.
            Settings.deleteKey(Setting.GCM_ERROR, context);
            crashs.add(gcm);
        }
        // No request is made when nothing is waiting.
        if (crashs.isEmpty()) return;
        Req req = new Req(context, HttpRequestModel.REQUSET_TYPE_REPORT_CRASH);
        req.crashes = crashs;
        send(req, RequesType.reportCrash, new Answer() {
            @Override
            void onAnswer(JsonObject answer) {
                // Rows are marked sent only when the answer holds ok equal to 1; otherwise all of
                // them are sent again on the next sync.
                if (!"1".equals(string(answer, "ok"))) return;
                for (JCrashs crash : crashs) {
                    crash.was_send = 1;
                    DbInspector.save(context, crash, true);
                }
            }
        });
    }

    public void requestTopic(String topic) {
        changeTopic(topic, Setting.TO_SAVE_TOPICS, Setting.TO_REMOVE_TOPICS);
    }

    public void deleteTopic(String topic) {
        changeTopic(topic, Setting.TO_REMOVE_TOPICS, Setting.TO_SAVE_TOPICS);
    }

    /**
     * The topic waits in the settings until the server acks it with the next update.
     */
    private void changeTopic(String topic, Setting add, Setting remove) {
        // The topic moves between the two lists. For example, requesting t after deleting it drops
        // t from the remove list and adds it to the save list.
        LinkedHashSet<String> adds = topics(add, context), removes = topics(remove, context);
        adds.add(topic);
        removes.remove(topic);
        Settings.setSetting(add, new Gson().toJson(adds), context);
        Settings.setSetting(remove, new Gson().toJson(removes), context);
        // The change is sent at once if the device is signed up; otherwise it waits in the
        // settings.
        checkSettings(context, false, false);
    }

    /*------------------------------------------------------------------ ads */

    /**
     * The next ad of the type for the slot: ads the device may show (canSave, language, paid
     * state, dates, not disabled), banners in turn per slot, other types only until shown.
     */
    public JAdvertise getAnotherAdv(int type, String slot) {
        // Disabled through setEnableAd or a stored setting; a disabled type yields null.
        if (type == JAdvertise.MAIN_TYPE_BANER && Settings.getSetting(Setting.BANNER_AD_DISABLE, 0, context) == 1)
            return null;
        if (type == JAdvertise.MAIN_TYPE_INTERSTITIAL && Settings.getSetting(Setting.INTERSTITIAL_AD_DISABLE, 0, context) == 1)
            return null;
        // Banners include ads already shown, so they keep rotating; other types include only
        // unshown ads.
        ArrayList<JAdvertise> ads = getAllAdv(type, type != JAdvertise.MAIN_TYPE_BANER);
        if (ads.isEmpty()) return null;
        synchronized (lastAdOfSlot) {
            Long last = lastAdOfSlot.get(slot);
            // Picks the first ad whose id is above the slot's last one, and otherwise wraps to the
            // lowest id. For example, with ids 3, 7 and 9 and last 7 it gives 9, and after 9 it
            // gives 3 again.
            JAdvertise next = ads.get(0);
            for (JAdvertise adv : ads) {
                if (last != null && adv.getId() > last) {
                    next = adv;
                    break;
                }
            }
            // Remembers the pick under the slot, so the next call moves on.
            lastAdOfSlot.put(slot, next.getId());
            return next;
        }
    }

    /**
     * The stored ads of a type (-1: all types) that may be shown now, by id; with notWatched only
     * those not shown yet.
     */
    public ArrayList<JAdvertise> getAllAdv(int type, boolean notWatched) {
        // Dates are compared as text, so getNow and the stored dates must share one sortable
        // format.
        String now = HttpRequestModel.getNow(0);
        boolean paid = isAppWasPaid();
        // Type -1 uses adv_type<>-1, which still binds the one parameter and matches every type
        // other than -1.
        ArrayList<JAdvertise> ads = DbInspector.select("select * from " + JAdvertise.class.getSimpleName()
                        + " where " + (type == -1 ? "adv_type<>?" : "adv_type=?") + (notWatched ? " and is_whatched=0" : "") + " order by id",
                new String[]{"" + type}, JAdvertise.class, context);
        ArrayList<JAdvertise> result = new ArrayList<>();
        for (JAdvertise adv : ads) {
            // A row whose checks throw is skipped rather than ending the listing.
            try {
                if (adv.expire_date != null && !adv.expire_date.equals("") && adv.expire_date.compareTo(now) < 0) continue;
                if (adv.start_time != null && !adv.start_time.equals("") && adv.start_time.compareTo(now) > 0) continue;
                if (adv.show_strategy == JAdvertise.SHOWSTRATEGY_ONLY_NOTPAID_AND_FREE && paid) continue;
                if (adv.show_strategy == JAdvertise.SHOWSTRATEGY_ONLY_PAID && !paid) continue;
                if (!adv.checkLanguage() || !adv.canSave(context)) continue;
                result.add(adv);
            } catch (Throwable ignored) {
            }
        }
        return result;
    }

    /**
     * AdType is CylanexSys.AD_TYPE_BANNER or AD_TYPE_INTERSTITIAL.
     */
    public void setEnableAd(int AdType, boolean enable) {
        // Any AdType other than interstitial switches banners.
        Settings.setSetting(AdType == CylanexSys.AD_TYPE_INTERSTITIAL ? Setting.INTERSTITIAL_AD_DISABLE : Setting.BANNER_AD_DISABLE, enable ? 0 : 1, context);
    }

    public void deleteAdvertise(JAdvertise adv) {
        Delete(JAdvertise.class, "id=?", new String[]{"" + adv.getId()}, context);
        // The ad's stored files are removed by the same id.
        FileManager.Delete(FileManager.Filess.class, "id=?", new String[]{"" + adv.getId()}, context);
    }

    /**
     * An ad that cannot be shown here is put aside as if shown, so it is not tried again.
     */
    public void deportAdvertise(JAdvertise adv) {
        // The ad is marked shown locally, but no show event is sent, unlike AdvShowed.
        adv.setshowed(context);
    }

    public int Delete(Class aClass, String where, String[] vals, Context context) {
        return DbInspector.Delete(aClass, where, vals, context);
    }

    public void AdvShowed(JAdvertise adv) {
        if (adv == null) return;
        adv.setshowed(context);
        event(adv, JAdvertise.RESPONSE_TYPE_SHOW);
    }

    /**
     * Records and reports the click; with openIntent the ad's intent (or the tapped button's) is
     * started.
     */
    public void AdvClicked(JAdvertise adv, boolean openIntent, JButton button) {
        if (adv == null) return;
        adv.setClicked(context);
        event(adv, JAdvertise.RESPONSE_TYPE_CLICK);
        // An ad pointing to an app that is not yet installed leaves an install check.
        // checkInstalls turns it into an install event once the app appears.
        if (adv.intent_info != null && adv.intent_info.package_name != null
                && !PhoneInfoTool.isInstalledPackage(context, adv.intent_info.package_name)) {
            JAdvInstallCheck check = new JAdvInstallCheck();
            check.adv_id = adv.getId();
            check.package_to_check = adv.intent_info.package_name;
            check.date_start = HttpRequestModel.getNow(0);
            check.response_link = adv.getResponseLink(JAdvertise.RESPONSE_TYPE_INSTALL, 0);
            DbInspector.save(context, check, true);
        }
        if (!openIntent) return;
        try {
            // A tapped button with its own intent takes precedence over the ad's intent.
            Intent intent = button != null && button.intent_info != null
                    ? button.intent_info.getIntent(context, true) : adv.getIntent(context, true);
            context.startActivity(intent);
        } catch (Throwable th) {
            Log.e("NGSystem", "cannot open ad " + adv.getId() + ": " + th);
        }
    }

    private void event(JAdvertise adv, int type) {
        // payBy and clickType are 0 or 1 flags taken from the ad for this event type.
        event(adv.getId(), type, adv.isResponseType(type) ? 1 : 0, adv.getResponseLink(type, 0), adv.isWatchImportant() ? 1 : 0);
    }

    /**
     * Stores the event until the server acks it, and sends it.
     */
    private void event(long advId, int type, int payBy, String responseLink, int clickType) {
        JAdvWatchInfo info = new JAdvWatchInfo();
        info.adv_id = advId;
        info.event_time = JAdvWatchInfo.getDate(0);
        info.event_type = type;
        info.is_pay_by = payBy;
        info.response_link = responseLink;
        info.click_type = clickType;
        // The event is saved before sending, so one whose request fails is sent again by
        // sendEvents on the next sync.
        DbInspector.save(context, info, false);
        sendEvent(info);
    }

    private void sendEvents() {
        for (JAdvWatchInfo info : DbInspector.select("select * from " + JAdvWatchInfo.class.getSimpleName(),
                null, JAdvWatchInfo.class, context)) {
            sendEvent(info);
        }
    }

    private void sendEvent(final JAdvWatchInfo info) {
        if (getDeviceId().equals("")) return;
        // click_type 1 picks the important variant of the request type. An event type that is
        // neither show nor install is sent as a click.
        boolean important = info.click_type == 1;
        RequesType type = info.event_type == JAdvertise.RESPONSE_TYPE_SHOW
                ? (important ? RequesType.watch_show : RequesType.watch_show_notimportant)
                : info.event_type == JAdvertise.RESPONSE_TYPE_INSTALL
                ? (important ? RequesType.watch_install : RequesType.watch_install_notimportant)
                : (important ? RequesType.watch_click : RequesType.watch_click_notimportant);
        Req req = new Req(context, HttpRequestModel.REQUSET_TYPE_WATCH);
        req.id = info.adv_id;
        req.type = info.event_type;
        req.dateTimeLastModified = info.event_time;
        // The stored response link is passed as this request's url.
        send(req, type, info.response_link, new Answer() {
            @Override
            void onAnswer(JsonObject answer) {
                if ("1".equals(string(answer, "ok"))) {
                    // The row is removed by ad, time and type, so other events of the same ad stay
                    // until they are acknowledged.
                    DbInspector.Delete(JAdvWatchInfo.class, "adv_id=? and event_time=? and event_type=?",
                            new String[]{"" + info.adv_id, info.event_time, "" + info.event_type}, context);
                }
            }
        });
    }

    /**
     * An app an ad advertised was installed since its click: report the install.
     */
    private void checkInstalls() {
        for (JAdvInstallCheck check : DbInspector.select("select * from " + JAdvInstallCheck.class.getSimpleName(),
                null, JAdvInstallCheck.class, context)) {
            // Packages that are still missing keep their check for the next sync.
            if (!PhoneInfoTool.isInstalledPackage(context, check.package_to_check)) continue;
            // All checks for that ad are dropped before the event is stored, so the install is
            // reported once.
            DbInspector.Delete(JAdvInstallCheck.class, "adv_id=?", new String[]{"" + check.adv_id}, context);
            event(check.adv_id, JAdvertise.RESPONSE_TYPE_INSTALL, check.is_pay_by, check.response_link, 1);
        }
    }

    public void OpenBaseSite(JAdvertise adv) {
        openUrl(adv.getBaseSiteUrl());
    }

    public void OpenReportPage(JAdvertise adv) {
        // The ad id is added as the id query parameter, for example ...?id=42.
        openUrl(Uri.parse(adv.getReportSiteUrl()).buildUpon().appendQueryParameter("id", "" + adv.getId()).toString());
    }

    private void openUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (Throwable th) {
            Log.e("NGSystem", "cannot open " + url);
        }
    }

    /**
     * The user asked to remove ads (banner menu, interstitial): the app's listener decides.
     */
    public void RemoveAdvRequest(Object refToTag) {
        // Without a listener the request is dropped.
        if (bannerAdRemoveListener != null) bannerAdRemoveListener.RemoveAdRequest(refToTag);
    }

    public void setBannerAdRemoveListener(BannerAdRemoveListener listener) {
        bannerAdRemoveListener = listener;
    }

    public void addAdReviceListiner(AdReciveListener listener) {
        // The same listener is added only once.
        if (!adReciveListeners.contains(listener)) adReciveListeners.add(listener);
    }

    public void removeAdReviceListiner(AdReciveListener listener) {
        adReciveListeners.remove(listener);
    }

    /*------------------------------------------------------------------ promotion and payment */

    /**
     * Registers an introducer code: -1 unknown code, -2 saved, -3 saved before, -4 not saved,
     * -5 the device's own code, -10 too many attempts.
     */
    public void requestPromotion(String code, PromotionListener listener) {
        Req req = new Req(context, HttpRequestModel.REQUSET_TYPE_PROMOTION);
        req.promo = code;
        promotion(req, RequesType.PROMOTION, listener, false);
    }

    /**
     * How many devices were introduced by this one (or a negative result as above).
     */
    public void requestPromotionCheck(PromotionListener listener) {
        promotion(new Req(context, HttpRequestModel.REQUSET_TYPE_PROMOTION_CHECK), RequesType.PROMOTIONCHECK, listener, false);
    }

    /**
     * The approval state of this device's promotion ("-2": approved) and the maximum count.
     */
    public void requestPromotionCheckApproved(PromotionListener listener) {
        promotion(new Req(context, HttpRequestModel.REQUSET_TYPE_PROMOTION_CHECK_APPROVED), RequesType.PROMOTIONCHECKAPPROVED, listener, true);
    }

    private void promotion(Req req, RequesType type, final PromotionListener listener, final boolean approval) {
        // No Answer wrapper is used here, because these answers may be a plain number rather than
        // JSON.
        send(req, type, null, new RequestResponse() {
            @Override
            public void onFailure(Object result) {
                // A failed request is reported as -4.
                deliver(-4);
            }

            @Override
            public void onSuccess(Object result) {
                int code = -4;
                try {
                    // A plain number such as -2 is delivered as is; otherwise the text is read as
                    // JSON carrying promo and promotionCount.
                    code = Integer.parseInt(result.toString().trim());
                } catch (NumberFormatException notPlain) {
                    JsonObject answer = parse(result);
                    String promo = answer == null ? null : string(answer, "promo");
                    if (promo != null) code = Integer.parseInt(promo);
                    String max = answer == null ? null : string(answer, "promotionCount");
                    if (max != null) Settings.setSetting(KEY_PROMOTION_COUNT, Integer.parseInt(max), context);
                    // Only the approval check stores the state that getPromotionApprovedState
                    // reads.
                    if (approval && promo != null) Settings.setSetting(KEY_PROMOTION_STATE, promo, context);
                }
                deliver(code);
            }

            private void deliver(final int code) {
                // The result is posted to the main thread, so the listener can touch views.
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onresult(code);
                    }
                });
            }
        });
    }

    public String getPromotionApprovedState() {
        // -1 until an approval check has answered.
        return Settings.getSetting(KEY_PROMOTION_STATE, "-1", context);
    }

    /**
     * The code this device gives to others, from its sign-up; null before it.
     */
    public String getMyPromotionID() {
        return Settings.getSetting(Setting.MY_ID, null, context);
    }

    /**
     * The maximum count the server set, or defaultCount before it set one.
     */
    public static int getPromotionCount(int defaultCount, Context context) {
        return Settings.getSetting(KEY_PROMOTION_COUNT, defaultCount, context);
    }

    public void setSignUpCompleateListener(SignUpCompleateListener listener) {
        signUpCompleateListener = listener;
    }

    /**
     * Asks the server for a purchase's state; onSuccess gets the state text (Purchased, Canceled,
     * Pending, Error), onFailure the error.
     */
    public void CheckPayment(float price, String postilion, String developerPayload, String packageName, int checkType,
                             final RequestResponse response) {
        Req req = new Req(context, HttpRequestModel.REQUSET_TYPE_CHECK_PAYMENT);
        req.amount = price;
        req.token = postilion;
        req.productId = developerPayload;
        req.type = checkType;
        req.pname = packageName;
        paymentAnswer(req, RequesType.check_payment, response);
    }

    public void CheckBuyer(String buyerPostilion, RequestResponse response) {
        Req req = new Req(context, HttpRequestModel.REQUSET_TYPE_CHECK_BUYER);
        req.token = buyerPostilion;
        paymentAnswer(req, RequesType.MakeMeBuyer, response);
    }

    private void paymentAnswer(Req req, RequesType type, final RequestResponse response) {
        send(req, type, null, new RequestResponse() {
            @Override
            public void onFailure(Object result) {
                // A null failure is passed on as an empty string.
                response.onFailure(result == null ? "" : result);
            }

            @Override
            public void onSuccess(Object result) {
                JsonObject answer = parse(result);
                String state = answer == null ? null : string(answer, "type");
                // An answer without a type counts as a failure and carries the raw answer.
                if (state == null) response.onFailure(result);
                else response.onSuccess(state);
            }
        });
    }

    public void setAppWasPaid(boolean paid, boolean sendToServer) {
        // The flag is stored locally first, so getAllAdv applies the paid filters at once even if
        // the request fails.
        Settings.setSetting(KEY_APP_PAID, paid ? 1 : 0, context);
        if (sendToServer && !getDeviceId().equals("")) {
            Req req = new Req(context, HttpRequestModel.REQUSET_TYPE_MARK_ME_AS_BUYER);
            req.paid = paid ? 1 : 0;
            // The request is sent with no response handler, so the server's reply is not checked.
            send(req, RequesType.MakeMeBuyer, null);
        }
    }

    public boolean isAppWasPaid() {
        return Settings.getSetting(KEY_APP_PAID, 0, context) == 1;
    }

    /*------------------------------------------------------------------ requests */

    /**
     * An answer as a JSON object: onAnswer for a readable answer, onEnd after every request.
     */
    abstract static class Answer {
        /**
         * Not called when the reply is not a JSON object, though onEnd still is.
         */
        abstract void onAnswer(JsonObject answer);

        void onEnd() {
        }
    }

    private void send(Req req, RequesType type, Answer answer) {
        send(req, type, null, answer);
    }

    private void send(Req req, RequesType type, String url, final Answer answer) {
        // With no Answer, nothing is wrapped and the reply is dropped.
        send(req, type, url, answer == null ? null : new RequestResponse() {
            @Override
            public void onFailure(Object result) {
                Log.d("NGSystem", "request failed: " + result);
                answer.onEnd();
            }

            @Override
            public void onSuccess(Object result) {
                // A throwing onAnswer is logged, and onEnd still runs, so a waiting checkSettings
                // is released.
                try {
                    JsonObject json = parse(result);
                    if (json != null) answer.onAnswer(json);
                } catch (Throwable th) {
                    Log.e("NGSystem", "bad answer: " + th);
                }
                answer.onEnd();
            }
        });
    }

    private void send(Req req, RequesType type, String url, RequestResponse response) {
        // A null url is passed on as an empty string.
        DownloadMannager.GetDataFromServer(context, req, url == null ? "" : url, response, type);
    }

    /**
     * A JSON object, also when it comes ciphered (hex, CView); null for anything else.
     */
    static JsonObject parse(Object result) {
        if (result == null) return null;
        String text = result.toString().trim();
        try {
            // Text that does not start with a brace is taken as ciphered and decrypted first. Any
            // failure in decrypting or parsing gives null.
            if (!text.startsWith("{")) text = new CView().decrypt(text, false);
            return JsonParser.parseString(text).getAsJsonObject();
        } catch (Throwable th) {
            return null;
        }
    }

    /**
     * The value under the short key of name (or under name itself), as text.
     */
    static String string(JsonObject json, String name) {
        // The short key is tried first and then the plain name, so answers using either form are
        // read.
        JsonElement e = json.get(getShortKey(name));
        if (e == null) e = json.get(name);
        if (e == null || e.isJsonNull()) return null;
        // Primitives come back as their text, for example 1 as "1"; objects and arrays come back
        // as their JSON.
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }
}
