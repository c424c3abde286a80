package com.tormerio.h.a;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.tormerio.app.push.impl.PushManagerImpl;
import com.tormerio.commons.notification.EventCenter;
import com.tormerio.sync.EventData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The push library's receiver service, started by GCMBroadcastReceiver with each GCM intent. A registration result
 * keeps its registration id in PushManagerImpl and sends "hs.app.push.DEVICETOKEN_RECEIVED" with "TOKEN_STRING"; a
 * message sends "hs.app.push.MSG_RECEIVED" with its extras as JSON text under "content".
 */
public class BasePushReceiver extends IntentService
{

    public BasePushReceiver(String name)
    {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if ("com.google.android.c2dm.intent.REGISTRATION".equals(intent.getAction()))
        {
            String token = intent.getStringExtra("registration_id");
            // an error result carries "error" instead of an id
            if (token != null)
            {
                PushManagerImpl.setRegistrationId(token);
                EventData info = new EventData();
                info.put("TOKEN_STRING", token);
                PushManagerImpl.getInstance().notificationCenter.sendEvent("hs.app.push.DEVICETOKEN_RECEIVED", info);
            }
        }
        else if ("com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction()))
        {
            Bundle extras = intent.getExtras();
            JSONObject content = new JSONObject();
            try
            {
                for (String key : extras.keySet())
                {
                    content.put(key, extras.get(key));
                }
            }
            catch (JSONException e)
            {
                return;
            }
            EventData info = new EventData();
            info.put("content", content.toString());
            EventCenter.sendEvent("hs.app.push.MSG_RECEIVED", info);
        }
    }
}
