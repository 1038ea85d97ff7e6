package com.cylanex.tools;

/**
 * The SDK's log: quiet until showLogs(level) is called with one of CylanexSys.LOG_LEVEL_*; then
 * messages of that level and above go to android.util.Log. The levels are android.util.Log's,
 * which CylanexSys.LOG_LEVEL_* equal; naming them here keeps this class free of CylanexSys.
 */
public class Log {
    private static boolean enabled = false;
    private static int level = android.util.Log.ERROR;

    public static void showLogs(int logLevel) {
        level = logLevel;
        enabled = true;
    }

    public static void enableShowLogs(boolean enable) {
        enabled = enable;
    }

    public static void d(String tag, String msg) {
        if (shows(android.util.Log.DEBUG)) android.util.Log.d(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        if (shows(android.util.Log.WARN)) android.util.Log.w(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        if (shows(android.util.Log.ERROR)) android.util.Log.e(tag, String.valueOf(msg));
    }

    private static boolean shows(int msgLevel) {
        return enabled && msgLevel >= level;
    }
}
