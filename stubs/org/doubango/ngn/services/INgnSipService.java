/* Stand-in: part of the doubango SIP/media engine (a native, customised copy that can't be had); only the members the code calls. */
package org.doubango.ngn.services;

import org.doubango.ngn.events.NgnEventArgs;
import org.doubango.ngn.sip.NgnSipPrefrences;
import org.doubango.ngn.sip.NgnSipSession;

public interface INgnSipService {
    interface ISipEventListener {
        void onSipEvent(String action, NgnEventArgs args);
    }

    void addListener(ISipEventListener listener);
    void removeListener(ISipEventListener listener);

    NgnSipSession.ConnectionState getRegistrationState();
    NgnSipPrefrences getDefaultSipPreference();
    boolean register(NgnSipPrefrences preferences);
    boolean unRegister();
    boolean reRegister();
    /** Sends an OPTIONS to the proxy; returns its session id. */
    long sendOptions();

    /** Sends a MESSAGE; returns the session id that its SUCCESS or FAILURE event carries. */
    long sendTextMessage(String localUri, String remoteUri, String body, String contentType, String subject);

    /** Sends an INVITE with the given offer; returns the call session id (its events carry it). */
    long makeCall(String localUri, String remoteUri, String sdp);
    /** Answers an incoming INVITE (200 OK) with the given answer. */
    boolean acceptCall(long sessionId, String sdp);
    /** CANCEL or BYE, whichever the session is in. */
    boolean hangUpCall(long sessionId);
    boolean rejectCall(long sessionId, int sipCode, String phrase);
    Object getCallSession(long sessionId);
}
