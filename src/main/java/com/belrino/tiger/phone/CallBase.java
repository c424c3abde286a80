/*
 * Holds the state, timing and listener list shared by call implementations and turns each call
 * state change into timestamps, recorder entries and a notification. setCallState is the entry
 * point: it ignores repeats, stamps the connecting, connected and end times, reports to
 * CallFlurryRecorder, then sends message 100 with the call to every registered Handler. Once the
 * call first goes ACTIVE, an internal Handler polls getMediaState() every 2 seconds, maps the
 * result to a NetworkState through CallMediaStatusAnalyzer and announces changes as message 101.
 * Polling stops at the first tick where the state is no longer ACTIVE, and IDLE also removes the
 * pending tick.
 */
package com.belrino.tiger.phone;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;

import com.tormerio.sync.Logger;
import com.belrino.tiger.api.HSCall;
import com.belrino.tiger.api.IPhoneMgr;
import com.belrino.tiger.utils.CallMediaStatusAnalyzer;
import com.belrino.tiger.utils.HandlerList;

public abstract class CallBase implements HSCall {
    /**
     * startTime is taken at construction, and phone must be non-null because its context is passed
     * to the recorder.
     */
    public CallBase(Phone phone, String from, String to) {
        this.phone = phone;
        this.from = from;
        this.to = to;
        this.startTime = System.currentTimeMillis();
        this.mediaStatusAnalyzer = new CallMediaStatusAnalyzer();
        this.flurryRecorder = new CallFlurryRecorder(phone.getContext());
    }

    @Override
    public HSCall.CallState getCallState() {
        return this.callState;
    }

    @Override
    public long getConnectingTime() {
        return this.connectingTime;
    }

    @Override
    public int getDisconnectCause() {
        return this.disconnectCause;
    }

    /**
     * Counts from the first ACTIVE moment: 0 before that, live time while endTime is unset, fixed
     * time after IDLE. E.g. connected at 10000 ms and ended at 25000 ms gives 15000; still running
     * with now at 12000 gives 2000.
     */
    @Override
    public long getDuration() {
        if (0L != this.connectedTime) {
            return (0L == this.endTime) ? (System.currentTimeMillis() - this.connectedTime) :
                    (this.endTime - this.connectedTime);
        } else {
            return 0;
        }
    }

    @Override
    public String getFrom() {
        return this.from;
    }

    /**
     * An outgoing call is placed by from, so local is from and remote is to; an incoming call
     * swaps them.
     */
    @Override
    public String getLocalName() {
        return this.isOutgoing ? this.from : this.to;
    }

    @Override
    public Phone getPhone() {
        return this.phone;
    }

    @Override
    public String getRemoteName() {
        return this.isOutgoing ? this.to : this.from;
    }

    @Override
    public IPhoneMgr.RouteType getRouteType() {
        return this.routeType;
    }

    @Override
    public long getStartTime() {
        return this.startTime;
    }

    @Override
    public String getTo() {
        return this.to;
    }

    @Override
    public boolean isMute() {
        return this.isMute;
    }

    @Override
    public boolean isOutgoing() {
        return this.isOutgoing;
    }

    @Override
    public void register(Handler h) {
        this.handlers.add(h);
    }

    public void setCallState(HSCall.CallState state) {
        // Repeating the current state does nothing, so times and recorder entries are not written
        // twice and listeners hear each change once.
        if (this.callState == state)
            return;

        Logger.debug("setCallState(), new state = " + state);
        this.callState = state;
        switch (this.callState) {
            case DIALING:
                this.flurryRecorder.addCallInitFlurry(this);
                break;
            case ACTIVE:
                //NOTE: The following code maybe happen in every call.
                //      Use 'if' condition to make it just run once.
                if (0L == this.connectedTime) {
                    this.connectedTime = System.currentTimeMillis();
                    if (!this.isOutgoing) {
                        this.flurryRecorder.addCalleeAcceptToTalkTime(this);
                    }

                    // Starts the 2 second media poll; the handler reschedules itself while the
                    // state stays ACTIVE.
                    handler.sendEmptyMessageDelayed(EVENT_FETCH_MEDIA_STATUS, CHECK_NETWORK_STATUS_MILLIS);
                }
                break;
            case CONNECTING:
                // Overwritten on every CONNECTING entry, unlike connectedTime, which keeps the
                // first ACTIVE time.
                this.connectingTime = System.currentTimeMillis();
                if (!this.isOutgoing) {
                    this.flurryRecorder.addCalleeAcceptTime(this);
                }
                break;
            case IDLE:
                this.endTime = System.currentTimeMillis();
                // Drops the pending poll so media sampling stops once the call ends, before the
                // mean values are read.
                handler.removeMessages(EVENT_FETCH_MEDIA_STATUS);

                this.flurryRecorder.addCallQualityFlurry(this.mediaStatusAnalyzer.getMeanFcur(),
                        this.mediaStatusAnalyzer.getMeanLossPct(),
                        this.mediaStatusAnalyzer.getMeanRate());
                this.flurryRecorder.finish(this);
                CallFlurryRecorder.recordCallFailedFlurry(this);
                break;
            case RINGING:
                if (this.isOutgoing) {
                    this.flurryRecorder.addRingbackToneStartTime(this);
                } else {
                    this.flurryRecorder.addCallInitFlurry(this);
                }
                break;
        }
        Logger.debug("setCallState(), notify CALL_STATE_CHANGE message");
        // Sent after all bookkeeping, so listeners already see the updated state and times.
        this.handlers.notify(MSG_CALL_STATE_CHANGE, this);
    }

    @Override
    public String toString() {
        return "CallState = " + this.callState + ", isOutgoing = " + this.isOutgoing;
    }

    @Override
    public void unregister(Handler h) {
        this.handlers.remove(h);
    }

    /**
     * Poll period and the internal message code for media sampling; 500 is used only by the
     * internal handler, apart from the codes 100 to 102 sent to listeners.
     */
    private static final int CHECK_NETWORK_STATUS_MILLIS = 2 * 1000;
    private static final int EVENT_FETCH_MEDIA_STATUS = 500;

    /**
     * Handlers added through register receive call state, network state and, in debug mode, raw
     * media state notifications.
     */
    protected HandlerList handlers = new HandlerList();

    public HSCall.CallState callState;
    protected long connectedTime;
    protected long connectingTime;
    protected int disconnectCause;
    protected long endTime;
    protected String from;
    public boolean isOutgoing;
    protected boolean isMute;
    public Phone phone;
    public IPhoneMgr.RouteType routeType;
    public long startTime;
    public String to;
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Logger.debug("handleMessage(), message what = " + msg.what);
            switch (msg.what) {
                case EVENT_FETCH_MEDIA_STATUS:
                {
                    // A tick that arrives after the call left ACTIVE ends polling because nothing
                    // is rescheduled.
                    if (HSCall.CallState.ACTIVE == callState) {
                        String mediaState = CallBase.this.getMediaState();
                        HSCall.NetworkState newNetworkState = mediaStatusAnalyzer.getNetworkStatus(mediaState);
                        // networkState starts null, so the first reading that maps to a non-null
                        // state is always announced.
                        if (networkState != newNetworkState) {
                            networkState = newNetworkState;
                            // Message 100 + 1 = 101 carries the new NetworkState; 100 + 2 = 102
                            // carries the raw media string, in debug mode only.
                            handlers.notify(100 + 1, newNetworkState);
                        }

                        if (Logger.isDebugMode()) {
                            handlers.notify(100 + 2, mediaState);
                        }

                        handler.sendEmptyMessageDelayed(EVENT_FETCH_MEDIA_STATUS, CHECK_NETWORK_STATUS_MILLIS);
                    }
                    break;
                }
            }
        }
    };
    HSCall.NetworkState networkState;
    CallMediaStatusAnalyzer mediaStatusAnalyzer;
    protected CallFlurryRecorder flurryRecorder;
    private static final int MSG_CALL_STATE_CHANGE = 100;
    protected static final int CHANGE_TO_ONLINE_STATUS_MILLIS = 5 * 1000;
}
