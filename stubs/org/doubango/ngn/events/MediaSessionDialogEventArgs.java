/* Stand-in: part of the doubango SIP/media engine (a native, customised copy that can't be had); only the members the code calls. */
package org.doubango.ngn.events;

public class MediaSessionDialogEventArgs extends NgnEventArgs {
    public static final String ACTION_DIALOG_TIMEOUT_EVENT = "org.doubango.ngn.events.MediaSessionDialogEventArgs.ACTION_DIALOG_TIMEOUT_EVENT";

    public MediaSessionDialogEventTypes eventType;
    public String phrase;

    public MediaSessionDialogEventArgs(MediaSessionDialogEventTypes eventType, String phrase) {
        this.eventType = eventType;
        this.phrase = phrase;
    }
}
