/* Stand-in: the media service of the doubango engine (a native, customised copy that can't be had); only the members
 * the code calls. It negotiates codecs from the SDP it is given and reports the session events in the order the
 * engine does, but binds no socket and moves no audio, so its statistics stay at zero. */
package org.doubango.ngn.services.impl;

import org.doubango.ngn.events.NgnMediaSessionEventArgs;
import org.doubango.ngn.events.NgnMediaSessionEventTypes;
import org.doubango.ngn.media.NgnMediaType;
import org.doubango.ngn.model.MsNatContext;
import org.doubango.ngn.services.INgnMediaService;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;

public class NgnMediaService implements INgnMediaService {
    /** The codecs this engine offers, in order of preference. */
    private static final String[] CODECS = {"a=rtpmap:0 PCMU/8000", "a=rtpmap:8 PCMA/8000"};
    private static final int RTP_PORT = 7078;

    private static class Session {
        String localIp;
        boolean matched, started, transportStarted, ready, held;
        MsNatContext nat;
        /** The pair the transport uses, "[local <type> <ip> <port> remote <type> <ip> <port>]". */
        String pair;
    }

    private final List<IMediaEventListener> listeners = new CopyOnWriteArrayList<IMediaEventListener>();
    private final Map<Long, Session> sessions = new ConcurrentHashMap<Long, Session>();
    private final AtomicLong lastId = new AtomicLong();
    private final Executor engineThread;

    public NgnMediaService(Executor engineThread) {
        this.engineThread = engineThread;
    }

    private void fire(long id, NgnMediaSessionEventTypes type, String sdp, String phrase) {
        final NgnMediaSessionEventArgs args = new NgnMediaSessionEventArgs(id, type, sdp, phrase);
        engineThread.execute(new Runnable() {
            public void run() {
                for (IMediaEventListener l : listeners) {
                    l.onMediaEvent(NgnMediaSessionEventArgs.ACTION_SESSION_EVENT, args);
                }
            }
        });
    }

    @Override
    public void addListener(IMediaEventListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(IMediaEventListener listener) {
        listeners.remove(listener);
    }

    @Override
    public long createMediaSessionWithMediaType(NgnMediaType type, String localIp, boolean outgoing, boolean video,
            boolean peerIsGoogleVoice) {
        Session s = new Session();
        s.localIp = localIp;
        long id = lastId.incrementAndGet();
        sessions.put(id, s);
        return id;
    }

    @Override
    public void fetchLocalOfferWithSessionId(long id) {
        Session s = sessions.get(id);
        if (s == null) {
            return;
        }
        StringBuilder sdp = new StringBuilder("v=0\r\nc=IN IP4 " + s.localIp + "\r\nm=audio " + RTP_PORT + " RTP/AVP 0 8\r\n");
        for (String codec : CODECS) {
            sdp.append(codec).append("\r\n");
        }
        fire(id, NgnMediaSessionEventTypes.MS_EVENT_LOCAL_PAYLOAD_READY, sdp.toString(), null);
    }

    /** Keeps the remote rtpmap lines whose codec this engine has. */
    @Override
    public void processRemoteOfferWithSessionId(long id, String sdp) {
        Session s = sessions.get(id);
        if (s == null) {
            return;
        }
        StringBuilder matched = new StringBuilder();
        for (String line : String.valueOf(sdp).split("\r\n")) {
            for (String codec : CODECS) {
                // Only rtpmap lines are matched, by their codec suffix such as " PCMU/8000". SDP
                // lets the static payload types 0 and 8 stand on the m= line with no rtpmap line,
                // so an offer written that way comes out NOT_MATCHED in this stub, although it
                // lists codecs this engine offers.
                if (line.startsWith("a=rtpmap:") && line.endsWith(codec.substring(codec.indexOf(' ')))) {
                    matched.append(line).append("\r\n");
                }
            }
        }
        s.matched = matched.length() > 0;
        fire(id, s.matched ? NgnMediaSessionEventTypes.MS_EVENT_REMOTE_PAYLOADS_MATCHED
                : NgnMediaSessionEventTypes.MS_EVENT_REMOTE_PAYLOADS_NOT_MATCHED, matched.toString(), null);
        checkReady(id, s);
    }

    @Override
    public void startMediaSession(long id) {
        Session s = sessions.get(id);
        if (s != null) {
            s.started = true;
            checkReady(id, s);
        }
    }

    /** Media is up once the codecs matched, the session started and the transport started. */
    private void checkReady(long id, Session s) {
        if (s.matched && s.started && s.transportStarted && !s.ready) {
            s.ready = true;
            fire(id, NgnMediaSessionEventTypes.MS_EVENT_MEDIA_READY, null, s.pair);
        }
    }

    @Override
    public void stopMediaSession(long id) {
        Session s = sessions.get(id);
        if (s != null) {
            s.started = false;
        }
    }

    @Override
    public int startMediaDevice(long id, float rate, int channels) {
        return sessions.containsKey(id) ? 0 : -1;
    }

    @Override
    public void stopMediaDevice(long id) {
    }

    @Override
    public void destroyMediaSession(long id) {
        sessions.remove(id);
    }

    /** A host candidate, and a relay one once a TURN server is known. */
    @Override
    public void gatherLocalTransportWithSessionId(long id, MsNatContext context) {
        Session s = sessions.get(id);
        if (s == null) {
            return;
        }
        s.nat = context;
        String sdp = "a=candidate:1 1 UDP 2130706431 " + s.localIp + " " + RTP_PORT + " typ host " + s.localIp + " "
                + RTP_PORT + "\r\n";
        fire(id, NgnMediaSessionEventTypes.MS_EVENT_LOCAL_CANDIDATE_READY, sdp + relayCandidate(s), null);
    }

    private static String relayCandidate(Session s) {
        if (s.nat == null || s.nat.turnHost == null) {
            return "";
        }
        return "a=candidate:3 1 UDP 16777215 " + s.nat.turnHost + " " + s.nat.turnPort + " typ relay " + s.localIp
                + " " + RTP_PORT + "\r\n";
    }

    @Override
    public void addUpdateRelayContextWithSessionId(long id, MsNatContext context) {
        Session s = sessions.get(id);
        if (s == null) {
            return;
        }
        boolean gathered = s.nat != null;
        s.nat = context;
        if (gathered && context.turnHost != null) {
            fire(id, NgnMediaSessionEventTypes.MS_EVENT_LOCAL_CANDIDATE_READY, relayCandidate(s), null);
        }
    }

    @Override
    public void startTransportWithSessionId(long id, String remoteCandidatesSdp) {
        Session s = sessions.get(id);
        if (s == null) {
            return;
        }
        s.transportStarted = true;
        // the remote side of the pair: its first candidate ("a=candidate:f c UDP prio ip port typ type ..."), if any
        String remote = "host 0.0.0.0 0";
        for (String line : String.valueOf(remoteCandidatesSdp).split("\r\n")) {
            String[] f = line.startsWith("a=candidate:") ? line.substring(12).split(" ") : new String[0];
            if (f.length >= 8) {
                remote = f[7] + " " + f[4] + " " + f[5];
                break;
            }
        }
        s.pair = "[local host " + s.localIp + " " + RTP_PORT + " remote " + remote + "]";
        fire(id, NgnMediaSessionEventTypes.MS_EVENT_TRANSPORT_READY, null, s.pair);
        checkReady(id, s);
    }

    @Override
    public void addRemoteCandidatesWithSessionId(long id, String remoteCandidatesSdp) {
    }

    @Override
    public void stopTransportWithSessionId(long id) {
        Session s = sessions.get(id);
        if (s != null) {
            s.transportStarted = false;
        }
    }

    @Override
    public int toggleHoldResumeWithSessionId(long id) {
        Session s = sessions.get(id);
        if (s == null) {
            return -1;
        }
        s.held = !s.held;
        return 0;
    }

    @Override
    public int setMuteWithSessionId(long id, boolean mute) {
        return sessions.containsKey(id) ? 0 : -1;
    }

    @Override
    public boolean sendDTMFWithSessionId(long id, int digit) {
        return sessions.containsKey(id);
    }

    /** No audio moves, so nothing is buffered and nothing is lost. */
    @Override
    public String fecthMediaStat(long id) {
        return sessions.containsKey(id) ? "fcur=0\nlosspct=0" : null;
    }
}
