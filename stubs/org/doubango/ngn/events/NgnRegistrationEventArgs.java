/* Stand-in: part of the doubango SIP/media engine (a native, customised copy that can't be had); only the members the code calls. */
package org.doubango.ngn.events;

public class NgnRegistrationEventArgs extends NgnEventArgs {
    public static final String ACTION_REGISTRATION_EVENT = "org.doubango.ngn.events.NgnRegistrationEventArgs.ACTION_REGISTRATION_EVENT";

    public NgnRegistrationEventTypes eventType;
    public short sipCode;
    public String phrase;

    public NgnRegistrationEventArgs(NgnRegistrationEventTypes eventType, short sipCode, String phrase) {
        this.eventType = eventType;
        this.sipCode = sipCode;
        this.phrase = phrase;
    }
}
