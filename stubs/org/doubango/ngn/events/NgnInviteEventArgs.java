/* Stand-in: part of the doubango SIP/media engine (a native, customised copy that can't be had); only the members the code calls. */
package org.doubango.ngn.events;

public class NgnInviteEventArgs extends NgnEventArgs {
    public static final String ACTION_INVITE_EVENT = "org.doubango.ngn.events.NgnInviteEventArgs.ACTION_INVITE_EVENT";

    public NgnInviteEventTypes eventType;
    public long sessionId;
    public String from;
    public String to;
    public String sdp;
    /** The SIP status that ended or answered the session (TERMINATED: e.g. 486, 603, or 200 for a BYE). */
    public short sipCode;
    public String phrase;

    public NgnInviteEventArgs(NgnInviteEventTypes eventType, long sessionId, String from, String to, String sdp,
            short sipCode, String phrase) {
        this.eventType = eventType;
        this.sessionId = sessionId;
        this.from = from;
        this.to = to;
        this.sdp = sdp;
        this.sipCode = sipCode;
        this.phrase = phrase;
    }
}
