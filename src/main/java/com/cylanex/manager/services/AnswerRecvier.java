/*
 * Broadcast receiver that dispatches on the EXTRA_TEXT type. For a notification tap, it decodes
 * the ad from the ADV extra and, for a button tap, the button from BUTTON_INFO. It then hides that
 * notification and passes the click to VirtualServer. A crash alarm only starts VirtualServer.
 * SetAlarmForCrash schedules that alarm, and Adfeedback reports a pushed ad's click or display.
 */
package com.cylanex.manager.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.cylanex.manager.NotifiManager;
import com.cylanex.manager.services.annotation.JAdvertise;
import com.cylanex.manager.services.annotation.JButton;
import com.cylanex.manager.services.annotation.JsonBaby;
import com.google.gson.Gson;

/**
 * Receives the taps on the SDK's notifications (NotifiManager) and the alarm that sends a crash
 * after the process died (SetAlarmForCrash).
 */
public class AnswerRecvier extends BroadcastReceiver {
    public static final String TYPE_THIS_WAS_CLICKED = "TYPE_THIS_WAS_CLICKED";
    public static final String TYPE_SEND_CRASH = "TYPE_SEND_CRASH";

    @Override
    public void onReceive(Context context, Intent intent) {
        String type = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (TYPE_THIS_WAS_CLICKED.equals(type)) {
            JAdvertise adv = new Gson().fromJson(intent.getStringExtra("ADV"), JAdvertise.class);
            JButton button = null;
            if (intent.getBooleanExtra("FROM_BUTTONS", false)) {
                button = new Gson().fromJson(intent.getStringExtra("BUTTON_INFO"), JButton.class);
            }
            // The ad id, cast to int, names the notification to remove.
            NotifiManager.hideNotification((int) adv.getId(), context);
            // Passing true makes VirtualServer open the tapped button's intent, or the ad's own
            // intent, after recording the click.
            VirtualServer.GetServer(context).AdvClicked(adv, true, button);
        } else if (TYPE_SEND_CRASH.equals(type)) {
            VirtualServer.GetServer(context).start();
        }
    }

    /**
     * Starts the engine ten seconds from now, so a stored crash is sent by a new process.
     */
    public static void SetAlarmForCrash(Context context, int requestCode) {
        Intent intent = new Intent(context, AnswerRecvier.class);
        intent.putExtra(Intent.EXTRA_TEXT, TYPE_SEND_CRASH);
        // FLAG_UPDATE_CURRENT replaces the extras of a pending intent with the same request code.
        // FLAG_IMMUTABLE is added on API 23 and up.
        PendingIntent pending = PendingIntent.getBroadcast(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC does not wake a sleeping device, so the alarm fires at the first wake after the ten
        // seconds have passed.
        alarm.set(AlarmManager.RTC, System.currentTimeMillis() + 10000, pending);
    }

    /**
     * Feedback on a pushed ad (its JSON): 1 clicked, 2 shown.
     */
    public static void Adfeedback(int type, String push, Context context) {
        JAdvertise adv = JsonBaby.fill(new JAdvertise(), push);
        // Any other type value is ignored.
        if (type == 1) VirtualServer.GetServer(context).AdvClicked(adv, false, null);
        else if (type == 2) VirtualServer.GetServer(context).AdvShowed(adv);
    }
}
