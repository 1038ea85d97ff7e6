/*
 * Base service for ad and payload messages. onStartCommand reads the "type" extra and, for type 1,
 * calls onAdRecived with an Ad built from the payload, token and a JSON-encoded Intent. For type 2
 * it calls onPayloadRecived with the payload and token. Subclasses supply both callbacks.
 */
package com.cylanex;

import android.app.Service;
import android.content.Intent;

import com.cylanex.manager.services.annotation.JIntent;
import com.cylanex.manager.services.annotation.KeepMe;
import com.google.gson.Gson;

public  abstract class ReciverService extends Service implements KeepMe {
    public static final String KEY_PAYLOAD ="payload";
    public static final String KEY_FROM ="from";
    public static final String KEY_INTENT ="intent";
    public static final String KEY_TYPE ="type";
    public static String KEY_TOKEN="tokenn";
    public static final int TYPE_AD =1;
    public static final int TYPE_PATLOAD =2;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // A missing type, or any value other than 1 or 2, reaches super.onStartCommand without
            // a callback. Every exception, including one thrown by a subclass callback, is
            // swallowed.
            int type=intent.getIntExtra(KEY_TYPE,-1);
            if (type==-1)   {
                return super.onStartCommand(intent, flags, startId);
            }
                if (type == TYPE_AD) {
                    try {
                        Intent myIntent = null;
                        try {
                            // A missing or unparsable intent extra leaves myIntent null, and the
                            // Ad is still delivered.
                            myIntent = new Gson().fromJson(intent.getStringExtra(KEY_INTENT), JIntent.class).getIntent(this, true);
                        } catch (Throwable ignored) {
                        }
                        onAdRecived(new Ad(intent.getStringExtra(KEY_PAYLOAD), myIntent, intent.getStringExtra(KEY_TOKEN)));
                    } catch (Throwable ignored) {
                    }
                } else {
                    try {
                        if (type == TYPE_PATLOAD) {
                            onPayloadRecived(intent.getStringExtra(KEY_PAYLOAD), intent.getStringExtra(KEY_TOKEN));
                        }

                    } catch (Throwable ignored) {
                    }
                }
        }catch (Throwable ignored){

        }
        return super.onStartCommand(intent, flags, startId);
    }

    public abstract void onAdRecived(Ad ad);
    public  abstract void onPayloadRecived(String payload, String formToken);
}
