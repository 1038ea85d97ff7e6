/*
 * Keeps download tasks in memory by id and fetches each one on its own thread. addTask records the
 * url, target folder, extension and timeout. startDownload looks the task up and spawns a thread,
 * and download streams the body to disk, reporting start, progress, finish or loss to the listener
 * set by init. init must run before addTask, because addTask reads the save folder and download
 * calls the listener.
 */
package com.cylanex.manager.connect.download.core;

import android.content.Context;

import com.cylanex.manager.connect.download.database.elements.Task;
import com.cylanex.manager.connect.download.report.listener.DownloadManagerListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

/**
 * Downloads a task's url into its file on a background thread and reports to the listener.
 */
public class DownloadManagerPro {
    /** No answer could be read (no connection, broken transfer). */
    public static final int ERROR_CONNECTION = -55;
    /**
     * The counter is shared across instances and incremented under the class lock, so ids stay
     * unique within the process.
     */
    private static int lastId = 0;
    private final HashMap<Integer, Task> tasks = new HashMap<>();
    private String dir;
    private DownloadManagerListener listener;

    public DownloadManagerPro(Context context) {
    }

    public void init(String saveDir, int chunks, DownloadManagerListener listener) {
        this.dir = saveDir;
        this.listener = listener;
    }

    /**
     * The extension is taken from the url's file name; returns the task id.
     */
    public int addTask(String saveName, String url, boolean overwrite, boolean priority, int timeout) {
        Task task = new Task();
        synchronized (DownloadManagerPro.class) {
            task.id = ++lastId;
        }
        task.url = url;
        task.name = saveName;
        // A trailing separator is stripped; for example, /sdcard/dl/ becomes /sdcard/dl.
        task.save_address = dir.endsWith(File.separator) ? dir.substring(0, dir.length() - 1) : dir;
        String file = url.replaceAll("[?#].*$", "");
        file = file.substring(file.lastIndexOf('/') + 1);
        if (file.contains(".")) task.extension = file.substring(file.lastIndexOf('.') + 1);
        task.timeout = timeout;
        tasks.put(task.id, task);
        return task.id;
    }

    public void startDownload(int id) throws IOException {
        final Task task = tasks.get(id);
        if (task == null) throw new IOException("no task " + id);
        new Thread(new Runnable() {
            @Override
            public void run() {
                download(task);
            }
        }).start();
    }

    private void download(Task task) {
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(task.url).openConnection();
            con.setConnectTimeout(task.timeout);
            con.setReadTimeout(task.timeout);
            int code = con.getResponseCode();
            // Any status outside 2xx, for example 404, goes to connectionLost as the status code
            // itself.
            if (code / 100 != 2) {
                listener.connectionLost(task.id, code);
                return;
            }
            listener.OnDownloadStarted(task.id);
            // getContentLength returns -1 when the length is unknown. Progress then reports 0
            // percent, and the length check after the loop is skipped.
            task.size = con.getContentLength();
            new File(task.save_address).mkdirs();
            // A null extension still leaves the dot, so the name x is saved as x. with an empty
            // extension.
            File out = new File(task.save_address, task.name + "." + (task.extension == null ? "" : task.extension));
            long done = 0;
            try (InputStream in = con.getInputStream(); OutputStream os = new FileOutputStream(out)) {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) {
                    os.write(buf, 0, n);
                    done += n;
                    // The percent is the share of bytes done; for example, 4096 of 8192 bytes
                    // gives 50.0.
                    listener.onDownloadProcess(task.id, task.size > 0 ? done * 100.0 / task.size : 0, done);
                }
            }
            // A stream that ends with fewer bytes than announced counts as a lost connection, and
            // OnDownloadFinished is not called.
            if (task.size > 0 && done != task.size) {
                listener.connectionLost(task.id, ERROR_CONNECTION);
                return;
            }
            listener.OnDownloadFinished(task.id);
            listener.OnDownloadCompleted(task);
        } catch (IOException e) {
            // Any I/O failure, whether on connect, read or file write, is reported with
            // ERROR_CONNECTION.
            listener.connectionLost(task.id, ERROR_CONNECTION);
        } finally {
            if (con != null) con.disconnect();
        }
    }
}
