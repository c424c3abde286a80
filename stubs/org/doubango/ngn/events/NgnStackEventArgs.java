/* Stand-in: part of the doubango SIP/media engine (a native, customised copy that can't be had); only the members the code calls. */
package org.doubango.ngn.events;

public class NgnStackEventArgs extends NgnEventArgs {
    public static final String ACTION_STACK_EVENT = "org.doubango.ngn.events.NgnStackEventArgs.ACTION_STACK_EVENT";

    public NgnStackEventTypes eventType;
    public String phrase;

    public NgnStackEventArgs(NgnStackEventTypes eventType, String phrase) {
        this.eventType = eventType;
        this.phrase = phrase;
    }
}
