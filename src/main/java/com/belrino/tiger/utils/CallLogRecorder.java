/*
 * Handles messages with what 100 that carry a call, and writes a call log entry once the call is
 * IDLE and its remote name is not "1001"; each insert runs on a new thread so the handler's thread
 * is not blocked.
 */
package com.belrino.tiger.utils;

import android.os.Handler;
import android.os.Message;

import com.tormerio.sync.Logger;
import com.belrino.tiger.api.HSCall;
import com.belrino.tiger.phone.CallLogMgr;

public class CallLogRecorder extends Handler{

    @Override
    public void handleMessage(Message msg) {
        Logger.log("handleMessage(), message what = " + msg.what);
        switch (msg.what){
            // Any other message code is only logged.
            case 100:
                HSCall call = (HSCall) msg.obj;
                if(null != call){
                    HSCall.CallState callState = call.getCallState();
                    if(HSCall.CallState.IDLE == callState && !"1001".equals(call.getRemoteName())){
                        recordCallLog(call);
                    }
                }
                break;
        }
    }

    private void recordCallLog(final HSCall call) {

        // A new thread is started for every insert, so two entries may be written concurrently.
        new Thread(new Runnable() {
            @Override
            public void run() {
                CallLogMgr.getInstance().insert(call);
            }
        }).start();

    }
}
