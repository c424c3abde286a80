/* Stand-in: part of the doubango SIP/media engine (a native, customised copy that can't be had); only the members the code calls. */
package org.doubango.ngn.services;

import org.doubango.ngn.events.NgnEventArgs;
import org.doubango.ngn.media.NgnMediaType;
import org.doubango.ngn.model.MsNatContext;

public interface INgnMediaService {
    interface IMediaEventListener {
        void onMediaEvent(String eventType, NgnEventArgs args);
    }

    void addListener(IMediaEventListener listener);
    void removeListener(IMediaEventListener listener);

    long createMediaSessionWithMediaType(NgnMediaType type, String localIp, boolean outgoing, boolean video,
            boolean peerIsGoogleVoice);
    void fetchLocalOfferWithSessionId(long sessionId);
    void processRemoteOfferWithSessionId(long sessionId, String sdp);
    void startMediaSession(long sessionId);
    void stopMediaSession(long sessionId);
    int startMediaDevice(long sessionId, float rate, int channels);
    void stopMediaDevice(long sessionId);
    void destroyMediaSession(long sessionId);
    void gatherLocalTransportWithSessionId(long sessionId, MsNatContext context);
    void addUpdateRelayContextWithSessionId(long sessionId, MsNatContext context);
    void startTransportWithSessionId(long sessionId, String remoteCandidatesSdp);
    void addRemoteCandidatesWithSessionId(long sessionId, String remoteCandidatesSdp);
    void stopTransportWithSessionId(long sessionId);
    int toggleHoldResumeWithSessionId(long sessionId);
    int setMuteWithSessionId(long sessionId, boolean mute);
    boolean sendDTMFWithSessionId(long sessionId, int digit);
    /** Lines "name=value": fcur (frames in the jitter buffer), losspct (loss, tenths of a percent). */
    String fecthMediaStat(long sessionId);
}
