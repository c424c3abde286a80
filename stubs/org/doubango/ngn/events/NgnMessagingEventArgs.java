/* Stand-in: part of the doubango SIP/media engine (a native, customised copy that can't be had); only the members the code calls. */
package org.doubango.ngn.events;

public class NgnMessagingEventArgs extends NgnEventArgs {
    public static final String ACTION_MESSAGING_EVENT = "org.doubango.ngn.events.NgnMessagingEventArgs.ACTION_MESSAGING_EVENT";

    public NgnMessagingEventTypes eventType;
    public long sessionId;
    public String from;
    public String to;
    /** "EEE, dd MMM yyyy HH:mm:ss z", as in the Date header. */
    public String date;
    public String contentType;
    public String phrase;
    public byte[] payload;

    public NgnMessagingEventArgs(NgnMessagingEventTypes eventType, long sessionId, String from, String to,
            String date, String contentType, String phrase, byte[] payload) {
        this.eventType = eventType;
        this.sessionId = sessionId;
        this.from = from;
        this.to = to;
        this.date = date;
        this.contentType = contentType;
        this.phrase = phrase;
        this.payload = payload;
    }

    @Override
    public String toString() {
        return "NgnMessagingEventArgs{" + eventType + ", sessionId=" + sessionId + ", from=" + from + ", to=" + to
                + ", date=" + date + ", contentType=" + contentType + ", phrase=" + phrase + "}";
    }
}
