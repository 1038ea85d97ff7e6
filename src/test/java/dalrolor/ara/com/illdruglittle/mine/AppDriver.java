package dalrolor.ara.com.illdruglittle.mine;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.orm.SqlOrm;

import com.cylanex.manager.db.DbInspector;
import com.cylanex.manager.services.DownloadMannager;
import com.cylanex.manager.services.VirtualServer;
import com.cylanex.sharedPreferences.OurSharedPreferences;
import com.cylanex.sharedPreferences.Settings;

import stubserver.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * Drives MainActivity as Android would under Robolectric: starts it from an intent, lets the main
 * looper and the background threads settle, reads and taps what the front window or an open dialog
 * shows, and follows the app's restart (restartWithLanguage ends the process with System.exit:
 * the exit is caught and the activity it started is launched, as a new process would).
 */
public final class AppDriver {
    public ActivityController<MainActivity> controller;

    /** The launcher intent, or the VIEW intent of a link. */
    public static Intent intent(String link) {
        if (link != null && !link.isEmpty())
            return new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(link)).setPackage(RuntimeEnvironment.getApplication().getPackageName());
        return RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
    }

    /** As on a phone on Wi-Fi: Robolectric's default networks have no type name, which isNetworkAvailable reads. */
    public static void wifi(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).clearAllNetworks();
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, "MOBILE", false));
        NetworkInfo wifi = network(ConnectivityManager.TYPE_WIFI, "WIFI", connected);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).addNetwork(ShadowNetwork.newInstance(1), wifi);
        shadowOf(cm).setActiveNetworkInfo(connected ? wifi : null);
    }

    private static NetworkInfo network(int type, String name, boolean connected) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        ReflectionHelpers.setField(info, "mTypeName", name);
        return info;
    }

    /** A new process on a device whose user chose the language and accepted the warning before. */
    public static void returningUser() {
        freshProcess();
        Context ctx = RuntimeEnvironment.getApplication();
        Settings.setSetting(Settings.getMd5Hash("SELECT_LANG"), 1, ctx);
        Settings.setSetting(Settings.getMd5Hash("WarningAcepted"), 1, ctx);
    }

    /**
     * A new test is a new device and process: the app's and the SDK's singletons must not keep a
     * former test's application; the stand-in servers (stubs/stubserver) are started.
     */
    public static void freshProcess() {
        ReflectionHelpers.setStaticField(VirtualServer.class, "server", null);
        OurSharedPreferences.myself = null;
        SqlOrm.database = null;
        DbInspector.db = null;
        DownloadMannager.rq = null;
        StubServer.start();
    }

    public MainActivity start(Intent intent) {
        launch(intent);
        settle();
        return activity();
    }

    /** Starts the activity and runs only what is due now. */
    public MainActivity launch(Intent intent) {
        if (controller == null) {
            freshProcess();
            wifi(true);
            // animations off, as a phone can set them: Robolectric's idle() otherwise runs the heart's endless
            // Lottie loop for seconds of clock on every call, so the splash, messages and dialogs time out at once
            android.provider.Settings.Global.putFloat(RuntimeEnvironment.getApplication().getContentResolver(),
                    android.provider.Settings.Global.ANIMATOR_DURATION_SCALE, 0f);
        }
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return activity();
    }

    public MainActivity activity() {
        return controller.get();
    }

    /** Runs the main looper in 100 ms steps until the screen has not changed for a while (the splash waits 1.2 s). */
    private final Canvas frame = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));

    public void settle() {
        String last = null;
        int same = 0;
        for (int i = 0; i < 300 && same < 12; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // a frame, as the screen would draw it: drawer and scroll animations advance in computeScroll
            activity().getWindow().getDecorView().draw(frame);
            try { Thread.sleep(i < 20 ? 5 : 40); } catch (InterruptedException e) { throw new RuntimeException(e); }
            String now = String.join("|", texts());
            same = now.equals(last) ? same + 1 : 0;
            last = now;
        }
    }

    /** Showing dialogs, newest last. */
    public static List<Dialog> dialogs() {
        List<Dialog> out = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing()) out.add(d);
        return out;
    }

    public static Dialog dialog() {
        List<Dialog> d = dialogs();
        return d.isEmpty() ? null : d.get(d.size() - 1);
    }

    /** The texts of the front view tree: the newest open dialog, else the activity's window. */
    public List<String> texts() {
        Dialog d = dialog();
        return texts(d != null ? d.getWindow().getDecorView() : activity().getWindow().getDecorView());
    }

    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    /** Clicks the visible view (or its clickable parent) in the front view tree that shows this text. */
    public void tap(String text) {
        Dialog d = dialog();
        View root = d != null ? d.getWindow().getDecorView() : activity().getWindow().getDecorView();
        View v = find(root, text);
        if (v == null) throw new AssertionError("no '" + text + "' in " + texts());
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        click(v);
    }

    /** Clicks a view; if the click restarts the app, starts it again as Android would. */
    public void click(View v) {
        act(v::performClick);
    }

    public void pressBack() {
        act(() -> activity().onBackPressed());
    }

    private static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        return null;
    }

    private static final class Exit extends SecurityException {}

    public void act(Runnable action) {
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission perm) {}
            @Override public void checkPermission(Permission perm, Object context) {}
            @Override public void checkExit(int status) { throw new Exit(); }
        });
        boolean exited = false;
        try {
            action.run();
            settle();
        } catch (RuntimeException e) {
            Throwable t = e;
            while (t != null && !(t instanceof Exit)) t = t.getCause();
            if (t == null) throw e;
            exited = true;
        } finally {
            System.setSecurityManager(previous);
        }
        if (exited) {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            for (Dialog d : dialogs()) d.dismiss();
            controller.pause().stop().destroy();
            start(next);
        }
    }

    /** Draws the activity's window and, over it, any open dialog into a PNG. */
    public void saveScreen(File file) throws Exception {
        View decor = activity().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        decor.draw(canvas);
        for (Dialog d : dialogs()) {
            View dv = d.getWindow().getDecorView();
            canvas.drawColor(0x99000000);
            canvas.save();
            canvas.translate((bitmap.getWidth() - dv.getWidth()) / 2f, (bitmap.getHeight() - dv.getHeight()) / 2f);
            dv.draw(canvas);
            canvas.restore();
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
