/*
 * Broadcast receiver that passes every intent it receives, whatever its action, to the app's
 * connection-changed handler along with the receiving context.
 */
package com.cylanex.communication;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cylanex.CylanexSys;

public class NetWorkConnectionChangeReciver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        CylanexSys.ConnectionChanged(context);
    }
}
