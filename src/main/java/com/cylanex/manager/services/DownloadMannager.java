/*
 * Sends app requests to configured servers and downloads files, images and text, with throttling,
 * retries and delivery of callbacks off the calling thread. GetDataFromServer builds the URL,
 * checks time stamps kept in Settings under an MD5 key of request type plus URL, then hands over
 * to getDataFromServer, which queues a PostGetRequest on the shared Volley queue. downloadFile
 * uses DownloadManagerPro first and falls back to a one-shot Volley FileRequest when the
 * connection is lost. Failed network attempts are retried through runRunnable after a random delay
 * that grows with the attempt number. Results reach callers through sendResponce, and throttle
 * keys are recorded in Setting.ExtraKeys so removeExtraKeys can delete them after thirty minutes.
 */
package com.cylanex.manager.services;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.PowerManager;

import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.cylanex.manager.FileManager;
import com.cylanex.manager.connect.HttpRequestModel;
import com.cylanex.manager.connect.PostGetRequest;
import com.cylanex.manager.connect.annotation.FileRequest;
import com.cylanex.manager.connect.download.core.DownloadManagerPro;
import com.cylanex.manager.connect.download.database.elements.Task;
import com.cylanex.manager.connect.download.report.listener.DownloadManagerListener;
import com.cylanex.manager.connect.filedownloader.StringTokenizer;
import com.cylanex.manager.services.annotation.JAdvertise;
import com.cylanex.manager.services.annotation.JwebRank;
import com.cylanex.manager.services.annotation.KeepMe;
import com.cylanex.manager.views.CView;
import com.cylanex.sharedPreferences.Settings;
import com.cylanex.sharedPreferences.Settings.Setting;
import com.cylanex.tools.Log;
import com.cylanex.tools.NewRunnable;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;

/**
 * Every member is static, so the queue, the random source and the prune times in lastreq are
 * shared by all callers in the process.
 */
public class DownloadMannager {
    public static final String HTTP_PROTOCOL = "http://";
    public static final String HTTPS_PROTOCOL = "https://";
    /**
     * Used only as the monitor in downloadFile, around acquiring the wake lock.
     */
    public static final String wakeLock = "";
    private static final String DEFUALT_PROTOCOL = HTTPS_PROTOCOL;
    /**
     * Created lazily by getRequestQueue; every Volley request in this class is added to this one
     * queue.
     */
    public static RequestQueue rq;
    /**
     * In-memory map from a throttle key to the time removeExtraKeys first saw it; prune runs for
     * that key are skipped while less than a second has passed since that stored time.
     */
    public static HashMap<String, Long> lastreq = new HashMap<>();
    /**
     * Path suffix for each request type; getURL appends it after the protocol and host.
     */
    private static HashMap<RequesType, String> urls = new HashMap<RequesType, String>();
    public static Random random;
    /**
     * Seeded from the clock on first use; runRunnable uses it to spread out retry delays.
     */
    private static Random getRandom() {
        if (random == null) {
            random = new Random(System.currentTimeMillis());
        }
        return random;
    }

    static {
        // Signup and MakeMeBuyer share the base path, and the three promotion types share the same
        // promotion path.
        urls.put(RequesType.Signup, "/fcmservic/");
        urls.put(RequesType.MakeMeBuyer, "/fcmservic/");
        urls.put(RequesType.check_payment, "/fcmservic/" + "payment/");
        urls.put(RequesType.Update, "/fcmservic/" + "update/");
        urls.put(RequesType.UpdateGCM, "/fcmservic/" + "updategcm/");
        urls.put(RequesType.UpdateDEVICEID, "/fcmservic/" + "updatedid/");
        urls.put(RequesType.GetAdvertise, "/fcmservic/" + "getnewinfo/");
        urls.put(RequesType.watch_click, "/fcmservic/" + "clicks/");
        urls.put(RequesType.watch_install, "/fcmservic/" + "install/");
        urls.put(RequesType.watch_show, "/fcmservic/" + "show/");
        urls.put(RequesType.send_ac, "/fcmservic/" + "ac/");
        urls.put(RequesType.watch_click_notimportant, "/fcmservic/" + "clicksni/");
        urls.put(RequesType.watch_install_notimportant, "/fcmservic/" + "installni/");
        urls.put(RequesType.watch_show_notimportant, "/fcmservic/" + "showni/");
        urls.put(RequesType.reportCrash, "/fcmservic/" + "crashes/");
        urls.put(RequesType.Web_rank_ac, "/fcmservic/" + "webrankac/");
        urls.put(RequesType.PROMOTION, "/fcmservic/" + "promotion/");
        urls.put(RequesType.PROMOTIONCHECK, "/fcmservic/" + "promotion/");
        urls.put(RequesType.PROMOTIONCHECKAPPROVED, "/fcmservic/" + "promotion/");
    }

    /**
     * Defaults useGet to false. The lock only covers starting the worker thread, so the requests
     * themselves still run in parallel.
     */
    public static void GetDataFromServer(final Context context, final HttpRequestModel model, String url,
                                         final RequestResponse requestResponse, RequesType requesType) {
        synchronized (DownloadMannager.class) {
            GetDataFromServer(context, model, url, requestResponse, requesType, false);
        }
    }

    /**
     * Does all of its work on a new thread, so it returns at once; the outcome arrives only
     * through requestResponse, which may be null.
     */
    public static void GetDataFromServer(final Context context, final HttpRequestModel req, final String url,
                                         final RequestResponse requestResponse, final RequesType requestType, final boolean useGet) {
        synchronized (DownloadMannager.class) {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    // A null or empty url is replaced by the host stored for this request type, or
                    // the main server, plus the type's path.
                    String target = url;
                    if (target == null || target.equals("")) {
                        target = getURL(requestType, false, context);
                    }
                    if (target == null) {
                        sendResponce(requestResponse, "YOU ARE SENDING NULL URL", false);
                        return;
                    }
                    target = fixUrl(target, context);
                    Log.d("request", target);
                    // Three persisted values share this base: key holds the time of the last call,
                    // key+"a" the time of the last attempt, and key+"r" a count of rapid repeats.
                    // Registering key lets removeExtraKeys delete all three later.
                    String key = Settings.getMd5Hash(requestType.name() + target);
                    String arkey = key + "a";
                    String rkey = key + "r";
                    addToDeleteKey(key, context);
                    long lastResponce = Settings.getSetting(key, 0L, context);
                    long lastTry = Settings.getSetting(arkey, 0L, context);

                    // stored times that lie in the future are treated as ten seconds ago
                    if (System.currentTimeMillis() - lastTry < 0) {
                        lastTry = System.currentTimeMillis() - 10000;
                    }
                    if (System.currentTimeMillis() - lastResponce < 0) {
                        lastResponce = System.currentTimeMillis() - 10000;
                    }
                    // A request goes out only when more than 5 s have passed since the last
                    // attempt. Sending clears the repeat count and stamps the attempt time.
                    // Example: lastTry 3 s ago gives 3000 > 5000 false, so the throttled branch
                    // runs.
                    if (System.currentTimeMillis() - lastTry > 5000) {
                        getDataFromServer(target, requestType, requestResponse, req, context, useGet);
                        Settings.deleteKey(rkey, context);
                        Settings.setSetting(arkey, System.currentTimeMillis(), context);
                    } else {
                        // Throttled calls: the promotion types get an immediate "-10" success,
                        // Signup, Update and UpdateGCM get no callback at all, and every other
                        // type gets onFailure("") after a 5 s sleep. These callbacks are invoked
                        // directly on this worker thread, not through sendResponce.
                        switch (requestType) {
                            case PROMOTION:
                            case PROMOTIONCHECK:
                            case PROMOTIONCHECKAPPROVED:
                                if (requestResponse != null) {
                                    requestResponse.onSuccess("-10");
                                }
                                break;
                            case Signup:
                            case Update:
                            case UpdateGCM:
                                break;
                            default:
                                if (requestResponse != null) {
                                    try {
                                        Thread.sleep(5000);
                                    } catch (InterruptedException e) {
                                    }
                                    requestResponse.onFailure("");
                                }
                                break;
                        }
                    }

                    // A call within 2 s of the previous call with the same key raises the repeat
                    // count and moves the attempt time forward. Calls spaced under 2 s apart
                    // therefore keep the 5 s window from ever expiring. Example: calls at t=0, 1,
                    // 2 s send only the first, and the count reaches 2.
                    if (System.currentTimeMillis() - lastResponce < 2000) {
                        Settings.setSetting(rkey, Settings.getSetting(rkey, 0, context) + 1, context);
                        Settings.setSetting(arkey, System.currentTimeMillis(), context);
                    }
                    // Records this call's time for the next call's 2-second check.
                    Settings.setSetting(key, System.currentTimeMillis(), context);
                    // after too many rapid repeats, answer with an encrypted "ok" response
                    if (Settings.getSetting(rkey, 0, context) > 100) {
                        Settings.deleteKey(rkey, context);
                        if (requestResponse != null) {
                            CView view = new CView();
                            HashMap<String, String> res = new HashMap<>();
                            res.put("ok", "1");
                            res.put(HttpRequestModel.getShortKey("ok"), "1");
                            res.put("r", "1");
                            res.put("r1", "1");
                            res.put("z", "1");
                            res.put("s", "1");
                            res.put("t", "1");
                            res.put("u", "1");
                            res.put("v", "1");
                            res.put("w", "1");
                            res.put("w1", "1");
                            res.put("w2", "1");
                            res.put("w3", "1");
                            res.put("a5", "1");
                            res.put("a4", "1");
                            res.put("a2", "1");
                            res.put("a3", "1");
                            res.put("x", "1");
                            res.put("y", "1");
                            try {
                                requestResponse.onSuccess(CView.bytesToHex(view
                                        .encrypt(new Gson().toJson(res),false)));
                            } catch (Exception e) {
                            }
                        }
                    }
                    // The attempt key doubles as the key for the one-second prune check in
                    // lastreq.
                    removeExtraKeys(arkey, context);
                }
            }).start();
        }
    }

    /**
     * Reads the JSON map of registered keys from Setting.ExtraKeys, stamps key with the current
     * time and writes the map back. Any parse or storage error is swallowed, and the key is then
     * not registered for deletion.
     */
    private static void addToDeleteKey(String key, Context context) {
        try {
            Type hashType = new TypeToken<HashMap<String, Long>>() {
            }.getType();
            HashMap<String, Long> hashMap = new Gson().fromJson(Settings.getSetting(Setting.ExtraKeys,
                    "[]", context), hashType);
            hashMap.put(key, System.currentTimeMillis());
            Settings.setSetting(Setting.ExtraKeys, new Gson().toJson(hashMap), context);
        } catch (Throwable e) {
        }
    }

    /**
     * Defaults the file type to FileManager.FILE_TYPE_PICURL.
     */
    public static void downloadFile(JAdvertise advertise, Context context, RequestResponse response) {
        downloadFile(advertise, context, response, FileManager.FILE_TYPE_PICURL);
    }

    /**
     * The optional integers are the current attempt number and the attempt limit, defaulting to 0
     * and 4; retries call this method again with both passed along.
     */
    public static void downloadFile(final JAdvertise advertise, final Context context, final RequestResponse response,
                                    final int type, final int... integers) {

        try {
            // Takes a partial wake lock with a five-minute timeout so the CPU keeps running during
            // the download. Failures to get the lock are ignored and the download goes on without
            // it.
            synchronized (wakeLock) {
                try {
                    PowerManager mgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                    PowerManager.WakeLock wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "fcms:downloadsystem");
                    wakeLock.acquire(5 * 60 * 1000L /* 5 minutes */);
                } catch (Throwable e) {
                }
                wakeLock.notifyAll();
            }
            final int tryno = integers.length > 0 ? integers[0] : 0;
            final int tryMax = integers.length > 1 ? integers[1] : 4;
            DownloadManagerPro downloads = new DownloadManagerPro(context);
            HashMap<FileEnum, String> filename = getFileName(advertise
                    .getUrlByType(type));
            String filePath = FileManager.getcatchPath(context) + filename.get(FileEnum.filename) + "."
                    + filename.get(FileEnum.extention);
            // Files are saved in the cache path from FileManager. Only OnDownloadCompleted and
            // connectionLost act on the listener events; the other handlers are empty.
            downloads.init(FileManager.getcatchPath(context), 4, new DownloadManagerListener() {

                @Override
                public void OnDownloadStarted(long taskId) {

                }

                @Override
                public void OnDownloadPaused(long taskId) {
                }

                @Override
                public void onDownloadProcess(long taskId, double percent, long downloadedLength) {

                }

                @Override
                public void OnDownloadFinished(long taskId) {

                }

                @Override
                public void OnDownloadRebuildStart(long taskId) {

                }

                @Override
                public void OnDownloadRebuildFinished(long taskId) {

                }

                // Rebuilds the saved file's path from the task as save_address/name.extension,
                // using an empty extension when none is set, and reports the advertise as success.
                // A failure here is only printed, and the caller gets no callback.
                @Override
                public void OnDownloadCompleted(Task task) {
                    try {
                        FileManager.saveToFile(advertise, task.save_address + File.separator + task.name + "."
                                + (task.extension == null ? "" : task.extension), context, type);
                        sendResponce(response, advertise, true);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void connectionLost(long taskId, int errorCode) {
                    // On a plain connection error the download is retried once as a single Volley
                    // FileRequest for the same URL after fixUrl.
                    if (errorCode == DownloadManagerPro.ERROR_CONNECTION) {
                        // Holds the request so the response listener can read its response
                        // headers. The list is filled before the request is queued, so index 0 is
                        // always set by the time a response arrives.
                        final ArrayList<FileRequest> requests = new ArrayList<FileRequest>();
                        FileRequest req = new FileRequest(Request.Method.GET,
                                fixUrl(advertise.getUrlByType(type), context),
                                new Response.Listener<byte[]>() {
                                    @Override
                                    public void onResponse(byte[] iconBytes) {
                                        HashMap<String, String> params = new HashMap<>();

                                        if (iconBytes != null) {
                                            try {
                                                String saveName = null;
                                                try {
                                                    // Takes the save name from the Content-Disposition
                                                    // header: the second token when split on "=", with
                                                    // every ':' replaced by '.'. A missing header throws
                                                    // and leads to the fallback below.
                                                    String cdcontent = requests.get(0).responseHeaders
                                                            .get("Content-Disposition").toString();
                                                    StringTokenizer tokenizer = new StringTokenizer(
                                                            cdcontent, "=");
                                                    saveName = tokenizer.toArray()[1].replace(":",
                                                            ".");
                                                } catch (Exception e) {
                                                    // Fallback naming takes the name from the URL and
                                                    // the extension from the last segment of
                                                    // Content-Type. Example: URL ".../icon?x=1" with
                                                    // Content-Type "image/png" gives "icon.png".
                                                    HashMap<FileEnum, String> filename = getFileName(advertise.getUrlByType(type));
                                                    try {
                                                        String contentType = requests.get(0).responseHeaders
                                                                .get("Content-Type").toString();
                                                        contentType = contentType.split("/")[contentType
                                                                .split("/").length - 1];
                                                        filename.put(FileEnum.extention, contentType);
                                                    } catch (Exception e2) {
                                                    }
                                                    saveName = filename
                                                            .containsKey(FileEnum.filename) ? filename
                                                            .get(FileEnum.filename)
                                                            + "."
                                                            + filename.get(FileEnum.extention)
                                                            : filename.get(FileEnum.filename);
                                                }

                                                // Writes the bytes through FileManager. A non-null
                                                // path counts as success and returns early. A null
                                                // path, null bytes or an exception falls through to
                                                // the failure report below.
                                                String filePath = FileManager.saveToFile(
                                                        advertise, saveName, context,
                                                        iconBytes, type);
                                                if (filePath != null) {
                                                    params.put("resume_path", filePath);
                                                    sendResponce(response, advertise, true);
                                                    return;
                                                }
                                            } catch (Exception e) {
                                                Log.d("KEY_ERROR", "UNABLE TO DOWNLOAD FILE");
                                                e.printStackTrace();
                                            }
                                        }
                                        sendResponce(response, advertise, false);
                                    }
                                }, new Response.ErrorListener() {

                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // When tries remain, the whole downloadFile, DownloadManagerPro
                                // path included, runs again after a random delay. With the
                                // defaults, attempts 0 to 3 retry and attempt 4 fails, so there
                                // are five attempts at most.
                                if (tryMax - tryno > 0) {
                                    runRunnable(new NewRunnable() {
                                        public void runn() {
                                            downloadFile(advertise, context, response, type, tryno + 1, tryMax);
                                        }
                                    }, tryno + 1);
                                } else {
                                    sendResponce(response, advertise, false);
                                }
                            }
                        }, null);
                        requests.add(req);
                        getRequestQueue(context).add(req);
                    } else {
                        // A 4xx code other than 408 deletes the advertise from VirtualServer and
                        // sends no callback. Every other code follows the same retry rule as the
                        // Volley error path.
                        if ((errorCode / 100 == 4 && (errorCode != 408))) {
                            VirtualServer.GetServer(context).deleteAdvertise(advertise);
                        } else {
                            if (tryMax - tryno > 0) {
                                runRunnable(new NewRunnable() {
                                    public void runn() {
                                        downloadFile(advertise, context, response, type, tryno + 1, tryMax);
                                    }
                                }, tryno + 1);
                            } else {
                                sendResponce(response, advertise, false);
                            }
                        }
                    }

                }
            });
            // The task is named from the URL and uses the timeout from VirtualServer. An
            // IOException from startDownload is only printed, and the caller gets no callback.
            int id = downloads.addTask(filename.get(FileEnum.filename), advertise.getUrlByType(type), false,
                    false, VirtualServer.GetServer(context).getTimeOut());
            try {
                downloads.startDownload(id);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (Throwable e) {
            if (response != null) {
                response.onFailure(e.getMessage());
            }
        }

    }

    /**
     * Optional integers are attempt number and limit, as in downloadFile. Passing 0, 0 as the
     * maximum size makes Volley keep the bitmap at full size. The image is saved as PNG under
     * AdvStatics.getadvPath, and success carries pathToSave as given, not the resolved path.
     */
    public static void downloadImage(String url, final String pathToSave,
                                     final Context c, final RequestResponse requestResponse, final int... integers) {
        final String finalUrl = fixUrl(url, c);
        final int tryno = integers.length > 0 ? integers[0] : 0;
        final int tryMax = integers.length > 1 ? integers[1] : 4;
        ImageRequest imageRequest = new ImageRequest(finalUrl, new Response.Listener<Bitmap>() {

            @Override
            public void onResponse(Bitmap bitmap) {
                try {
                    FileOutputStream outputStream = new FileOutputStream(
                            AdvStatics.getadvPath(pathToSave, c));
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                    outputStream.close();
                } catch (Exception e) {
                    // A write or compress error reports the exception object itself as the failure
                    // message, and no retry follows.
                    sendResponce(requestResponse, e, false);
                    return;
                }
                sendResponce(requestResponse, pathToSave, true);
            }
        }, 0, 0, null, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Network errors retry with a growing random delay until the attempt count reaches
                // tryMax; the last failure passes the VolleyError to the caller.
                if (tryMax - tryno > 0) {
                    runRunnable(new NewRunnable() {
                        public void runn() {
                            downloadImage(finalUrl, pathToSave, c, requestResponse, tryno + 1, tryMax);
                        }
                    }, tryno + 1);
                } else {
                    sendResponce(requestResponse, error, false);
                }
            }
        });
        getRequestQueue(c).add(imageRequest);
    }

    /**
     * Fetches text with a GET and returns it unchanged as the success value, using the same
     * attempt number and limit scheme as downloadImage.
     */
    public static void downloadString(String url, final Context c,
                                      final RequestResponse requestResponse, final int... integers) {
        final String finalUrl = fixUrl(url, c);
        final int tryno = integers.length > 0 ? integers[0] : 0;
        final int tryMax = integers.length > 1 ? integers[1] : 4;
        StringRequest stringRequest = new StringRequest(Request.Method.GET, finalUrl, new Response.Listener<String>() {

            @Override
            public void onResponse(String text) {
                sendResponce(requestResponse, text, true);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (tryMax - tryno > 0) {
                    runRunnable(new NewRunnable() {
                        public void runn() {
                            downloadString(finalUrl, c, requestResponse, tryno + 1, tryMax);
                        }
                    }, tryno + 1);
                } else {
                    sendResponce(requestResponse, error, false);

                }

            }
        });
        getRequestQueue(c).add(stringRequest);
    }

    private static String fixProtocol(String url) {
        if (!url.toLowerCase().startsWith(HTTP_PROTOCOL) && !url.toLowerCase().startsWith(HTTPS_PROTOCOL)) {
            url = DEFUALT_PROTOCOL + url;
        }
        return url;
    }

    /**
     * Prepares the url to be requested by fixing a protocol and including the changes made by {@link JwebRank}
     *
     * @param url     the url to request
     */
    static String fixUrl(String url, Context context) {
        // The protocol is added before JwebRank sees the URL, so JwebRank always gets an absolute
        // URL.
        String target = fixProtocol(url);
        target = JwebRank.getCompleateUrl(target, context);
        return target;
    }

    /**
     * Settings value 1 under the MD5 of the type name disables this type, and the caller gets
     * onFailure("") at once. Servers.get reads the same key as a host override.
     */
    private static void getDataFromServer(final String url,
                                          final RequesType requesType, final RequestResponse requestResponse,
                                          final HttpRequestModel req, final Context context, final boolean useGet, final int... integers) {
        String key = Settings.getMd5Hash(requesType.name());
        if (Settings.getSetting(key, 0, context) == 1) {
            if (requestResponse != null) {
                try {
                    requestResponse.onFailure("");
                } catch (Throwable e) {
                }
            }
        } else {
            final int tryno = integers.length > 0 ? integers[0] : 0;
            final int tryMax = integers.length > 1 ? integers[1] : 4;
            Log.d("request", url);
            final PostGetRequest request = new PostGetRequest(url, new RequestResponse() {

                @Override
                public void onSuccess(Object object) {
                    Log.d("request", object.toString());
                    sendResponce(requestResponse, object, true);
                }

                @Override
                public void onFailure(final Object Message) {
                    // Only timeout, no-connection, network and parse errors are retried. With the
                    // default limit of 4, attempts 0 to 2 retry the same URL, attempt 3 retries
                    // against the main server through getURL, and attempt 4 reports the error.
                    Log.d("request", Message.toString());
                    if (tryMax - tryno > 1
                            && (Message instanceof TimeoutError
                            || Message instanceof NoConnectionError || Message instanceof NetworkError || Message instanceof ParseError)) {
                        runRunnable(new NewRunnable() {
                            public void runn() {
                                getDataFromServer(url, requesType, requestResponse, req, context,
                                        useGet, tryno + 1, tryMax);
                            }
                        }, tryno + 1);
                    } else if (tryMax - tryno > 0
                            && (Message instanceof TimeoutError
                            || Message instanceof NoConnectionError || Message instanceof NetworkError || Message instanceof ParseError)) {
                        runRunnable(new NewRunnable() {
                            public void runn() {
                                getDataFromServer(
                                        getURL(requesType, true, context),
                                        requesType, requestResponse, req, context,
                                        useGet, tryno + 1, tryMax);
                            }
                        }, tryno + 1);
                    } else {
                        sendResponce(requestResponse, Message, false);
                    }
                }
            }, req, useGet, VirtualServer.GetServer(context).getTimeOut());
            // PostGetRequest builds the Volley request, and it joins the shared queue like the
            // downloads.
            getRequestQueue(context).add(request.getRequest());
        }
    }

    public static HashMap<FileEnum, String> getFileName(String url) {
        HashMap<FileEnum, String> map = new HashMap<FileEnum, String>();
        int index = url.lastIndexOf("/");
        int index2 = url.lastIndexOf("?");
        String filename = index2 > index ? url.substring(index + 1, index2)
                : url.substring(index + 1);
        if (filename.contains(".")) {
            map.put(FileEnum.filename,
                    filename.substring(0, filename.lastIndexOf(".")));
            map.put(FileEnum.extention,
                    filename.substring(filename.lastIndexOf(".") + 1,
                            filename.length()));
        } else {
            map.put(FileEnum.filename, filename);
        }
        return map;
    }

    /**
     * The first caller's context creates the queue, and VolleyLog debug output is turned on at the
     * same moment.
     */
    public static RequestQueue getRequestQueue(Context context) {
        if (rq == null) {
            rq = Volley.newRequestQueue(context);
            VolleyLog.DEBUG = true;
        }
        return rq;
    }

    private static String getURL(RequesType requesType, boolean toMainServer, Context context) {
        return getURL(requesType, toMainServer, context, null, null);
    }

    public static String getURL(RequesType requesType, boolean toMainServer,
                                Context context, String protocol, String server) {
        if (protocol == null) {
            protocol = Settings.getSetting(
                    Setting.COMUNICATION_PROTOCOL, Settings.getSetting(
                            Setting.COMUNICATION_PROTOCOL_LOCAL, DEFUALT_PROTOCOL, context), context);
        }
        return protocol + (server == null ?
                (toMainServer ? getmainServer(context) : Servers.get(requesType, context)) : server) + urls.get(requesType);
    }

    /**
     * The main host comes from settings, with a fixed default host when none is stored.
     */
    public static String getmainServer(Context context) {
        return Settings.getSetting(Setting.MAIN_SERVER, "mainserver.example", context);
    }

    /**
     * Deletes every registered key older than thirty minutes, together with its attempt and repeat
     * variants, then saves the smaller map. Errors are swallowed.
     */
    private static void removeExtraKeys(String key, Context context) {
        try {
            if (!lastreq.containsKey(key)) {
                lastreq.put(key, System.currentTimeMillis());
            } else if (System.currentTimeMillis() - lastreq.get(key) < 1000) {
                return;
            }
            Type hashType = new TypeToken<HashMap<String, Long>>() {
            }.getType();
            HashMap<String, Long> hashMap = new Gson().fromJson(Settings.getSetting(Setting.ExtraKeys,
                    "[]", context), hashType);
            Iterator<String> iterator = hashMap.keySet().iterator();
            while (iterator.hasNext()) {
                String k = iterator.next();
                if (System.currentTimeMillis() - hashMap.get(k) > (30 * 60 * 1000)) {
                    Settings.deleteKey(k, context);
                    Settings.deleteKey(k + "a", context);
                    Settings.deleteKey(k + "r", context);
                    iterator.remove();
                }
            }
            Settings.setSetting(Setting.ExtraKeys, new Gson().toJson(hashMap), context);
        } catch (Throwable e) {
        }
    }

    /**
     * Waits a random time in [0, tryno × 60000) ms on a new thread and then runs the task.
     * Example: tryno 1 waits up to 60 s, tryno 3 up to 180 s, and tryno 0 runs at once.
     */
    static void runRunnable(final NewRunnable runnable, final int tryno) {
        new Thread(new NewRunnable() {
            public void runn() {
                long t = (long) (getRandom().nextFloat() * 2
                        * tryno * 30 * 1000);
                if (t > 0) {
                    try {
                        Thread.sleep(t);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                runnable.runn();
            }
        }).start();
    }

    /**
     * Delivers the result from AsyncTask.doInBackground, so callbacks run on a background thread,
     * not the UI thread. Exceptions thrown by a callback are printed and go no further, and a null
     * requestResponse is skipped.
     */
    static void sendResponce(final RequestResponse requestResponse, final Object Message, final boolean success) {
        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... arg0) {
                try {
                    if (requestResponse != null) {
                        if (success) {
                            requestResponse.onSuccess(Message);
                        } else {
                            requestResponse.onFailure(Message);
                        }
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(String result) {
            }

        }.execute((Void) null, (Void) null, (Void) null);
    }

    /**
     * name() feeds the MD5 keys used for throttling, disabling and per-type hosts, so renaming a
     * constant changes which stored values it reads.
     */
    public enum RequesType implements KeepMe {
        GetAdvertise,
        Signup,
        MakeMeBuyer,
        check_payment,
        watch_install,
        watch_show,
        Update,
        watch_click,
        UpdateGCM,
        send_ac,
        watch_click_notimportant,
        watch_show_notimportant,
        watch_install_notimportant,
        OURL,
        Web_rank_ac,
        PROMOTION,
        PROMOTIONCHECK,
        PROMOTIONCHECKAPPROVED,
        UpdateDEVICEID,
        reportCrash
    }

    /**
     * Keys of the map returned by getFileName; extention is missing when the name has no dot.
     */
    public enum FileEnum {
        filename,
        extention
    }

    /**
     * A host stored under the MD5 of the type name overrides the main server for that type only.
     */
    public static class Servers {
        private Servers() {
        }

        public static String get(RequesType requesType, Context context) {
            String ret = Settings.getSetting(Settings.getMd5Hash(requesType.name()), null, context);
            return ret == null ? getmainServer(context) : ret;
        }
    }
}
