/*
 * Stand-in (Google-only, no Smack counterpart): the redirect <redirect xmlns="http://www.google.com/session">
 * xmpp:target</redirect> inside an error 302; c() gives the new target. Parsed by org.b.b.d.ad.
 */
package org.b.b.c;

import org.jivesoftware.smack.packet.PacketExtension;

public class bg implements PacketExtension {
    public static final String a = "redirect";
    public static final String b = "http://www.google.com/session";

    private final String target;

    public bg(String target) {
        this.target = target;
    }

    public String c() {
        return target.startsWith("xmpp:") ? target.substring(5) : target;
    }

    public String getElementName() {
        return a;
    }

    public String getNamespace() {
        return b;
    }

    public String toXML() {
        return "<" + a + " xmlns=\"" + b + "\">" + target + "</" + a + ">";
    }
}
