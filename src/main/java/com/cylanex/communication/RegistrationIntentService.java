package com.cylanex.communication;

import android.content.Context;
import android.os.Bundle;

import com.cylanex.manager.services.VirtualServer;
import com.cylanex.manager.worker.NGWorker;
import com.cylanex.sharedPreferences.Settings;
import com.google.firebase.iid.FirebaseInstanceId;

/**
 * Push registration: the device's push token goes to the ad server with the next update.
 */
public class RegistrationIntentService {
    public static final String KEY_TOKEN = "token";

    /**
     * Keeps the new token and starts the engine, whose update sends it.
     */
    public static void sendRegistrationToServer(String token, Context context) {
        Settings.setSetting(Settings.Setting.GCM_NEW_TOKEN, token, context);
        VirtualServer.GetServer(context).start();
    }

    /**
     * Fetches the token (or takes it from the bundle) and sends it; outside the worker
     * (inWorker false) the job is handed to NGWorker instead. A failure is kept in GCM_ERROR.
     */
    public static void staticjobs(Context context, Bundle b, boolean inWorker) {
        if (!inWorker) {
            NGWorker.MakeWorkingJob(NGWorker.JOB_TYPE_RegistrationIntentService, b);
            return;
        }
        try {
            String token = b.getString(KEY_TOKEN);
            if (token == null) token = FirebaseInstanceId.getInstance().getToken();
            if (token != null) sendRegistrationToServer(token, context);
        } catch (Throwable th) {
            Settings.setSetting(Settings.Setting.GCM_ERROR, "" + th, context);
        }
    }
}
