/*
 * Stand-in (Google-only, no Smack counterpart): the Google session IQ
 * <session xmlns="http://www.google.com/session" type=".." id="sid" initiator="..">, written from XMPPCall,
 * XMPPCallReceiver and CallEventFilter. Its extensions (description y, candidate w) travel inside <session>.
 * Sent as type set; parsed by org.b.b.d.o.
 */
package org.b.b.c;

import org.b.a.b.d;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;

public class u extends d {
    public static final String ELEMENT = "session";
    public static final String NAMESPACE = "http://www.google.com/session";

    private String sid;
    private String initiator;
    private v action;
    private String reason;

    public u() {
        setType(IQ.Type.SET);
    }

    /** session id */
    public void a(String sid) {
        this.sid = sid;
    }

    /** initiator */
    public void b(String initiator) {
        this.initiator = initiator;
    }

    public void a(v action) {
        this.action = action;
    }

    public v a() {
        return action;
    }

    public String b() {
        return sid;
    }

    /** the terminate reason text */
    public String d() {
        return reason;
    }

    public void c(String reason) {
        this.reason = reason;
    }

    public String getChildElementXML() {
        StringBuilder sb = new StringBuilder("<").append(ELEMENT).append(" xmlns=\"").append(NAMESPACE).append("\"");
        if (action != null) {
            sb.append(" type=\"").append(action).append("\"");
        }
        if (sid != null) {
            sb.append(" id=\"").append(StringUtils.escapeForXML(sid)).append("\"");
        }
        if (initiator != null) {
            sb.append(" initiator=\"").append(StringUtils.escapeForXML(initiator)).append("\"");
        }
        sb.append(">");
        for (PacketExtension extension : p.getExtensions()) {
            sb.append(extension.toXML());
        }
        if (reason != null) {
            sb.append("<reason>").append(StringUtils.escapeForXML(reason)).append("</reason>");
        }
        return sb.append("</").append(ELEMENT).append(">").toString();
    }
}
