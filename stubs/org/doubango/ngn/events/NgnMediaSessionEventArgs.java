/* Stand-in: part of the doubango SIP/media engine (a native, customised copy that can't be had); only the members the code calls. */
package org.doubango.ngn.events;

public class NgnMediaSessionEventArgs extends NgnEventArgs {
    public static final String ACTION_SESSION_EVENT = "org.doubango.ngn.events.NgnMediaSessionEventArgs.ACTION_SESSION_EVENT";

    public long sessionId;
    public NgnMediaSessionEventTypes eventType;
    public String sdp;
    public String phrase;

    public NgnMediaSessionEventArgs(long sessionId, NgnMediaSessionEventTypes eventType, String sdp, String phrase) {
        this.sessionId = sessionId;
        this.eventType = eventType;
        this.sdp = sdp;
        this.phrase = phrase;
    }
}
