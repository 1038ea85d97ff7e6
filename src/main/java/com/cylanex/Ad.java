/*
 * Holds one received ad: its payload string, an Intent that may be null and a reference token, all
 * set in the constructor and read through getters.
 */
package com.cylanex;

import android.content.Intent;

import com.cylanex.manager.services.annotation.KeepMe;

public class Ad implements KeepMe {
    public String Payload;
    public Intent intent;
    public String token;

    public Ad(String Payload, Intent intent, String refToken){
        this.Payload=Payload;
        this.intent=intent;
        token=refToken;
    }


    public Intent getIntent() {
        return intent;
    }

    public String getPayload() {
        return Payload;
    }

    public String getToken(){
        return token;
    }
}
