package com.cylanex.tools;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * The launcher badge: the count goes to launchers through the badge broadcast; the counts
 * themselves stay in the badges table (badgMannager).
 */
public class PhoneIDTools {
    public static void setBadge(int count, Context context) {
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ComponentName main = launcher == null ? null : launcher.getComponent();
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", count);
        intent.putExtra("badge_count_package_name", context.getPackageName());
        if (main != null) intent.putExtra("badge_count_class_name", main.getClassName());
        context.sendBroadcast(intent);
    }
}
