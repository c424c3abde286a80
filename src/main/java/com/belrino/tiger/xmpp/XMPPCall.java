/*
 * Runs one audio call over an XMPP connection, exchanging session packets of type u with the peer
 * and driving a media service through mediaSessionId. start() waits for the phone to be online,
 * registers packet listeners, creates the media session, fetches the local offer and queries
 * google:jingleinfo for STUN and TURN servers. Media events, incoming packets and async replies
 * are posted to handler, so their state changes run on its thread. Outgoing calls send an
 * initiate, then candidates; incoming calls send an accept after accept() and a payload match.
 * hangup or reject can send a closing packet, then call release() and set IDLE.
 */
package com.belrino.tiger.xmpp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.tormerio.sync.Logger;
import com.belrino.tiger.api.HSCall;
import com.belrino.tiger.api.HSConfigContainer;
import com.belrino.tiger.api.IPhoneMgr;
import com.belrino.tiger.phone.CallBase;
import com.belrino.tiger.phone.CallFlurryRecorder;
import com.belrino.tiger.phone.EngineTigerImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.b.a.a.a_2;
import org.b.a.a.b;
import org.b.a.a.c;
import org.b.a.b.d;
import org.b.a.b.j;
import org.b.a.c_2;
import org.b.a.m;
import org.b.b.c.ax;
import org.b.b.c.bg;
import org.b.b.c.t;
import org.b.b.c.u;
import org.b.b.c.v;
import org.b.b.c.w;
import org.b.b.c.x;
import org.b.b.c.y;
import org.b.b.c.z;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.XMPPError;
import org.doubango.ngn.events.NgnEventArgs;
import org.doubango.ngn.events.NgnMediaSessionEventArgs;
import org.doubango.ngn.events.NgnMediaSessionEventTypes;
import org.doubango.ngn.media.NgnMediaType;
import org.doubango.ngn.model.MsICEProfile;
import org.doubango.ngn.model.MsNatContext;
import org.doubango.ngn.services.INgnMediaService;
import org.doubango.ngn.services.INgnNetworkService;

public class XMPPCall extends CallBase {
    /**
     * Looked for in the remote name by isBothMonkeyUser; only a match lets the media version and
     * the ax extension go into initiate and accept packets.
     */
    private static final String CLIENT_TAG = "/BelriNo";
    /**
     * Digit sent by onMediaReady to an incoming Google Voice call when the config gives no value
     * for GVOICE_NUMBER_PRESSED_FOR_ANSWER_CALL.
     */
    private static final int DEFAULT_NUMBER_PRESSED_FOR_ANSWERING_GOOGLE_VOICE = 1;
    /**
     * Queued with a 5000 ms delay by start() while the phone is offline or connecting; when it
     * fires the call either hangs up with cause 30 or runs start() again.
     */
    private static final int EVENT_CHANGE_TO_ONLINE_STATUS_TIMEOUT = 102;
    /**
     * Queued with a 60000 ms delay once start() gets past the online check; release() removes it,
     * so it fires only for a call not yet released.
     */
    private static final int EVENT_RINGING_TIMEOUT = 101;
    /**
     * Fixed id on the jingleinfo query, so each call's query carries the same id; the reply is
     * collected through the e(t.class) filter given in start().
     */
    private static final String PACKET_ID_GET_RELAY_SERVER = "kGetGoogleRelayToken";
    /**
     * Passed to ax.a() only for packets to a peer whose name also carries CLIENT_TAG.
     */
    private static final String PROTOCAL_VERSION = "1.0";
    /**
     * How long each sendPacketAsync thread waits for a matching packet before handing null to its
     * listener, which every caller here treats as a timeout.
     */
    private static final long REPLY_TIMEOUT_MILLIS = 15000;
    /**
     * Per call, so each XMPPCall uses its own id for its initiate and for the reply filters built
     * on it.
     */
    private final String INITIATE_ID = UUID.randomUUID().toString();

    /**
     * Written into each packet built by createGooglePacket and compared by CallEventFilter;
     * outgoing calls generate it in the constructor, incoming calls must receive it through
     * setCallId before start() registers that filter.
     */
    String callId;
    /**
     * Replaced from XMPPRegister when the online-status wait ends, so the call uses the connection
     * present at that moment.
     */
    c_2 connection;

    /**
     * -1 means no media session; getMediaState, handleMediaEvent and release check for it before
     * using the id, and release sets it back.
     */
    long mediaSessionId = -1;
    /**
     * These three flags gate startTransport: it runs once, and only after both a local and a
     * remote candidate event have arrived.
     */
    private boolean isLocalCandidatesReady = false;
    private boolean isRemoteCandidatesReady = false;
    private boolean isTransportStarted = false;
    /**
     * Set when the initiate reply arrives or times out; until then an outgoing call keeps its
     * local candidates in localCandidateList instead of sending them.
     */
    boolean isInitiatePacketSent = false;

    /**
     * Filled by parseSdp from the matched SDP and sent in the accept packet; its first entry's c()
     * is recorded as the call codec.
     */
    private List matchedPayloadList = new ArrayList();
    /**
     * Filled by parseSdp from the local offer; sendInitiatePacket returns without sending while it
     * is empty.
     */
    private List localPayloadList = new ArrayList();
    /**
     * Payloads from the peer, taken from an accept packet or supplied through setRemotePayloads;
     * getRemoteSdp writes them into the m= and rtpmap lines.
     */
    private List remotePayloadList = new ArrayList();
    /**
     * Parsed local candidates waiting to go out; sendCandidatePacket clears it after sending, so
     * each candidate is sent once.
     */
    private List localCandidateList = new ArrayList();
    /**
     * Remote udp candidates whose SDP fields hold no CR or LF, in arrival order; a candidate's
     * list index numbers its SDP line.
     */
    private List remoteCandidateList = new ArrayList();
    private String localMediaVersion;
    private String remoteMediaVersion;

    /**
     * How many entries of remoteCandidateList the media service already has; the next batch starts
     * at this index. Example: with 2 handled and a third arriving, only index 2 is sent and the
     * count becomes 3.
     */
    private int handledRemoteCandidateCount;

    /**
     * Built with the no-argument Handler constructor, so it runs on the Looper of the thread that
     * creates the XMPPCall; every posted callback and timeout in this class runs there.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Logger.debug("handleMessage(), message what = " + msg.what);
            switch (msg.what) {
                case EVENT_RINGING_TIMEOUT:
                    // if call is in RINGING timeout, cancel or reject call
                    if (HSCall.CallState.RINGING == callState) {
                        // A DIALING outgoing call that never got an initiate reply is not touched
                        // by this timeout, since the check above wants RINGING.
                        if (isOutgoing) {
                            hangup(28, true);
                        } else {
                            reject(29);
                        }
                    }
                    break;
                case EVENT_CHANGE_TO_ONLINE_STATUS_TIMEOUT:
                    // Drops any other pending wait so a single decision is made for this round.
                    handler.removeMessages(EVENT_CHANGE_TO_ONLINE_STATUS_TIMEOUT);
                    // if current status is not fully online, disconnect the call, otherwise start the call
                    if (!phone.getOnlineStatus().isConnected()) {
                        hangup(30, false);
                    } else {
                        // start call
                        startTime = System.currentTimeMillis();
                        // A fresh connection is fetched before start() runs again; if start()
                        // still finds the status offline or connecting, it queues another 5000 ms
                        // wait.
                        connection = XMPPRegister.getInstance().getConnection();
                        start();
                    }
                    break;
            }
        }
    };

    /**
     * Posts each media event to handler, so handleMediaEvent runs on the same thread as packet
     * handling and timeouts.
     */
    private INgnMediaService.IMediaEventListener mediaEventListener = new INgnMediaService.IMediaEventListener() {
        @Override
        public void onMediaEvent(final String eventType, final NgnEventArgs eventArgs) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    handleMediaEvent(eventType, eventArgs);
                }
            });
        }
    };

    /**
     * Receives packets that pass googlePacketFilter from start(): it acknowledges each one right
     * away with a RESULT reply, then posts the packet to handleGooglePacket.
     */
    private m googlePacketListener = new m() {
        @Override
        public void processPacket(final j packet) {
            // send default reply
            try {
                // The acknowledgement is sent directly rather than through handler; if it fails
                // only the hangup is posted, and the packet is still handled below.
                sendPacket(createReplyPacket(packet));
            } catch (InvalidConnectionException e) {
                e.printStackTrace();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        hangup(13, true);
                    }
                });
            }

            handler.post(new Runnable() {
                @Override
                public void run() {
                    handleGooglePacket((u) packet);
                }
            });
        }
    };

    /**
     * A reply carrying INITIATE_ID that passes initReplyFilter puts the call into RINGING while it is still dialing.
     */
    private m initReplyListener = new m() {
        @Override
        public void processPacket(j packet) {
            Logger.debug("initReplyListener, processPacket(), packet = " + packet);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Logger.debug("initReplyListener, processPacket(), start ringback tone");
                    // A reply that arrives after the call has left DIALING, for example after the
                    // peer accepted, leaves the state unchanged.
                    if (HSCall.CallState.DIALING == callState) {
                        setCallState(HSCall.CallState.RINGING);
                    }
                }
            });
        }
    };

    // monitor network status, if no network, drop the call
    private BroadcastReceiver networkBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs on each connectivity change; only a missing or disconnected active network ends
            // a live call.
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (null == connectivityManager.getActiveNetworkInfo() ||
                        !connectivityManager.getActiveNetworkInfo().isConnected()) {
                    // The terminate packet is skipped (false) because no network is there to carry
                    // it.
                    if (callState.isAlive()) {
                        Logger.debug("onReceive(), network is not active and call state is active, hangup call");
                        hangup(13, false);
                    }
                }
            }
        }
    } ;

    /**
     * Outgoing calls start in DIALING with a fresh callId; incoming calls start in RINGING and
     * need setCallId. The media listener and network receiver registered here are removed again in
     * release().
     */
    public XMPPCall(XMPPPhone phone, c_2 connection, String callerName, String callerNumber, IPhoneMgr.RouteType routeType, boolean isOutgoing) {
        super(phone, callerName, callerNumber);

        this.connection = connection;
        this.isOutgoing = isOutgoing;
        this.routeType = routeType;

        // set state
        setCallState(isOutgoing ? HSCall.CallState.DIALING : HSCall.CallState.RINGING);

        if (isOutgoing) {
            callId = UUID.randomUUID().toString();
        }

        phone.getNgnEngine().getMediaService().addListener(mediaEventListener);
        // watch network status
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        phone.getContext().registerReceiver(networkBroadcastReceiver, intentFilter);
    }

    /**
     * Builds a session packet to the original remote name carrying callId and from; a null or
     * empty packetID leaves the id untouched by this method and a null type leaves the action
     * unset. Throws when connection is null, which each caller turns into hangup or reject.
     */
    private u createGooglePacket(v type, String packetID)
            throws InvalidConnectionException {
        if (connection == null) {
            throw new InvalidConnectionException(this, "connection is null");
        }

        Logger.debug("createGooglePacket(), from = " + connection.d() + ", to = " + getOriginalRemoteName()
                + ", sessionID = " + callId + ", from = " + from + ", type = " + type + ", packet id = " + packetID);

        u packet = new u();

        // if packet id is specified, set packet id to packet
        if (!TextUtils.isEmpty(packetID)) {
            packet.setPacketID(packetID);
        }

        packet.setFrom(connection.d());
        packet.setTo(getOriginalRemoteName());
        packet.a(callId);
        packet.b(from);
        if (type != null) {
            packet.a(type);
        }
        return packet;
    }

    /**
     * Builds a GET query whose child is the google:jingleinfo query, sent from connection.d() to
     * the part of it before the first '/'.
     */
    private j createQueryJingleInfoPacket() throws InvalidConnectionException {
        d jignleIq = new d() {

            @Override
            public String getChildElementXML() {
                return "<query xmlns=\"google:jingleinfo\"/>";
            }
        };
        jignleIq.setType(IQ.Type.GET);

        // set from
        if (connection == null) {
            throw new InvalidConnectionException(this, "connection is null");
        }
        String user = connection.d();
        // connection.d() must contain '/'; otherwise indexOf returns -1 and substring(0, -1)
        // throws StringIndexOutOfBoundsException.
        String bareUser = user.substring(0, user.indexOf("/"));
        jignleIq.setFrom(user);

        // set to
        jignleIq.setTo(bareUser);

        // set packet id
        jignleIq.setPacketID(PACKET_ID_GET_RELAY_SERVER);

        Logger.debug("createQueryJingleInfoPacket(), user = " + user + ", to = " + bareUser);

        return jignleIq;
    }

    /**
     * Builds the RESULT acknowledgement that googlePacketListener sends for each packet it gets:
     * same packet id, addressed back to the sender, with no child element.
     */
    final j createReplyPacket(j packet) {
        d reply = new d() {

            @Override
            public String getChildElementXML() {
                return null;
            }
        };

        reply.setType(IQ.Type.RESULT);
        reply.setPacketID(packet.getPacketID());
        reply.setFrom(connection.d());
        reply.setTo(packet.getFrom());

        return reply;
    }

    /**
     * Maps the text of a TERMINATE packet to a disconnect cause, defaulting to 2 for empty or
     * unmatched text. Checks run in order, so "Caller disconnected" on an incoming call falls
     * through to the later checks; "Payment required" gives 27 in either direction.
     */
    private int getDisconnectCause(final String terminateMessage) {

        Logger.debug("getDisconnectCause(), terminate message = " + terminateMessage);

        int result = 2;

        if (!TextUtils.isEmpty(terminateMessage)) {
            if (terminateMessage.contains("Caller disconnected") && isOutgoing) {
                result = 35;
            } else if (terminateMessage.contains("Payment required")) {
                result = 27;
            } else if (terminateMessage.contains("Service unavailable")) {
                result = 32;
            }
        }

        return result;
    }

    @Override
    public String getLocalName() {
        // Everything from the first '/' on is cut, so "user@host/res" returns "user@host".
        Logger.debug("getLocalName(), local name = " + super.getLocalName().split("\\/")[0]);
        return super.getLocalName().split("\\/")[0];
    }

    /**
     * Full remote name including any resource; packets are addressed to it, and isBothMonkeyUser
     * and isPeerGoogleVoice inspect it.
     */
    private String getOriginalRemoteName() {
        return super.getRemoteName();
    }

    @Override
    public String getMediaState() {
        // Returns null while no media session exists; fecthMediaStat is called only with a valid
        // id.
        return mediaSessionId < 0 ? null : phone.getNgnEngine().getMediaService().fecthMediaStat(mediaSessionId);
    }

    @Override
    public String getRemoteName() {
        String remoteName = super.getRemoteName().split("\\/")[0];
        if (isPeerGoogleVoice()) {
            remoteName = remoteName.split("\\@")[0];
        }
        Logger.debug("getRemoteName(), remote name = " + remoteName);
        return remoteName;
    }

    /**
     * Writes one a=candidate line per remote candidate from fromIndex on, numbered by list index
     * so numbers keep rising across batches. Example: fromIndex 2 with 3 entries yields one line
     * starting "a=candidate:2 1 UDP ". An empty string means nothing new.
     */
    private String getRemoteCandidatesSdp(int fromIndex) {

        final StringBuilder sb = new StringBuilder();
        for (int i = fromIndex; i < remoteCandidateList.size(); i++) {
            w candicate = (w) remoteCandidateList.get(i);
            sb.append("a=candidate:").append(i).append(" 1 UDP ");
            sb.append(candicate.g()).append(" ");
            sb.append(candicate.c()).append(" ");
            sb.append(candicate.d()).append(" typ ");
            sb.append(candicate.i()).append(" ");
            sb.append(candicate.e()).append(" ");
            sb.append(candicate.f()).append("\r\n");
        }
        return sb.toString();
    }

    /**
     * Builds the remote offer given to processRemoteOfferWithSessionId: the v= line uses
     * remoteMediaVersion only when the peer carries CLIENT_TAG, one m=audio line lists each
     * payload's b(), each remote candidate gets an a=alt line numbered from 1, and each payload an
     * rtpmap line. Example: payloads with b() 0 and 8 give "m=audio 0 RTP/AVP 0 8".
     */
    private String getRemoteSdp() {
        final StringBuilder sb = new StringBuilder();
        if (isBothMonkeyUser()) {
            sb.append("v=" + remoteMediaVersion + "\r\n");
        } else {
            sb.append("v=0\r\n");
        }
        sb.append("o=initiator ").append(mediaSessionId).append(" 2890842807 IN IP4 ").append("192.168.0.0").append("\r\n");
        sb.append("s=-\r\n");
        sb.append("c=IN IP4 ").append("192.168.0.0").append("\r\n");
        sb.append("t=0 0\r\n");
        sb.append("m=audio ").append(0).append(" RTP/AVP");
        for (z payload : (List<z>)remotePayloadList) {
            sb.append(" ").append(payload.b());
        }
        sb.append("\r\n");
        sb.append("c=IN IP4 ").append("192.168.0.0").append("\r\n");
        for (int i = 0; i < remoteCandidateList.size(); i++) {
            w candidate = (w) remoteCandidateList.get(i);
            sb.append("a=alt:").append(i + 1).append(" ").append(candidate.g()).append(" : ")
                    .append(candidate.e()).append(" ")
                    .append(candidate.f()).append(" ")
                    .append(candidate.c()).append(" ")
                    .append(candidate.d()).append("\r\n");
        }
        sb.append("a=ptime:20\r\n");
        for (z payload : (List<z>)remotePayloadList) {
            sb.append("a=rtpmap:").append(payload.b()).append(" ")
                    .append(payload.c()).append("/").append(payload.d()).append("\r\n");
        }
        return sb.toString();
    }

    @Override
    public void hangup() {
        // A hangup requested through the public API uses cause 1 and tells the peer.
        hangup(1, true);
    }

    /**
     * Runs on handler for each packet passing the call's filter; a null action returns early
     * because switching on null would throw NullPointerException.
     */
    final void handleGooglePacket(u googlePacket) {
        v action = googlePacket.a();

        Logger.debug("googlePacketListener::processPacket(), type = " + action);

        if (null == action) {
            return;
        }

        switch (action) {
            case CANDIDATES:
                // retrieve candidate
                w candidate = (w) googlePacket
                        .getExtension(
                                w.a,
                                w.b);
                // A missing extension arrives as null, and onRemoteCandidateReady ignores it.
                onRemoteCandidateReady(candidate);
                break;
            case ACCEPT:
                onRemoteAccept(googlePacket);
                break;
            case REJECT:
                // REJECT ends only outgoing calls; an incoming call ignores it.
                if (isOutgoing) {
                    // hang up the call
                    hangup(21, true);
                }
                break;
            case TERMINATE:
                // No terminate is sent back because the peer has already ended the session.
                hangup(getDisconnectCause(googlePacket.d()), false);
                break;
            case INITIATE:
                break;
        }
    }

    /**
     * Accepts only session events for the current media session; while mediaSessionId is -1,
     * before start() creates it or after release(), every event is dropped.
     */
    final void handleMediaEvent(final String eventType, NgnEventArgs eventArgs) {
        Logger.debug("handleMediaEvent(), event type = " + eventType + ", event args = " + eventArgs);

        // check event type
        if (!NgnMediaSessionEventArgs.ACTION_SESSION_EVENT.equals(eventType)) {
            Logger.debug("handleMediaEvent(), event type is not ACTION_SESSION_EVENT");
            return;
        }

        // check event args
        if (null == eventArgs) {
            Logger.debug("handleMediaEvent(), event args is null");
            return;
        }

        if (!(eventArgs instanceof NgnMediaSessionEventArgs)) {
            Logger.debug("handleMediaEvent(), event args is not NgnMediaSessionEventArgs");
            return;
        }

        NgnMediaSessionEventArgs mediaSessionEventArgs = (NgnMediaSessionEventArgs) eventArgs;

        // ignore events of other media sessions
        if (mediaSessionId < 0 || mediaSessionId != mediaSessionEventArgs.sessionId) {
            Logger.debug("handleMediaEvent(), mediaSessionId is different with current media id");
            return;
        }

        final NgnMediaSessionEventTypes type = mediaSessionEventArgs.eventType;
        Logger.debug("handleMediaEvent(), type = " + type + ", this.mediaSessionId = " + mediaSessionId);

        // handle event
        switch (type) {
            case MS_EVENT_LOCAL_PAYLOAD_READY:
                onLocalPayloadReady(mediaSessionEventArgs.sdp);
                break;

		// Each failure event ends the call with its own cause (5 here, then 6, 20 and 8 below): an
		// incoming call still RINGING is rejected, any other call hangs up with a terminate
		// packet.
		case MS_EVENT_LOCAL_PAYLOAD_FAILED:
            if (!isOutgoing && HSCall.CallState.RINGING == callState) {
                reject(5);
            } else {
                hangup(5, true);
            }
            break;

		case MS_EVENT_REMOTE_PAYLOADS_MATCHED:
            onRemotePayloadsMatched(mediaSessionEventArgs.sdp);
            break;

		case MS_EVENT_REMOTE_PAYLOADS_NOT_MATCHED:
            if (!isOutgoing && HSCall.CallState.RINGING == callState) {
                reject(6);
            } else {
                hangup(6, true);
            }
            break;

		case MS_EVENT_LOCAL_CANDIDATE_READY:
            onLocalCandidateReady(mediaSessionEventArgs.sdp);
            break;

		// Transport readiness is only recorded; the call state changes later, on
		// MS_EVENT_MEDIA_READY.
		case MS_EVENT_TRANSPORT_READY:
			flurryRecorder.addICEFirstCheckReadyTime(this);
            flurryRecorder.addCallICENatType(mediaSessionEventArgs.phrase);
            break;

		case MS_EVENT_MEDIA_FAILED:
            if (!isOutgoing && HSCall.CallState.RINGING == callState) {
                reject(20);
            } else {
                hangup(20, true);
            }
            break;

		case MS_EVENT_MEDIA_READY:
			onMediaReady(mediaSessionEventArgs.phrase);
            break;

		case MS_EVENT_STREAM_DEACTIVE:
            if (!isOutgoing && HSCall.CallState.RINGING == callState) {
                reject(8);
            } else {
                hangup(8, true);
            }
            break;
		}
    }

    @Override
    public void hold(boolean isHold) {
        Logger.debug("hold, isHold = " + isHold);

        // check if is in an hold and unhold status
        if ((isHold && callState == HSCall.CallState.HOLD)
                || (!isHold && callState == HSCall.CallState.ACTIVE)) {
            Logger.debug("hold(), already in requested hold and unhold status, do nothing");
            return;
        }

        // operate media
		int result = phone.getNgnEngine().getMediaService().toggleHoldResumeWithSessionId(mediaSessionId);
		// toggleHoldResumeWithSessionId flips hold on each call, which is why the check above must
		// return when the requested state is already in place; a negative result leaves callState
		// unchanged.
		if (result < 0) {
			Logger.debug("hold(), hold failed");
            return;
		}

        // set state
        setCallState(isHold ? HSCall.CallState.HOLD : HSCall.CallState.ACTIVE);
    }

    /**
     * Does nothing once IDLE, so late timeouts or a second terminate have no effect, and
     * release(), which unregisters the network receiver, is not reached twice. A failed terminate
     * send is only logged, and teardown still happens.
     */
    final void hangup(int disconnectCause, boolean isNeeded2SendPacket) {
        if (HSCall.CallState.IDLE != callState) {
            this.disconnectCause = disconnectCause;
            if (isNeeded2SendPacket) {
                try {
                    sendPacket(createGooglePacket(v.TERMINATE, null));
                } catch (InvalidConnectionException e) {
                    e.printStackTrace();
                }
            }
            release();
            // set call state to IDLE
            setCallState(HSCall.CallState.IDLE);
        }
    }

    private boolean isBothMonkeyUser() {
        // indexOf > 0: the tag must appear after the first character, as in "a@b/BelriNo..."; a
        // name starting with it does not count.
        boolean result = getOriginalRemoteName().indexOf(CLIENT_TAG) > 0;
        Logger.debug("isBothMonkeyUser(), result = " + result);
        return result;
    }

    /**
     * Same position rule as isBothMonkeyUser: the domain must follow at least one character of the
     * name.
     */
    private boolean isPeerGoogleVoice() {
        return getOriginalRemoteName().indexOf("@voice.google.com") > 0;
    }

    /**
     * Configures the session's ICE with the STUN address from a() and b(), starts candidate
     * gathering and the media device (passing 8000F and 1), then fetches TURN details off the
     * handler thread.
     */
    final void onJingleInfoQueryCompleted(final t jingleInfo) {
        Logger.debug("onJingleInfoQueryCompleted(), stun ip = " + jingleInfo.a() + ", stun port = " + jingleInfo.b());

        // get stun server address
        final MsNatContext context = new MsNatContext();
        context.setIceProfile(MsICEProfile.MsICEProfile_JINGLE);
        context.setSTUNServer(jingleInfo.a(), jingleInfo.b());

        INgnMediaService mediaService = phone.getNgnEngine().getMediaService();

        // gather candidate
        mediaService.gatherLocalTransportWithSessionId(mediaSessionId, context);

        // start media
        Logger.debug("onJingleInfoQueryCompleted(), start media device");
        int result = mediaService.startMediaDevice(mediaSessionId, 8000F, 1);
        Logger.debug("onJingleInfoQueryCompleted(), startMediaDevice() finish, result = " + result);

        // if failed to start media device, record the event to flurry
        if (result < 0) {
            // A failed device start is only recorded; the call goes on.
            CallFlurryRecorder.recordStartMediaDeviceFailedFlurry(isOutgoing);
        }

        // request relay server
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The blocking g() call runs on a new thread; afterwards c() to f() are applied as
                // the TURN server on handler through the same context object.
                jingleInfo.g();
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        Logger.debug("onJingleInfoQueryCompleted(), after jingleInfo.requestRelayServer(), turn ip = "
                                + jingleInfo.c() + ", turn port = " + jingleInfo.d()
                                + ", user name = " + jingleInfo.e());
                        context.setTURNServer(jingleInfo.c(), jingleInfo.d(), jingleInfo.e(), jingleInfo.f());
                        mediaService.addUpdateRelayContextWithSessionId(mediaSessionId, context);
                    }
                });
            }
        }).start();
    }

    /**
     * Parses each a=candidate line of the local SDP into a w, sends what may be sent and tries to
     * start the transport. A line needs exactly 10 space-separated fields after the 12-character
     * prefix; others are skipped.
     */
    private void onLocalCandidateReady(String localCandidatesSdp) {
        Logger.debug("onLocalCandidateReady(), sdp:");
        Logger.debug("---------------------------------------");
        Logger.debug(localCandidatesSdp);
        Logger.debug("---------------------------------------");

        isLocalCandidatesReady = true;

        // parse local candidate sdp
        final String[] lines = localCandidatesSdp.split("\r\n");
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].indexOf("a=candidate:") != 0) {
                continue;
            }

            final String[] components = lines[i].substring(12).split(" ");
            if (components.length != 10) {
                Logger.debug("onLocalCandidateReady(), invalid SIP candicate format");
                continue;
            }
            final String ip = components[4];
            final String relatedAddress = components[8];
            final String relatedPort = components[9];
            final int port = Integer.parseInt(components[5]);
            // Score by the type field: stun or srflx 0.9, relay 0.5, local or host 1.0 with kind
            // x.local, any other type 0.3, also as x.local.
            float defaultScore = 0.3f;
            x type = x.local;
            if (components[7].equals("stun") || components[7].equals("srflx")) {
                type = x.stun;
                defaultScore = 0.9f;
            } else if (components[7].equals("relay")) {
                type = x.relay;
                defaultScore = 0.5f;
            } else if (components[7].equals("local") || components[7].equals("host")) {
                defaultScore = 1.0f;
            }
            final w candidate = new w();
            candidate.a(ip).a(port).b("rtp").c(relatedAddress).d(relatedPort).a(defaultScore).e("udp")
                    .b(0).f("en0").a(type);

            localCandidateList.add(candidate);
        }

        // send candidate packet
        try {
            // An outgoing call whose initiate is not yet answered keeps its candidates here; the
            // initiate's reply handler sends them later.
            sendCandidatePacket();
        } catch (InvalidConnectionException e) {
            e.printStackTrace();
            hangup(13, true);
        }

        // start transport
        startTransport();
    }

    /**
     * Stores the local payloads, and an a=cver line, if any, becomes localMediaVersion; only
     * outgoing calls then send the initiate.
     */
    private void onLocalPayloadReady(String localPayloadSdp) {
        Logger.debug("onLocalPayloadReady(), sdp = ");
        Logger.debug("-------------------------------------");
        Logger.debug(localPayloadSdp);
        Logger.debug("-------------------------------------");

        parseSdp(localPayloadList, localPayloadSdp);

        // send initiate packet
        if (isOutgoing) {
            sendInitiatePacket();
        }
    }

    /**
     * Marks the call ACTIVE when the media session reports ready; an incoming Google Voice call
     * also gets the configured digit, by default 1, sent as DTMF.
     */
    private void onMediaReady(String natType) {
        Logger.debug("onMediaReady(), phrase = " + natType);

        // record mediaManager nat type to flurry
        flurryRecorder.addCallMediaNatType(natType);
        flurryRecorder.addCallMediaSetupTime(this);

        // set call state
        setCallState(HSCall.CallState.ACTIVE);

        // if current call is incoming call and remote is Google voice, answer it
        if (!isOutgoing && isPeerGoogleVoice()) {
            final int number = EngineTigerImpl.getInstance().getConfig()
                    .getInt(HSConfigContainer.HSConfigKey.GVOICE_NUMBER_PRESSED_FOR_ANSWER_CALL, DEFAULT_NUMBER_PRESSED_FOR_ANSWERING_GOOGLE_VOICE);
            Logger.debug("onMediaReady(), call sendDTMFWithSessionId(), mediaSessionID = " + mediaSessionId + ", digit = " + number);
            phone.getNgnEngine().getMediaService().sendDTMFWithSessionId(mediaSessionId, number);
        }
    }

    /**
     * Handles the peer's ACCEPT: without a y extension it is ignored; otherwise the remote version
     * and payloads replace the current ones and feed processRemoteOfferWithSessionId before
     * startMediaSession.
     */
    private void onRemoteAccept(u googlePacket) {
        Logger.debug("onRemoteAccept(), packet = " + googlePacket);

        y googleSession = (y) googlePacket.getExtension(y.b, y.a);
        if (null == googleSession) {
            Logger.debug("onRemoteAccept(), session extension is missing, ignore");
            return;
        }

        // a dialing or ringing call moves on to CONNECTING
        if (HSCall.CallState.DIALING == callState ||
                HSCall.CallState.RINGING == callState) {
            setCallState(HSCall.CallState.CONNECTING);
        }

        remoteMediaVersion = googleSession.d();
        remotePayloadList = googleSession.c();

        final INgnMediaService mediaService = phone.getNgnEngine().getMediaService();

        // handle remote sdp
        mediaService.processRemoteOfferWithSessionId(mediaSessionId, getRemoteSdp());

        // start media to exchange candidate
        Logger.debug("onRemoteAccept(), start media session");
        mediaService.startMediaSession(mediaSessionId);
    }

    /**
     * Keeps only udp candidates whose SDP fields lack CR and LF, yet any non-null candidate marks
     * the remote side ready. Before the transport starts, kept candidates wait for startTransport;
     * afterwards only the unsent tail goes to addRemoteCandidatesWithSessionId.
     */
    private void onRemoteCandidateReady(w remoteCandidate) {
        Logger.debug("onRemoteCandidateReady(), candidate = " + remoteCandidate);
        if (null == remoteCandidate) {
            Logger.debug("onRemoteCandidateReady(), candidate is missing, ignore");
            return;
        }
        isRemoteCandidatesReady = true;
        if ("udp".equals(remoteCandidate.h()) && isCandidateSdpCompatible(remoteCandidate)) {
            remoteCandidateList.add(remoteCandidate);
        }

        // start the transport
        if (!isTransportStarted) {
            Logger.debug("onRemoteCandidateReady(), startTransport(), start");
            startTransport();
            Logger.debug("onRemoteCandidateReady(), startTransport(), end");
        } else {
            // add remote candidate
            final String canridate = getRemoteCandidatesSdp(handledRemoteCandidateCount);
            if (canridate.length() > 0) {
                Logger.debug("onRemoteCandidateReady(), call addRemoteCandidatesWithSessionId(), remote candidate = ");
                Logger.debug("---------------------------------------------------");
                Logger.debug(canridate);
                Logger.debug("---------------------------------------------------");
                phone.getNgnEngine().getMediaService().addRemoteCandidatesWithSessionId(mediaSessionId, canridate);
            }
            handledRemoteCandidateCount = remoteCandidateList.size();
        }
    }

    /**
     * Checks the six values written into a=candidate lines; a CR or LF in any of them would split
     * that line into extra SDP lines. String.valueOf turns a null field into "null", which passes.
     */
    private static boolean isCandidateSdpCompatible(w candidate) {
        Object[] fields = {candidate.g(), candidate.c(), candidate.d(), candidate.i(), candidate.e(), candidate.f()};
        for (Object field : fields) {
            String value = String.valueOf(field);
            if (value.indexOf('\r') >= 0 || value.indexOf('\n') >= 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Parses the payloads both sides support and records the first one's c(); an incoming call
     * then sends its accept.
     */
    private void onRemotePayloadsMatched(String remoteMatchedPayload) {
        Logger.debug("onRemotePayloadsMatched(), sdp:");
        Logger.debug("--------------------------------------");
        Logger.debug(remoteMatchedPayload);
        Logger.debug("--------------------------------------");

        parseSdp(matchedPayloadList, remoteMatchedPayload);
        flurryRecorder.addCallCodec(((z) matchedPayloadList.get(0)).c());

        // send accept packet
        if (!isOutgoing) {
            sendAcceptPacket();
        }
    }

    /**
     * Appends to payloads without clearing them, so each call adds more entries. Example:
     * "a=rtpmap:0 PCMU/8000" yields a z built from 0, "PCMU" and 8000; "a=cver:3" sets
     * localMediaVersion to "3" whichever list is being filled. rtpmap lines without exactly two
     * space-separated parts are logged and skipped.
     */
    private void parseSdp(List payloads, String sdp) {
        final String[] lines = sdp.split("\r\n");
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].indexOf("a=rtpmap:") == 0) {
                final String[] components = lines[i].substring(9).split(" ");
                if (components.length != 2) {
                    final StringBuilder sb = new StringBuilder();
                    sb.append("Error: Invalid SIP payload format.");
                    if (components.length == 1) {
                        sb.append(components[0]);
                    }
                    Logger.debug(sb.toString());
                } else {
                    final String[] secondComponent = components[1].split("/");
                    z payload = new z();
                    final int payLoadType = Integer.parseInt(components[0]);
                    final String mimeSubType = secondComponent[0];
                    final int clockRate = Integer.parseInt(secondComponent[1]);
                    payload.a(payLoadType).a(mimeSubType).b(clockRate);
                    payloads.add(payload);
                }
            } else if (lines[i].indexOf("a=cver:") == 0) {
                // A version that itself holds ':' splits into more than two parts and is ignored.
                final String[] components = lines[i].split("\\:");
                if (components.length != 2) {
                    Logger.debug("Error: Invalid Version format.");
                } else {
                    localMediaVersion = components[1];
                }
            }
        }
    }

    /**
     * Used for Google Voice peers named without a resource: the initiate awaits an ERROR reply
     * with INITIATE_ID. A 302 MODIFY error carrying a bg extension sets to from bg.c() and sends
     * the initiate again; any other reply or a timeout ends the call with cause 13.
     */
    private void redirectCurrentCall(u googlePacket) {
        Logger.debug("redirectCurrentCall(), packet = " + googlePacket);

        // send packet and wait for reply
        sendPacketAsync(googlePacket, new a_2(new org.b.a.a.d(INITIATE_ID), new b(IQ.Type.ERROR)), new SendPacketResultLister() {
            @Override
            public void onResult(j result) {
                Logger.debug("redirectCurrentCall(), onResult(), result = " + result);

                // if result is null, it indicates that time out or exception occurs
                if (null == result) {
                    hangup(13, true);
                    return;
                }

                final XMPPError error = result.getError();
                Logger.debug("redirectCurrentCall(), onResult(), error = " + error);

                // get current call 302 redirect to new user
                if (null != error && error.getCode() == 302 && error.getType() == XMPPError.Type.MODIFY) {
                    final bg redirectExtension = (bg) error.getExtension(bg.a, bg.b);
                    // we got redirect address and start to call
                    if (redirectExtension != null) {
                        to = redirectExtension.c();
                        Logger.debug("redirectCurrentCall(), onResult(), redirected to = " + to);

                        sendInitiatePacket();
                    }
                } else {
                    // do cancel
                    hangup(13, true);
                }
            }
        });
    }

    /**
     * Cancels pending timeouts, shuts the media session down in transport, session, device,
     * destroy order, hands both packet listeners to connection.a and removes the media listener
     * and network receiver registered in the constructor.
     */
    private void release() {
        Logger.debug("release(), mediaSessionId = " + mediaSessionId);
        handler.removeMessages(EVENT_RINGING_TIMEOUT);
        handler.removeMessages(EVENT_CHANGE_TO_ONLINE_STATUS_TIMEOUT);
        if (mediaSessionId >= 0) {
            INgnMediaService mediaService = phone.getNgnEngine().getMediaService();
            mediaService.stopTransportWithSessionId(mediaSessionId);
            mediaService.stopMediaSession(mediaSessionId);
            mediaService.stopMediaDevice(mediaSessionId);
            mediaService.destroyMediaSession(mediaSessionId);
            // With the id back at -1, handleMediaEvent drops any late events from the destroyed
            // session.
            mediaSessionId = -1;
        }
        if (connection != null) {
            connection.a(googlePacketListener);
            connection.a(initReplyListener);
        }

        phone.getNgnEngine().getMediaService().removeListener(mediaEventListener);
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so this must run only once per call.
        phone.getContext().unregisterReceiver(networkBroadcastReceiver);

        Logger.debug("release() finish");
    }

    /**
     * Sends the incoming call's accept with the matched payloads, plus the local media version and
     * the ax extension for peers carrying CLIENT_TAG; no reply within REPLY_TIMEOUT_MILLIS ends
     * the call with cause 34.
     */
    private void sendAcceptPacket() {
        Logger.debug("sendAccept()");
        if (isOutgoing) {
            return;
        }

        final String packetId = UUID.randomUUID().toString();
        u accept;
        try {
            accept = createGooglePacket(v.ACCEPT, packetId);
        } catch (InvalidConnectionException e) {
            e.printStackTrace();
            hangup(13, false);
            return;
        }

        final y googleSession = new y();
        googleSession.a(matchedPayloadList);
        accept.addExtension(googleSession);

        Logger.debug("sendAcceptPacket(), local media version = " + localMediaVersion);
        if (isBothMonkeyUser() && !TextUtils.isEmpty(localMediaVersion)) {
            googleSession.a(localMediaVersion);
            final ax protocolVersion = new ax();
            protocolVersion.a(PROTOCAL_VERSION);
            accept.addExtension(protocolVersion);
        }

        // wait for reply
        sendPacketAsync(accept, new org.b.a.a.d(packetId), new SendPacketResultLister() {
            @Override
            public void onResult(j result) {
                // if result is null, it indicates that time out or exception occurs
                if (null == result) {
                    hangup(34, true);
                }
            }
        });
    }

    /**
     * Sends pending local candidates one per packet; only the last gets a packet id and is
     * awaited, and a missing reply ends the call only once isInitiatePacketSent is true, which
     * never happens for incoming calls. Example: 3 candidates give two plain sends and one awaited
     * send, then the list is emptied.
     */
    final void sendCandidatePacket() throws InvalidConnectionException {
        Logger.debug("sendCandidatePacket()");

        // only need to send candidate if isValidInitiateSent is true
        if ((isOutgoing && !isInitiatePacketSent) || localCandidateList.size() == 0) {
            Logger.debug("sendCandidatePacket(), condition is not satisfied, isValidInitiateSent = "
                    + isInitiatePacketSent + ", size of local candidate list" + localCandidateList.size());
            return;
        }

        final int size = localCandidateList.size();
        Logger.debug("sendCandidatePacket(), local candidate size = " + size);

        // send all candidate packets before last one
        for (int i = 0; i < size - 1; i++) {
            u googlePacket = createGooglePacket(v.CANDIDATES, null);
            googlePacket.addExtension((PacketExtension) localCandidateList.get(i));
            sendPacket(googlePacket);
        }

        // wait for reply
        final String packetId = UUID.randomUUID().toString();
        final u googlePacket = createGooglePacket(v.CANDIDATES, packetId);
        googlePacket.addExtension((PacketExtension) localCandidateList.get(size - 1));
        sendPacketAsync(googlePacket, new org.b.a.a.d(packetId), new SendPacketResultLister() {
            @Override
            public void onResult(j result) {
                Logger.debug("sendCandidatePacket(), onResult(), result = " + result);

                // indicate exception occurs, hang up call
                if (isInitiatePacketSent && null == result) {
                    // if result is null, it indicates that time out or exception occurs
                    hangup(34, true);
                }
            }
        });

        // clear local candidate list
        localCandidateList.clear();
    }

    /**
     * Needs an outgoing call and parsed local payloads; the packet uses INITIATE_ID so both
     * initReplyListener and the reply filter below can match the answer.
     */
    final void sendInitiatePacket() {
        Logger.debug("sendInitiatePacket()");

        // incoming calls do not send an initiate packet
        if (!isOutgoing) {
            Logger.debug("sendInitiatePacket(), incoming call or already send init packet");
            return;
        }

        if (localPayloadList.isEmpty()) {
            Logger.debug("sendInitiatePacket(), localPayloads is empty");
            return;
        }

        u initiate;
        try {
            initiate = createGooglePacket(v.INITIATE, INITIATE_ID);
        } catch (InvalidConnectionException e) {
            e.printStackTrace();
            hangup(13, false);
            return;
        }

        final y googleSession = new y();
        googleSession.a(localPayloadList);
        initiate.addExtension(googleSession);

        Logger.debug("sendInitiatePacket(), local media version = " + localMediaVersion);
        if (isBothMonkeyUser() && !TextUtils.isEmpty(localMediaVersion)) {
            Logger.debug("sendInitiatePacket(), isBothMonkeyUser() is true");
            googleSession.a(localMediaVersion);
            final ax protocolVersion = new ax();
            protocolVersion.a(PROTOCAL_VERSION);
            initiate.addExtension(protocolVersion);
        }

        // send packet and wait for reply
        if (isPeerGoogleVoice() && getOriginalRemoteName().split("\\/", 2).length == 1) {
            redirectCurrentCall(initiate);
        } else {
            sendPacketAsync(initiate, new a_2(new org.b.a.a.d(INITIATE_ID), new b(IQ.Type.RESULT)), new SendPacketResultLister() {
                @Override
                public void onResult(j result) {
                    Logger.debug("sendInitiatePacket(), onResult(), result = " + result);
                    // Set even on timeout; on a reply, the candidates gathered while waiting are
                    // sent.
                    isInitiatePacketSent = true;
                    // if result is null, it indicates that time out or exception occurs
                    if (null == result) {
                        hangup(34, true);
                    } else {
                        try {
                            sendCandidatePacket();
                        } catch (InvalidConnectionException e) {
                            e.printStackTrace();
                            hangup(13, true);
                        }
                    }
                }
            });
        }
    }

    /**
     * Sends on the caller's thread; throws instead of sending when connection is null or f() is
     * false.
     */
    final void sendPacket(j packet)
            throws InvalidConnectionException {
        if (connection == null) {
            throw new InvalidConnectionException(this, "connection is null");
        }

        if (!connection.f()) {
            throw new InvalidConnectionException(this, "connection is not connected");
        }

        connection.a(packet);
    }

    /**
     * Sends on a new thread, waits up to REPLY_TIMEOUT_MILLIS for a packet passing filter, then
     * posts the result, null on timeout, to listener on handler. When connection is null or f() is
     * false nothing is sent and listener is never called.
     */
    private void sendPacketAsync(final j packet, final c filter, final SendPacketResultLister listener) {
        Logger.debug("sendPacketAsync(), packet = " + packet + ", filter = " + filter + ", listener = " + listener);
        if (null != connection && connection.f()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The collector exists before the send, so a fast reply cannot arrive unseen.
                    final org.b.a.k packetCollector = connection.a(filter);
                    try {
                        // If this send fails the hangup is posted but the wait still runs; it
                        // times out, and listener later gets null for a call already IDLE.
                        sendPacket(packet);
                    } catch (InvalidConnectionException e) {
                        e.printStackTrace();
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                hangup(13, true);
                            }
                        });
                    }

                    // wait for reply
                    final j result = packetCollector.a(REPLY_TIMEOUT_MILLIS);
                    packetCollector.a();

                    // deliver the result on the handler's thread
                    if (null != listener) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onResult(result);
                            }
                        });
                    }
                }
            }).start();
        } else {
            Logger.debug("sendPacketAsync(), connection is null or not connected");
        }
    }

    /**
     * Incoming calls must set the peer's session id here before start(), because CallEventFilter
     * compares each packet with it.
     */
    public void setCallId(String callId) {
        this.callId = callId;
    }

    @Override
    public void setDisplayName(String displayName) {
    }

    @Override
    public void mute(boolean bMute) {
        Logger.debug("mute(), bMute = " + bMute);

        INgnMediaService mediaService = phone.getNgnEngine().getMediaService();
        // isMute changes only when the media service reports success.
        int result = mediaService.setMuteWithSessionId(mediaSessionId, bMute);
        if (result < 0) {
            Logger.debug("mute(), failed");
        } else {
            isMute = bMute;
        }
    }

    @Override
    public void reject() {
        Logger.debug("reject()");
        reject(10);
    }

    /**
     * Like hangup, runs only while not IDLE, but always sends REJECT; a failed send is only logged
     * before teardown.
     */
    void reject(int disconnectCause) {
        if (HSCall.CallState.IDLE != callState) {
            this.disconnectCause = disconnectCause;
            // create reject packet
            try {
                sendPacket(createGooglePacket(v.REJECT, null));
            } catch (InvalidConnectionException e) {
                e.printStackTrace();
            }
            release();
            // set call state to IDLE
            setCallState(HSCall.CallState.IDLE);
        }
    }

    /**
     * Runs at most once, after both candidate sides have reported; it hands the media service each
     * remote candidate not yet handled and records how many that was.
     */
    private void startTransport() {
        Logger.debug("startTransport()");
        if (isTransportStarted || !isRemoteCandidatesReady || !isLocalCandidatesReady) {
            Logger.debug("startTransport(), condition is not satisfied, isTransportStarted = " + isTransportStarted
                    + ", isRemoteCandidatesReady = " + isRemoteCandidatesReady + ", isLocalCandidatesReady" + isLocalCandidatesReady);
            return;
        }
        isTransportStarted = true;

        INgnMediaService mediaService = phone.getNgnEngine().getMediaService();
        Logger.debug("startTransport(), remote candidate sdp = " + getRemoteCandidatesSdp(handledRemoteCandidateCount));
        mediaService.startTransportWithSessionId(mediaSessionId, getRemoteCandidatesSdp(handledRemoteCandidateCount));
        handledRemoteCandidateCount = remoteCandidateList.size();

    }

    @Override
    public void sendDTMF(int dtmfCode) {
        Logger.debug("sendDTMF(), digit = " + dtmfCode);

        INgnMediaService mediaService = phone.getNgnEngine().getMediaService();
        boolean result = mediaService.sendDTMFWithSessionId(mediaSessionId, dtmfCode);

        if (!result) {
            Logger.debug("sendDTMF(), failed");
        }
    }

    /**
     * A later a=cver line parsed by parseSdp replaces this value; it is sent only when the peer
     * carries CLIENT_TAG.
     */
    public void setMediaVersion(String version) {
        localMediaVersion = version;
    }

    /**
     * Replaces the list instead of copying into it; accept() builds the remote SDP from it, so
     * incoming calls set it before accept().
     */
    public void setRemotePayloads(List remotePayloadList) {
        this.remotePayloadList = remotePayloadList;
    }

    /**
     * Answers an incoming call: builds the remote offer from remotePayloadList and starts the
     * media session; the accept packet waits for MS_EVENT_REMOTE_PAYLOADS_MATCHED.
     */
    @Override
    public void accept() {
        Logger.debug("accept()");

        // set state to CONNECTING
        setCallState(HSCall.CallState.CONNECTING);

        final INgnMediaService mediaService = phone.getNgnEngine().getMediaService();

        // handle remote sdp
        mediaService.processRemoteOfferWithSessionId(mediaSessionId, getRemoteSdp());

        // start media to exchange candidate
        Logger.debug("accept(), start media session");
        mediaService.startMediaSession(mediaSessionId);
    }

    @Override
    public void start() {
        // While offline or connecting the call only asks for a status change and retries after
        // 5000 ms; offline becomes BUSY if that was the saved status, else ONLINE.
        if (IPhoneMgr.OnlineStatus.OFFLINE == phone.getOnlineStatus()
                || IPhoneMgr.OnlineStatus.CONNECTING == phone.getOnlineStatus()) {
            // if current status is offline, set online status to saved status
            if (IPhoneMgr.OnlineStatus.OFFLINE == phone.getOnlineStatus()) {
                IPhoneMgr.OnlineStatus savedOnlineStatus = XMPPRegister.getInstance().getSavedUserStatus();
                IPhoneMgr.OnlineStatus onlineStatus = IPhoneMgr.OnlineStatus.ONLINE;
                if (null != savedOnlineStatus && IPhoneMgr.OnlineStatus.BUSY == savedOnlineStatus) {
                    onlineStatus = IPhoneMgr.OnlineStatus.BUSY;
                }
                phone.changeOnlineStatus(onlineStatus);
            }

            Logger.debug("start(), current online status is offline or connecting, wait for a moment");
            handler.sendEmptyMessageDelayed(EVENT_CHANGE_TO_ONLINE_STATUS_TIMEOUT, 5000);
            return;
        }

        // filter call event from same session id
        final a_2 googlePacketFilter = new a_2(new b(IQ.Type.SET),
                new CallEventFilter(this));
        // Registered before any packet is sent, so the peer's first packets reach the call.
        connection.a(googlePacketListener, googlePacketFilter);

        // listener reply of initiate packet
        final a_2 initReplyFilter = new a_2(new b(IQ.Type.RESULT),
                new org.b.a.a.d(INITIATE_ID));
        connection.a(initReplyListener, initReplyFilter);

        // for outgoing XMPP-to-XMPP calls, append the peer's client tag as resource
        if (IPhoneMgr.RouteType.XMPP_TO_XMPP == routeType && isOutgoing) {
            // Without a known client tag the call ends with cause 33 and sends no packet.
            String clientTag = GTalkPresenceMgr.getInstance().getClientTag(to);
            if (null == clientTag) {
                Logger.debug("XMPPCall(), can not find client tag");
                hangup(33, false);
                return;
            }
            to += "/" + clientTag;
            // Whitespace is removed from the whole address after the tag is appended.
            to = to.replaceAll("\\s", "");
        }

        // Only a call still RINGING when this fires is ended.
        handler.sendEmptyMessageDelayed(EVENT_RINGING_TIMEOUT, 60000);

        // From the session creation below, mediaSessionId is set and handleMediaEvent starts
        // accepting events for it.
        INgnMediaService mediaService = phone.getNgnEngine().getMediaService();
        INgnNetworkService networkService = phone.getNgnEngine().getNetworkService();

        // create media session
        mediaSessionId = mediaService.createMediaSessionWithMediaType(
                NgnMediaType.Audio,
                networkService.getLocalIP(false),
                isOutgoing, false, isPeerGoogleVoice());

        // Query local offer, the offer is ready when received local payload
        // ready event
        mediaService.fetchLocalOfferWithSessionId(mediaSessionId);

        // query jingleInfo and request relay server
        final org.b.a.a.e filter = new org.b.a.a.e(
                t.class);
        // A null connection throws here before any thread starts; the posted hangup sends no
        // packet.
        try {
            sendPacketAsync(createQueryJingleInfoPacket(), filter,
                    new SendPacketResultLister() {
                        @Override
                        public void onResult(j result) {
                            final t jingleInfo = (t) result;
                            // No reply, or a reply of type IQ.Type.ERROR, ends the call with cause 13.
                            if (null == jingleInfo || IQ.Type.ERROR == jingleInfo.getType()) {
                                // if result is null, it indicates that time out or exception occurs
                                hangup(13, true);
                            } else {
                                onJingleInfoQueryCompleted(jingleInfo);
                            }
                        }
                    });
        } catch (InvalidConnectionException e) {
            e.printStackTrace();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    hangup(13, false);
                }
            });
        }

    }
}
