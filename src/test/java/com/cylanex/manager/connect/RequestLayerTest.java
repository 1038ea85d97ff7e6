/*
 * Exercises the SDK's plumbing against an HttpServer on a random local port, which records each
 * request's form fields and X-Token header into got. It answers 404 under /gone and otherwise 200
 * with a fixed 16-byte body. The tests cover several areas. One sends an annotated request model
 * and checks the form and headers the server received, and another expects a refused request to
 * reach onFailure. Others copy, register and delete ad files, and fill ads from old-style and
 * new-style JSON. Further tests store and read rows through DbInspector, and run two downloads,
 * one succeeding and one lost. serve runs before each test and stop after it.
 */
package com.cylanex.manager.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static com.cylanex.manager.views.ServedAds.await;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.os.Looper;


import com.cylanex.manager.connect.annotation.Header;
import com.cylanex.manager.connect.annotation.Param;
import com.cylanex.manager.connect.annotation.ParamName;
import com.cylanex.manager.connect.download.core.DownloadManagerPro;
import com.cylanex.manager.connect.download.database.elements.Task;
import com.cylanex.manager.connect.download.report.listener.DownloadManagerListener;
import com.cylanex.manager.FileManager;
import com.cylanex.manager.db.DbInspector;
import com.cylanex.manager.services.AdvStatics;
import com.cylanex.manager.db.annotation.Column;
import com.cylanex.manager.db.annotation.IsId;
import com.cylanex.manager.services.DownloadMannager;
import com.cylanex.manager.services.RequestResponse;
import com.cylanex.manager.services.annotation.JAdvertise;
import com.cylanex.manager.services.annotation.JDeleteRequests;
import com.cylanex.manager.services.annotation.JIntent;
import com.cylanex.manager.services.annotation.JsonBaby;
import com.cylanex.sharedPreferences.OurSharedPreferences;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.annotations.Expose;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The SDK's request, JSON, database and download plumbing, against a local HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class RequestLayerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final Map<String, String> got = new ConcurrentHashMap<>();
    private HttpServer server;
    private String base;

    @Before
    public void serve() throws Exception {
        // Clears the static request queue, database handle and preferences instance that an
        // earlier test may have set, then re-creates the preferences for this test's context.
        DownloadMannager.rq = null;
        DbInspector.db = null;
        OurSharedPreferences.myself = null;
        OurSharedPreferences.getInstance(context);
        // Port 0 lets the system choose a free port; base is built afterwards from the port
        // actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // One handler answers every path: it stores each URL-decoded form pair of the body and the
        // X-Token header in got, then replies with the same 16 bytes.
        server.createContext("/", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                // Reads one byte at a time until read returns -1 at the end of the body.
                for (int b; (b = in.read()) >= 0; ) body.write(b);
            }
            for (String pair : body.toString("UTF-8").split("&")) {
                // Pairs without '=' are skipped, and the limit of 2 keeps any later '=' in the
                // value, so "Z=a=b" stores Z as "a=b".
                if (pair.contains("=")) got.put(URLDecoder.decode(pair.split("=", 2)[0], "UTF-8"),
                        URLDecoder.decode(pair.split("=", 2)[1], "UTF-8"));
            }
            // Prefixing the empty string turns a missing header into the text "null", since
            // ConcurrentHashMap rejects null values.
            got.put("header:X-Token", "" + exchange.getRequestHeaders().getFirst("X-Token"));
            // Only paths starting with /gone answer 404, so tests can choose a failure by path.
            int status = exchange.getRequestURI().getPath().startsWith("/gone") ? 404 : 200;
            byte[] answer = "0123456789abcdef".getBytes("UTF-8");
            // The length is announced up front, so the client reads exactly the 16 bytes written
            // below.
            exchange.sendResponseHeaders(status, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        // A delay of 0 stops the server at once, freeing the port before the next test.
        server.stop(0);
    }

    static class Model extends HttpRequestModel {
        @Param
        public int count = 3;
        @Param
        @ParamName(name = "q")
        public String query = "aspirin";
        @Header(name = "X-Token")
        public String token = "t-1";
        @Expose
        public String promo = "ABCDEFGH";

        Model(Context c) {
            super(c);
        }

        @Override
        public String requestType() {
            return REQUSET_TYPE_PROMOTION;
        }
    }

    @Test
    public void modelFieldsAreTheFormAndHeadersPostGetRequestSends() throws Exception {
        // A one-slot array lets the anonymous callback, which may capture only effectively final
        // locals, hand its result back.
        final String[] answer = new String[1];
        PostGetRequest request = new PostGetRequest(base + "/fcmservic/", new RequestResponse() {
            @Override
            public void onFailure(Object result) {
                answer[0] = "failed " + result;
            }

            @Override
            public void onSuccess(Object result) {
                answer[0] = result.toString();
            }
        }, new Model(context), 5000);
        DownloadMannager.getRequestQueue(context).add(request.getRequest());
        // Runs the main looper, where the callback is delivered, for up to 200 rounds of 25 ms,
        // about 5 seconds, stopping once an answer is set.
        for (int i = 0; i < 200 && answer[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertEquals("0123456789abcdef", answer[0]);
        assertEquals("3", got.get("count"));
        assertEquals("aspirin", got.get("q"));
        // Besides the model's own fields, the form carries the request type under b, the package
        // name under a and a fixed name under c.
        assertEquals(HttpRequestModel.REQUSET_TYPE_PROMOTION, got.get("b"));
        assertEquals(context.getPackageName(), got.get("a"));
        assertEquals("illdruglittle", got.get("c"));
        assertEquals("t-1", got.get("header:X-Token"));
        // Z arrives as a JSON object; besides the @Expose field under xp it is expected to hold D
        // under g.
        JsonObject json = JsonParser.parseString(got.get("Z")).getAsJsonObject();
        assertEquals("ABCDEFGH", json.get("xp").getAsString());
        assertEquals("D", json.get("g").getAsString());
    }

    @Test
    public void aRequestTheServerRefusesIsAFailure() throws Exception {
        final String[] answer = new String[1];
        // The /gone/ path makes the server answer 404, so the callback must go through onFailure.
        DownloadMannager.GetDataFromServer(context, new Model(context), base + "/gone/", new RequestResponse() {
            @Override
            public void onFailure(Object result) {
                answer[0] = "failed";
            }

            @Override
            public void onSuccess(Object result) {
                answer[0] = "succeeded " + result;
            }
        }, DownloadMannager.RequesType.watch_show);
        assertEquals("failed", await(() -> answer[0]));
    }

    @Test
    public void adFilesAreCopiedRegisteredAndDeletedAsAsked() throws Exception {
        try {
            // Copying a file that does not exist must throw IOException; reaching fail means the
            // copy returned normally.
            AdvStatics.copyFile(new File(context.getCacheDir(), "none.png"), new File(context.getCacheDir(), "copy.png"));
            fail("a copy of a missing file is reported");
        } catch (IOException expected) {
        }
        File pic = new File(AdvStatics.getadvPath("pic.png", context));
        Files.write(pic.toPath(), new byte[]{1, 2, 3});
        JAdvertise ad = JsonBaby.fill(new JAdvertise(), "{\"a\":9,\"g\":{\"a\":\"t\",\"d\":\"" + base + "/pic.png\"}}");
        FileManager.saveToFile(ad, pic.getPath(), context, FileManager.FILE_TYPE_PICURL);
        // Saving the same ad and path a second time must still leave getFile returning that one
        // path.
        FileManager.saveToFile(ad, pic.getPath(), context, FileManager.FILE_TYPE_PICURL);
        assertEquals(pic.getPath(), FileManager.getFile(ad, context));
        assertTrue(pic.exists());
        // deleteFolder must remove the whole ad folder, so the picture's parent directory is gone
        // afterwards.
        AdvStatics.deleteFolder(context);
        assertFalse(pic.getParentFile().exists());
    }

    @Test
    public void advertiseFillsFromOldAndNewKeys() {
        // New-style JSON nests single-letter keys, while old-style JSON uses long keys and carries
        // the ad info as a JSON string; both must fill the same fields.
        JAdvertise byNew = JsonBaby.fill(new JAdvertise(),
                "{\"a\":7,\"f\":1,\"g\":{\"a\":\"Title\",\"c\":3},\"h\":{\"a\":\"android.intent.action.VIEW\"}}");
        JAdvertise byOld = JsonBaby.fill(new JAdvertise(),
                "{\"id\":8,\"adv_type\":3,\"adv_Info\":\"{\\\"title\\\":\\\"Old\\\",\\\"out_animation\\\":2}\"}");
        assertEquals(7, byNew.getId());
        assertEquals(JAdvertise.MAIN_TYPE_BANER, byNew.getMainType());
        assertEquals("Title", byNew.getTitle());
        assertEquals(3, byNew.adv_Info.advtype);
        assertEquals("android.intent.action.VIEW", byNew.intent_info.action);
        assertEquals(8, byOld.getId());
        assertEquals("Old", byOld.getTitle());
        assertEquals(2, byOld.adv_Info.out_animation);
        // have_sound does not appear in the old JSON, so the expected 1 is a default rather than a
        // value from the input.
        assertEquals(1, byOld.adv_Info.have_sound);
    }

    @Test
    public void deleteRequestIsStoredAndKeepsOlderCopiesOut() {
        JDeleteRequests delete = new JDeleteRequests();
        delete.id = 5;
        delete.sent_time = 2000;
        delete.expire_date = "2999-01-01 00:00:00";
        // Saving the delete request must succeed, and the select below must read back its
        // sent_time and text expiry unchanged.
        assertTrue(DbInspector.save(context, delete, false));
        JDeleteRequests read = DbInspector.select("select * from JDeleteRequests where id=?", new String[]{"5"},
                JDeleteRequests.class, context).get(0);
        assertEquals(2000, read.sent_time);
        assertEquals("2999-01-01 00:00:00", read.expire_date);

        // This ad shares id 5 with the stored delete request; canSave must refuse it while its
        // sent_time is older than the request's 2000 and accept it once it is 3000.
        JAdvertise ad = JsonBaby.fill(new JAdvertise(), "{\"a\":5,\"s\":1000,\"g\":{\"a\":\"t\"}}");
        ad.intent_info = new JIntent();
        assertFalse(ad.canSave(context));
        ad.sent_time = 3000;
        assertTrue(ad.canSave(context));
    }

    /**
     * A minimal table with an id column and one boolean column, used to check that a boolean
     * survives a save and a select.
     */
    public static class Flag {
        @Column
        @IsId
        public int id = 1;
        @Column
        public boolean shown;
    }

    @Test
    public void savedBooleanIsLoadedBackAndSaveClosesItsLookups() {
        ArrayList<Cursor> cursors = new ArrayList<>();
        // The cursor factory records every cursor the database hands out, so the last line can
        // check that each lookup made during save and select was closed.
        DbInspector.db = context.openOrCreateDatabase("flags", 0, (db, driver, table, query) -> {
            cursors.add(new SQLiteCursor(driver, table, query));
            return cursors.get(cursors.size() - 1);
        });
        Flag flag = new Flag();
        flag.shown = true;
        assertTrue(DbInspector.createTable(context, Flag.class));
        assertTrue(DbInspector.save(context, flag, false));
        // Saving the same id again is expected to return false rather than store a second row.
        assertFalse(DbInspector.save(context, flag, false));
        assertTrue(DbInspector.select("select * from Flag", null, Flag.class, context).get(0).shown);
        for (Cursor cursor : cursors) assertTrue(cursor.isClosed());
    }

    @Test
    public void downloadWritesTheServedBytesOrReportsTheStatus() throws Exception {
        final Task[] done = new Task[1];
        final int[] lost = {0};
        // The latch waits for two events: the completed download and the lost connection.
        final CountDownLatch finished = new CountDownLatch(2);
        DownloadManagerPro downloads = new DownloadManagerPro(context);
        String dir = context.getCacheDir().getPath();
        // Only completion and connection loss count down the latch; the other listener methods are
        // events this test ignores.
        downloads.init(dir, 4, new DownloadManagerListener() {
            public void OnDownloadStarted(long taskId) {
            }

            public void OnDownloadPaused(long taskId) {
            }

            public void onDownloadProcess(long taskId, double percent, long downloadedLength) {
            }

            public void OnDownloadFinished(long taskId) {
            }

            public void OnDownloadRebuildStart(long taskId) {
            }

            public void OnDownloadRebuildFinished(long taskId) {
            }

            public void OnDownloadCompleted(Task task) {
                done[0] = task;
                finished.countDown();
            }

            public void connectionLost(long taskId, int errorCode) {
                lost[0] = errorCode;
                finished.countDown();
            }
        });
        // The first URL answers 200 with the 16 bytes, and its query string must not end up in the
        // saved name; the second, under /gone, answers 404.
        downloads.startDownload(downloads.addTask("pic", base + "/files/pic.png?v=1", false, false, 5000));
        downloads.startDownload(downloads.addTask("old", base + "/gone/old.png", false, false, 5000));
        assertTrue(finished.await(10, TimeUnit.SECONDS));
        // The saved path is rebuilt from the task's directory, name and extension, and must come
        // out as pic.png directly in the cache directory.
        File file = new File(done[0].save_address, done[0].name + "." + done[0].extension);
        assertEquals(new File(dir, "pic.png"), file);
        assertEquals("0123456789abcdef", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        // connectionLost must receive the 404 status of the refused download as its error code.
        assertEquals(404, lost[0]);
    }
}
