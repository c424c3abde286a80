package com.belrino.tiger.sip;

import android.os.Handler;
import android.text.TextUtils;

import com.tormerio.sync.Logger;
import com.belrino.tiger.api.HSCall;
import com.belrino.tiger.api.IPhoneMgr;
import com.belrino.tiger.phone.CallBase;
import com.belrino.tiger.phone.CallFlurryRecorder;
import com.belrino.tiger.phone.EngineTigerImpl;
import com.belrino.tiger.utils.Utils;

import org.doubango.ngn.events.NgnEventArgs;
import org.doubango.ngn.events.NgnInviteEventArgs;
import org.doubango.ngn.events.NgnMediaSessionEventArgs;
import org.doubango.ngn.media.NgnMediaType;
import org.doubango.ngn.model.MsNatContext;
import org.doubango.ngn.services.INgnMediaService;
import org.doubango.ngn.services.INgnSipService;

/**
 * One call over SIP. The INVITE carries the media engine's offer and local candidates; the answer
 * comes back in the 200 OK (outgoing) or with the INVITE (incoming, see setRemoteSdp). Engine
 * events are posted to handler, so state changes run one at a time on its thread.
 */
public class SipCall extends CallBase {

    /**
     * The SIP session id: set once the INVITE is sent (outgoing) or by SipCallReceiver (incoming).
     * -1 means none.
     */
    long callId = -1;

    /**
     * -1 means no media session yet, or already released.
     */
    long mediaSessionId = -1;

    private String remoteSdp;
    private String localPayloadSdp;
    private StringBuilder localCandidates = new StringBuilder();
    private boolean isLocalCandidatesReady = false;
    private boolean isAccepted = false;
    private boolean isLocalSdpSent = false;
    private String displayName;

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the call.
     */
    Handler handler = new Handler();

    private INgnSipService.ISipEventListener sipEventListener = new INgnSipService.ISipEventListener() {
        @Override
        public void onSipEvent(String action, final NgnEventArgs args) {
            if (NgnInviteEventArgs.ACTION_INVITE_EVENT.equals(action) && args instanceof NgnInviteEventArgs) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        handleInviteEvent((NgnInviteEventArgs) args);
                    }
                });
            }
        }
    };

    private INgnMediaService.IMediaEventListener mediaEventListener = new INgnMediaService.IMediaEventListener() {
        @Override
        public void onMediaEvent(String eventType, final NgnEventArgs args) {
            if (NgnMediaSessionEventArgs.ACTION_SESSION_EVENT.equals(eventType)
                    && args instanceof NgnMediaSessionEventArgs) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        handleMediaEvent((NgnMediaSessionEventArgs) args);
                    }
                });
            }
        }
    };

    public SipCall(SipPhone phone, String from, String to, IPhoneMgr.RouteType routeType, boolean isOutgoing) {
        super(phone, from, to);

        this.isOutgoing = isOutgoing;
        this.routeType = routeType;

        setCallState(isOutgoing ? HSCall.CallState.DIALING : HSCall.CallState.RINGING);

        // Both registrations made here are undone in release().
        phone.getNgnEngine().getSipService().addListener(sipEventListener);
        phone.getNgnEngine().getMediaService().addListener(mediaEventListener);
    }

    public void setCallId(long callId) {
        this.callId = callId;
    }

    /**
     * The caller's offer, from the INVITE of an incoming call.
     */
    public void setRemoteSdp(String sdp) {
        this.remoteSdp = sdp;
    }

    @Override
    public void setDisplayName(String name) {
        this.displayName = name;
    }

    /**
     * Creates the media session and asks for the local offer and the relay address. Without a
     * registration the call ends at once with cause 36.
     */
    @Override
    public void start() {
        if (IPhoneMgr.OnlineStatus.ONLINE != phone.getOnlineStatus()) {
            Logger.debug("start(), sip is not registered");
            hangup(36, false);
            return;
        }

        INgnMediaService mediaService = phone.getNgnEngine().getMediaService();
        mediaSessionId = mediaService.createMediaSessionWithMediaType(NgnMediaType.Audio,
                phone.getNgnEngine().getNetworkService().getLocalIP(false), isOutgoing, false, false);
        mediaService.fetchLocalOfferWithSessionId(mediaSessionId);

        new RelayAddressFetcher(this).startFetchAddress();
    }

    /**
     * Gathers the local candidates with the relay, if one was found, and starts the media device.
     */
    public void onRelayAddressReady(boolean ok, String ip, int tcpPort, int udpPort, int tlsPort) {
        Logger.debug("onRelayAddressReady(), ok = " + ok + ", ip = " + ip + ", udp port = " + udpPort);
        if (mediaSessionId < 0) {
            return;
        }
        flurryRecorder.addRelayFetchingDuration(this);

        MsNatContext context = new MsNatContext();
        if (ok) {
            context.setTURNServer(ip, udpPort, null, null);
        }
        INgnMediaService mediaService = phone.getNgnEngine().getMediaService();
        mediaService.gatherLocalTransportWithSessionId(mediaSessionId, context);

        if (mediaService.startMediaDevice(mediaSessionId, 8000F, 1) < 0) {
            CallFlurryRecorder.recordStartMediaDeviceFailedFlurry(isOutgoing);
        }
    }

    final void handleInviteEvent(NgnInviteEventArgs args) {
        if (callId < 0 || args.sessionId != callId || HSCall.CallState.IDLE == callState) {
            return;
        }
        Logger.debug("handleInviteEvent(), type = " + args.eventType + ", code = " + args.sipCode + ", phrase = "
                + args.phrase);
        switch (args.eventType) {
            case RINGING:
                if (isOutgoing && HSCall.CallState.DIALING == callState) {
                    setCallState(HSCall.CallState.RINGING);
                }
                break;
            case CONNECTED:
                // the callee answered: its answer is in the 200 OK
                if (isOutgoing) {
                    setCallState(HSCall.CallState.CONNECTING);
                    startMedia(args.sdp);
                }
                break;
            case TERMINATED:
                end(getDisconnectCause(args.sipCode));
                break;
            default:
                break;
        }
    }

    /**
     * A session that was answered, or an incoming one, ends as a remote hangup (2); a refused
     * INVITE ends with the cause its SIP status stands for.
     */
    private int getDisconnectCause(int sipCode) {
        if (!isOutgoing || HSCall.CallState.CONNECTING == callState || HSCall.CallState.ACTIVE == callState
                || HSCall.CallState.HOLD == callState) {
            return 2;
        }
        switch (sipCode) {
            case 486:
            case 600:
                return 21;
            case 603:
                return 3;
            case 404:
            case 484:
            case 604:
                return 35;
            case 480:
                return 24;
            case 402:
                return 27;
            case 403:
                return 36;
            case 408:
                return 19;
            case 488:
            case 606:
                return 22;
            case 503:
                return 32;
            default:
                return 23;
        }
    }

    final void handleMediaEvent(NgnMediaSessionEventArgs args) {
        // ignore events of other media sessions
        if (mediaSessionId < 0 || mediaSessionId != args.sessionId) {
            return;
        }

        switch (args.eventType) {
            case MS_EVENT_LOCAL_PAYLOAD_READY:
                localPayloadSdp = args.sdp;
                sendLocalSdp();
                break;
            case MS_EVENT_LOCAL_CANDIDATE_READY:
                localCandidates.append(args.sdp);
                isLocalCandidatesReady = true;
                sendLocalSdp();
                break;
            case MS_EVENT_REMOTE_PAYLOADS_MATCHED:
                flurryRecorder.addCallCodecFromSdp(args.sdp);
                break;
            case MS_EVENT_TRANSPORT_READY:
                flurryRecorder.addICEFirstCheckReadyTime(this);
                flurryRecorder.addCallICENatType(args.phrase);
                break;
            case MS_EVENT_MEDIA_READY:
                flurryRecorder.addCallMediaNatType(args.phrase);
                flurryRecorder.addCallMediaSetupTime(this);
                setCallState(HSCall.CallState.ACTIVE);
                break;
            case MS_EVENT_LOCAL_PAYLOAD_FAILED:
                fail(5);
                break;
            case MS_EVENT_REMOTE_PAYLOADS_NOT_MATCHED:
                fail(6);
                break;
            case MS_EVENT_MEDIA_FAILED:
                fail(20);
                break;
            case MS_EVENT_STREAM_DEACTIVE:
                fail(8);
                break;
        }
    }

    /**
     * An incoming call still ringing is rejected; any other is hung up. Both use the same cause.
     */
    private void fail(int cause) {
        if (!isOutgoing && HSCall.CallState.RINGING == callState) {
            reject(488, cause);
        } else {
            hangup(cause, true);
        }
    }

    /**
     * Sends the offer (outgoing INVITE) or the answer (incoming, once accepted) when both the
     * payloads and the local candidates are known, once.
     */
    private void sendLocalSdp() {
        if (isLocalSdpSent || localPayloadSdp == null || !isLocalCandidatesReady || (!isOutgoing && !isAccepted)) {
            return;
        }
        isLocalSdpSent = true;
        String sdp = localPayloadSdp + localCandidates;
        INgnSipService sipService = phone.getNgnEngine().getSipService();
        if (isOutgoing) {
            String localUri = Utils.getLocalPublicId(getLocalName());
            if (TextUtils.isEmpty(localUri)) {
                hangup(31, false);
                return;
            }
            if (!TextUtils.isEmpty(displayName)) {
                localUri = "\"" + displayName + "\" <" + localUri + ">";
            }
            String remoteUri = SipUtils.getRemoteUri(from, to, routeType,
                    EngineTigerImpl.getInstance().getConfig().getAppId().get());
            callId = sipService.makeCall(localUri, remoteUri, sdp);
            if (callId < 0) {
                hangup(36, false);
            }
        } else {
            sipService.acceptCall(callId, sdp);
        }
    }

    /**
     * Hands the remote offer or answer to the media engine, and its candidates to the transport.
     */
    private void startMedia(String sdp) {
        INgnMediaService mediaService = phone.getNgnEngine().getMediaService();
        mediaService.processRemoteOfferWithSessionId(mediaSessionId, sdp);
        StringBuilder candidates = new StringBuilder();
        for (String line : String.valueOf(sdp).split("\r\n")) {
            if (line.startsWith("a=candidate:")) {
                candidates.append(line).append("\r\n");
            }
        }
        mediaService.startTransportWithSessionId(mediaSessionId, candidates.toString());
        mediaService.startMediaSession(mediaSessionId);
    }

    @Override
    public void accept() {
        if (isOutgoing || HSCall.CallState.RINGING != callState) {
            return;
        }
        isAccepted = true;
        setCallState(HSCall.CallState.CONNECTING);
        startMedia(remoteSdp);
        sendLocalSdp();
    }

    @Override
    public void hangup() {
        hangup(1, true);
    }

    /**
     * No-op once IDLE, so the first cause recorded is kept.
     */
    final void hangup(int disconnectCause, boolean isNeeded2SendBye) {
        if (HSCall.CallState.IDLE != callState) {
            this.disconnectCause = disconnectCause;
            if (isNeeded2SendBye && callId >= 0) {
                phone.getNgnEngine().getSipService().hangUpCall(callId);
            }
            end(disconnectCause);
        }
    }

    @Override
    public void reject() {
        reject(603, 10);
    }

    /**
     * Declines an incoming call with the given SIP status; the call ends with the given cause.
     */
    public void reject(int sipCode, int disconnectCause) {
        if (HSCall.CallState.IDLE != callState) {
            phone.getNgnEngine().getSipService().rejectCall(callId, sipCode, sipCode == 603 ? "Decline" : "Not Acceptable Here");
            end(disconnectCause);
        }
    }

    private void end(int disconnectCause) {
        if (HSCall.CallState.IDLE != callState) {
            this.disconnectCause = disconnectCause;
            release();
            setCallState(HSCall.CallState.IDLE);
        }
    }

    private void release() {
        phone.getNgnEngine().getSipService().removeListener(sipEventListener);
        phone.getNgnEngine().getMediaService().removeListener(mediaEventListener);
        if (mediaSessionId >= 0) {
            INgnMediaService mediaService = phone.getNgnEngine().getMediaService();
            mediaService.stopTransportWithSessionId(mediaSessionId);
            mediaService.stopMediaSession(mediaSessionId);
            mediaService.stopMediaDevice(mediaSessionId);
            mediaService.destroyMediaSession(mediaSessionId);
            mediaSessionId = -1;
        }
    }

    /**
     * The media call toggles, so a call already in the requested state is left alone.
     */
    @Override
    public void hold(boolean isHold) {
        if ((isHold && callState != HSCall.CallState.ACTIVE) || (!isHold && callState != HSCall.CallState.HOLD)) {
            return;
        }
        if (phone.getNgnEngine().getMediaService().toggleHoldResumeWithSessionId(mediaSessionId) < 0) {
            return;
        }
        setCallState(isHold ? HSCall.CallState.HOLD : HSCall.CallState.ACTIVE);
    }

    @Override
    public void mute(boolean bMute) {
        if (phone.getNgnEngine().getMediaService().setMuteWithSessionId(mediaSessionId, bMute) >= 0) {
            isMute = bMute;
        }
    }

    @Override
    public void sendDTMF(int key) {
        phone.getNgnEngine().getMediaService().sendDTMFWithSessionId(mediaSessionId, key);
    }

    @Override
    public String getMediaState() {
        return mediaSessionId < 0 ? null : phone.getNgnEngine().getMediaService().fecthMediaStat(mediaSessionId);
    }
}
