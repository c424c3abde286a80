/*
 * Stand-in (Google-only, no Smack counterpart): the Google client caps <c xmlns="http://jabber.org/protocol/caps"
 * node ver ext/>. new ac() is what this client announces (voice); c() tells whether a peer's caps offer voice.
 * Parsed by org.b.b.d.r.
 */
package org.b.b.c;

import org.jivesoftware.smack.packet.PacketExtension;

public class ac implements PacketExtension {
    private final String ext;

    public ac() {
        this("voice-v1");
    }

    public ac(String ext) {
        this.ext = ext;
    }

    /** callable (voice) */
    public boolean c() {
        return ext != null && (" " + ext + " ").contains(" voice-v1 ");
    }

    public String getElementName() {
        return "c";
    }

    public String getNamespace() {
        return "http://jabber.org/protocol/caps";
    }

    public String toXML() {
        return "<c xmlns=\"http://jabber.org/protocol/caps\" node=\"http://www.google.com/xmpp/client/caps\" ver=\"1.0\""
                + (ext == null ? "" : " ext=\"" + ext + "\"") + "/>";
    }
}
