/*
 * Stand-in (Google-only, no Smack counterpart): the session protocol version extension
 * <version xmlns="google:session:version">1.0</version> that XMPPCall adds between two copies of the app.
 * Parsed by org.b.b.d.aa.
 */
package org.b.b.c;

import org.jivesoftware.smack.packet.PacketExtension;

public class ax implements PacketExtension {
    public static final String a = "version";
    public static final String b = "google:session:version";

    private String version;

    public void a(String version) {
        this.version = version;
    }

    public String getElementName() {
        return a;
    }

    public String getNamespace() {
        return b;
    }

    public String toXML() {
        return "<" + a + " xmlns=\"" + b + "\">" + (version == null ? "" : version) + "</" + a + ">";
    }
}
