/*
 * Shows the splash layout, clears the saved back path, and posts a switch to the start screen that
 * runs 1200 ms later.
 */
package app.catalog;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.navigation.Navigator;
import dalrolor.ara.com.illdruglittle.R;

public class SplashFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        navigator.trimSavedPath(-1);
        ViewGroup view = (ViewGroup)inflater.inflate(R.layout.splash, container, false);
        Handler handler = new Handler(Looper.getMainLooper());
        boolean success = false;
        try {
            do {
                // Posting repeats until the handler accepts it. Any exception is swallowed and the
                // view is still returned.
                success = handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Below API 17, where Activity.isDestroyed is unavailable, the switch runs
                        // unconditionally. From 17 on it also needs an activity that is present
                        // and not destroyed.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || (getLifecycleActivity() != null && !getLifecycleActivity().isDestroyed())) {
                            navigator.navigateTo(Navigator.Screen.start, Navigator.NavDirection.forward, false);
                        }
                    }
                }, 1200);
            } while (!success);
        } catch (Throwable e) {

        }
        return view;
    }
}
