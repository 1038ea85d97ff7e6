/*
 * Receives Firebase Cloud Messaging events and forwards them to the app's server object. Incoming
 * messages go through static overloads that take a Bundle, a map or raw JSON, and all of them end
 * in the string overload. That overload records the time of the last message and saves the
 * "message" field together with its sender. Deleted-message events record the same time and ask
 * the server to update, and new tokens go to the registration service.
 */
package com.cylanex.communication;

import android.content.Context;
import android.os.Bundle;

import com.cylanex.manager.services.VirtualServer;
import com.cylanex.sharedPreferences.Settings;
import com.cylanex.tools.Log;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class MyGcmListenerService extends FirebaseMessagingService {

    private static final String TAG = "MyGcmListenerService";

    static public void onMessageReceived(String from, Bundle data,Context context) {
        onMessageReceived(from,data.getString("message").toString(),context);
    }
    static public void onMessageReceived(String from, Map data,Context context) {
        // Messages without a "message" key are only logged, not saved.
        if(data.containsKey("message"))
            onMessageReceived(from,data.get("message").toString(),context);
        else
            Log.e("NGSystem","gcm message recived but it was empty");
    }

    static public void onMessageReceived(String from,String json,Context context) {
        Settings.setSetting(Settings.Setting.LASt_GOOGLE_MESSAGE.name2(),System.currentTimeMillis(),context);
        try{
            // A null sender is replaced by the literal "from" before saving, and save failures are
            // only logged.
            VirtualServer.GetServer(context).saveResult(json,from==null?"from":from);
        }catch(Throwable r){
            Log.e("NGSystem","gcm message could not be saved: "+r);
        }

    }
    private void sendNotification(String message) {

    }
    @Override
    public void onMessageReceived(RemoteMessage message) {
        onMessageReceived(message.getFrom(),message.getData(),getApplicationContext());
    }

    @Override
    public void onDeletedMessages() {

        // A failure to store the timestamp is swallowed, so the server update below still runs.
        try{
            Settings.setSetting(Settings.Setting.LASt_GOOGLE_MESSAGE.name2(),System.currentTimeMillis(),getApplicationContext());

        }catch (Throwable ex){}
        VirtualServer.GetServer(getApplicationContext()).updateWhenHaveDeletedMessage();
    }
    @Override
    public void onNewToken(String s) {
        RegistrationIntentService.sendRegistrationToServer(s,getApplicationContext());
    }
}
