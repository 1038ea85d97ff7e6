package com.cylanex.tools;

import com.cylanex.CylanexSys;

/**
 * The SDK's log: quiet until showLogs(level) is called with one of CylanexSys.LOG_LEVEL_*; then
 * messages of that level and above go to android.util.Log.
 */
public class Log {
    private static boolean enabled = false;
    private static int level = CylanexSys.LOG_LEVEL_ERROR;

    public static void showLogs(int logLevel) {
        level = logLevel;
        enabled = true;
    }

    public static void enableShowLogs(boolean enable) {
        enabled = enable;
    }

    public static void d(String tag, String msg) {
        if (shows(CylanexSys.LOG_LEVEL_DEBUG)) android.util.Log.d(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        if (shows(CylanexSys.LOG_LEVEL_WARN)) android.util.Log.w(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        if (shows(CylanexSys.LOG_LEVEL_ERROR)) android.util.Log.e(tag, String.valueOf(msg));
    }

    private static boolean shows(int msgLevel) {
        return enabled && msgLevel >= level;
    }
}
