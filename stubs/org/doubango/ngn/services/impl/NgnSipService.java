/* Stand-in: the SIP service of the doubango engine (a native, customised copy that can't be had); only the members
 * the code calls. No socket: REGISTER is checked against the subscribers the home network holds, MESSAGEs sent are
 * kept in sentMessages, and the far end of a call or chat is driven by a test through the remote*() methods. */
package org.doubango.ngn.services.impl;

import org.doubango.ngn.events.NgnEventArgs;
import org.doubango.ngn.events.NgnInviteEventArgs;
import org.doubango.ngn.events.NgnInviteEventTypes;
import org.doubango.ngn.events.NgnMessagingEventArgs;
import org.doubango.ngn.events.NgnMessagingEventTypes;
import org.doubango.ngn.events.NgnRegistrationEventArgs;
import org.doubango.ngn.events.NgnRegistrationEventTypes;
import org.doubango.ngn.services.INgnSipService;
import org.doubango.ngn.sip.NgnSipPrefrences;
import org.doubango.ngn.sip.NgnSipSession.ConnectionState;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;

public class NgnSipService implements INgnSipService {
    /**
     * The home network's subscribers (what its HSS holds): account id to password. A private identity
     * "<account id>.<app id>@<domain>" names its account by the part before the first '.'.
     */
    private static final Map<String, String> subscribers = new ConcurrentHashMap<String, String>();

    public static class CallSession {
        public final long id;
        public final String from;
        public final String to;
        public final boolean incoming;
        /** The offer (outgoing) or answer (incoming) this side sent. */
        public volatile String localSdp;

        CallSession(long id, String from, String to, boolean incoming, String localSdp) {
            this.id = id;
            this.from = from;
            this.to = to;
            this.incoming = incoming;
            this.localSdp = localSdp;
        }
    }

    /** A MESSAGE as it left this side. */
    public static class SentMessage {
        public final long id;
        public final String from, to, body, contentType, subject;

        SentMessage(long id, String from, String to, String body, String contentType, String subject) {
            this.id = id;
            this.from = from;
            this.to = to;
            this.body = body;
            this.contentType = contentType;
            this.subject = subject;
        }
    }

    public final List<SentMessage> sentMessages = new CopyOnWriteArrayList<SentMessage>();

    private final List<ISipEventListener> listeners = new CopyOnWriteArrayList<ISipEventListener>();
    private final Map<Long, CallSession> calls = new ConcurrentHashMap<Long, CallSession>();
    private final AtomicLong lastSessionId = new AtomicLong();
    private final Executor engineThread;
    private final NgnSipPrefrences preferences = new NgnSipPrefrences();
    private volatile ConnectionState registrationState = ConnectionState.NONE;
    private volatile CallSession lastCall;

    public NgnSipService(Executor engineThread) {
        this.engineThread = engineThread;
    }

    public static void addSubscriber(String accountId, String password) {
        subscribers.put(accountId, password);
    }

    public static void removeSubscriber(String accountId) {
        subscribers.remove(accountId);
    }

    private static String accountId(String impi) {
        String user = String.valueOf(impi).split("@")[0];
        return user.indexOf('.') < 0 ? user : user.substring(0, user.indexOf('.'));
    }

    private void fire(final String action, final NgnEventArgs args) {
        engineThread.execute(new Runnable() {
            public void run() {
                for (ISipEventListener l : listeners) {
                    l.onSipEvent(action, args);
                }
            }
        });
    }

    private void fireInvite(NgnInviteEventTypes type, CallSession s, String sdp, int code, String phrase) {
        fire(NgnInviteEventArgs.ACTION_INVITE_EVENT,
                new NgnInviteEventArgs(type, s.id, s.from, s.to, sdp, (short) code, phrase));
    }

    private void fireRegistration(final NgnRegistrationEventTypes type, final int code, final String phrase) {
        for (ISipEventListener l : listeners) {
            l.onSipEvent(NgnRegistrationEventArgs.ACTION_REGISTRATION_EVENT,
                    new NgnRegistrationEventArgs(type, (short) code, phrase));
        }
    }

    @Override
    public void addListener(ISipEventListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(ISipEventListener listener) {
        listeners.remove(listener);
    }

    @Override
    public ConnectionState getRegistrationState() {
        return registrationState;
    }

    @Override
    public NgnSipPrefrences getDefaultSipPreference() {
        return preferences;
    }

    /** REGISTRATION_INPROGRESS, then OK (state CONNECTED) or NOK 403 for an unknown identity or a wrong password. */
    @Override
    public boolean register(final NgnSipPrefrences pref) {
        registrationState = ConnectionState.CONNECTING;
        engineThread.execute(new Runnable() {
            public void run() {
                fireRegistration(NgnRegistrationEventTypes.REGISTRATION_INPROGRESS, 100, "Trying");
                String password = subscribers.get(accountId(pref.getIMPI()));
                if (password == null) {
                    registrationState = ConnectionState.NONE;
                    fireRegistration(NgnRegistrationEventTypes.REGISTRATION_NOK, 403, "Forbidden - HSS User Unknown");
                } else if (!password.equals(pref.getPassword())) {
                    registrationState = ConnectionState.NONE;
                    fireRegistration(NgnRegistrationEventTypes.REGISTRATION_NOK, 403,
                            "Forbidden - UE use bad password or header to SCSCF");
                } else {
                    registrationState = ConnectionState.CONNECTED;
                    fireRegistration(NgnRegistrationEventTypes.REGISTRATION_OK, 200, "OK");
                }
            }
        });
        return true;
    }

    @Override
    public boolean unRegister() {
        // No REGISTER goes out and no event is fired: the state drops to NONE at once. In SIP,
        // de-registering is a REGISTER with expiry zero that the registrar has to answer.
        registrationState = ConnectionState.NONE;
        return true;
    }

    @Override
    public boolean reRegister() {
        return registrationState == ConnectionState.CONNECTED;
    }

    @Override
    public long sendOptions() {
        // Only hands out a fresh id while registered. No OPTIONS is sent and no response event
        // follows, whereas a SIP OPTIONS request is answered by the proxy.
        return registrationState == ConnectionState.CONNECTED ? lastSessionId.incrementAndGet() : -1;
    }

    /** SUCCESS for the returned session while registered; FAILURE 403 otherwise. */
    @Override
    public long sendTextMessage(String localUri, String remoteUri, String body, String contentType, String subject) {
        long id = lastSessionId.incrementAndGet();
        boolean registered = registrationState == ConnectionState.CONNECTED;
        if (registered) {
            sentMessages.add(new SentMessage(id, localUri, remoteUri, body, contentType, subject));
        }
        fire(NgnMessagingEventArgs.ACTION_MESSAGING_EVENT, new NgnMessagingEventArgs(
                registered ? NgnMessagingEventTypes.SUCCESS : NgnMessagingEventTypes.FAILURE, id, localUri, remoteUri,
                date(), contentType, registered ? "OK" : "Forbidden - Orig user not registered", null));
        return id;
    }

    @Override
    public long makeCall(String localUri, String remoteUri, String sdp) {
        if (registrationState != ConnectionState.CONNECTED) {
            return -1;
        }
        CallSession s = new CallSession(lastSessionId.incrementAndGet(), localUri, remoteUri, false, sdp);
        calls.put(s.id, s);
        lastCall = s;
        fireInvite(NgnInviteEventTypes.INPROGRESS, s, null, 100, "Trying");
        return s.id;
    }

    @Override
    public boolean acceptCall(long sessionId, String sdp) {
        CallSession s = calls.get(sessionId);
        if (s == null || !s.incoming) {
            return false;
        }
        s.localSdp = sdp;
        fireInvite(NgnInviteEventTypes.CONNECTED, s, null, 200, "OK");
        return true;
    }

    @Override
    public boolean hangUpCall(long sessionId) {
        // No CANCEL or BYE is sent. The session is dropped and TERMINATED 200 is fired straight
        // away, without the far end's response that a SIP exchange waits for.
        CallSession s = calls.remove(sessionId);
        if (s != null) {
            fireInvite(NgnInviteEventTypes.TERMINATED, s, null, 200, "Call terminated");
        }
        return s != null;
    }

    @Override
    public boolean rejectCall(long sessionId, int sipCode, String phrase) {
        CallSession s = calls.remove(sessionId);
        if (s != null) {
            fireInvite(NgnInviteEventTypes.TERMINATED, s, null, sipCode, phrase);
        }
        return s != null;
    }

    @Override
    public Object getCallSession(long sessionId) {
        return calls.get(sessionId);
    }

    public CallSession getLastCall() {
        return lastCall;
    }

    private static String date() {
        SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(new Date());
    }

    // The far end, driven by a test.

    /** An INVITE arrives from remoteUri for localUri, with the caller's offer. Returns its session id. */
    public long remoteInvite(String remoteUri, String localUri, String sdp) {
        CallSession s = new CallSession(lastSessionId.incrementAndGet(), remoteUri, localUri, true, null);
        calls.put(s.id, s);
        lastCall = s;
        fireInvite(NgnInviteEventTypes.INCOMING, s, sdp, 0, "INVITE");
        return s.id;
    }

    public void remoteRing(long sessionId) {
        CallSession s = calls.get(sessionId);
        if (s != null) {
            fireInvite(NgnInviteEventTypes.RINGING, s, null, 180, "Ringing");
        }
    }

    /** 200 OK to our INVITE, with the callee's answer. */
    public void remoteAnswer(long sessionId, String sdp) {
        CallSession s = calls.get(sessionId);
        if (s != null) {
            fireInvite(NgnInviteEventTypes.CONNECTED, s, sdp, 200, "OK");
        }
    }

    /** The far end ends the session: a final error to our INVITE (e.g. 486 Busy Here), its CANCEL (487) or BYE (200). */
    public void remoteEnd(long sessionId, int sipCode, String phrase) {
        CallSession s = calls.remove(sessionId);
        if (s != null) {
            fireInvite(NgnInviteEventTypes.TERMINATED, s, null, sipCode, phrase);
        }
    }

    /** A MESSAGE arrives from remoteUri for localUri. */
    public void remoteMessage(String remoteUri, String localUri, String contentType, byte[] payload) {
        fire(NgnMessagingEventArgs.ACTION_MESSAGING_EVENT, new NgnMessagingEventArgs(NgnMessagingEventTypes.INCOMING,
                lastSessionId.incrementAndGet(), remoteUri, localUri, date(), contentType, "MESSAGE", payload));
    }
}
