/*
 * Stand-in (Google-only, no Smack counterpart): the Google session description
 * <description xmlns="http://www.google.com/session/phone" cver=".."> with its payload types (z), written
 * from XMPPCall and XMPPCallReceiver. Parsed by org.b.b.d.n.
 */
package org.b.b.c;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class y implements PacketExtension {
    public static final String a = "http://www.google.com/session/phone";
    public static final String b = "description";

    private List payloads = new ArrayList();
    private String version;

    public void a(List payloads) {
        this.payloads = payloads;
    }

    /** media version */
    public void a(String version) {
        this.version = version;
    }

    public List c() {
        return payloads;
    }

    public String d() {
        return version;
    }

    public String getElementName() {
        return b;
    }

    public String getNamespace() {
        return a;
    }

    public String toXML() {
        StringBuilder sb = new StringBuilder("<").append(b).append(" xmlns=\"").append(a).append("\"");
        if (version != null) {
            sb.append(" cver=\"").append(StringUtils.escapeForXML(version)).append("\"");
        }
        sb.append(">");
        for (Object payload : payloads) {
            sb.append(((z) payload).toXML());
        }
        return sb.append("</").append(b).append(">").toString();
    }
}
