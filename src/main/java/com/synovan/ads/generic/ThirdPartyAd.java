/*
 * Base class for network adapters: a subclass builds and shows its view through createView and
 * displayAd, and reports lifecycle events through the notify methods. Each notify method posts its
 * own message code, carrying the given adapter, to the handler. After detach nulls the handler,
 * notifications are silently dropped.
 */
package com.synovan.ads.generic;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;

public abstract class ThirdPartyAd {
    public boolean adLoaded;
    protected Context context;
    protected Handler handler;

    protected ThirdPartyAd(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    /**
     * obtainMessage puts obj in msg.obj, which GenericSdkAd's handler casts back to ThirdPartyAd.
     */
    private void sendAdMessage(int what, ThirdPartyAd obj) {
        if (handler != null) {
            Message msg = handler.obtainMessage(what, obj);
            handler.sendMessage(msg);
        }
    }

    protected abstract View createView(int width, int height, String thirdPartyId);

    public void notifyAdReceived(ThirdPartyAd obj) {
        sendAdMessage(123451, obj);
    }

    protected boolean isAdLoaded() {
        return this.adLoaded;
    }

    protected abstract void displayAd();

    public void notifyAdFailed(ThirdPartyAd obj) {
        sendAdMessage(123452, obj);
    }

    protected void detach() {
        this.handler = null;
    }

    public void notifyAdOpened(ThirdPartyAd obj) {
        sendAdMessage(123453, obj);
    }

    public void notifyDismissScreen(ThirdPartyAd obj) {
        sendAdMessage(123454, obj);
    }

    public void notifyLeaveApp(ThirdPartyAd obj) {
        sendAdMessage(123455, obj);
    }

    public void notifyAdPresented(ThirdPartyAd obj) {
        sendAdMessage(123456, obj);
    }
}
