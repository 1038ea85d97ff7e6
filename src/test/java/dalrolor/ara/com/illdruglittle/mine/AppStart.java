package dalrolor.ara.com.illdruglittle.mine;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StubServer;

/**
 * The app's start command (not a test): starts MainActivity the way Android does, here under
 * Robolectric, prints what the front window and any open dialog show, and saves the screen.
 *
 *   mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false [-Dlink=medazmoon://?message=Hi] [-Dtap="English,Yes"]
 *
 * -Dlink starts it through the VIEW intent of that link instead of the launcher intent; -Dtap
 * taps, one after another, the views that show those texts (a dialog's buttons, menu buttons...),
 * letting the app settle after each. The screen goes to target/app-start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppStart {
    @Test
    public void start() throws Exception {
        AppDriver app = new AppDriver();  // starts the stand-in servers of stubs/stubserver (ad server, report server, Zarinpal)
        app.launch(AppDriver.intent(System.getProperty("link")));
        print(app, "started");
        app.settle();
        String taps = System.getProperty("tap", "");
        for (String text : taps.split(",")) {
            if (text.trim().isEmpty()) continue;
            print(app, "before tapping '" + text.trim() + "'");
            app.tap(text.trim());
        }
        print(app, "now");
        File png = new File("target/app-start.png");
        app.saveScreen(png);
        System.out.println("screen saved to " + png.getAbsolutePath());
        StubServer.stop();
    }

    private static void print(AppDriver app, String when) {
        System.out.println("=== " + when + ": " + app.activity().currentFragment.getClass().getSimpleName()
                + (AppDriver.dialog() != null ? " + dialog " + AppDriver.dialog().getClass().getSimpleName() : ""));
        System.out.println("window: " + AppDriver.texts(app.activity().getWindow().getDecorView()));
        if (AppDriver.dialog() != null)
            System.out.println("dialog: " + AppDriver.texts(AppDriver.dialog().getWindow().getDecorView()));
    }
}
