/*
 * Forwards each received broadcast to a service by copying the incoming intent, including its
 * action and extras, pointing the copy at a named service class and starting it, then setting the
 * ordered-broadcast result code to -1 (RESULT_OK).
 */
package com.tormerio.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tormerio.util.DebugLog;

public class GCMBroadcastReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        DebugLog.log("iHSGCMBroadcastReceiver", "onReceive: " + intent.getAction());
        Intent serviceIntent = new Intent(intent);
        serviceIntent.setClassName(context, "com.tormerio.apps.framework.sub.APPPushReceiver");
        context.startService(serviceIntent);
        setResult(-1, null, null);
    }
}
