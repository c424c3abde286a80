/*
 * Stand-in (Google-only, no Smack counterpart): the provider of the Google session IQ (org.b.b.c.u) for the real
 * Smack 3.2.1 parser. Reads type, id and initiator, the description (n) and candidate (m) inside, and a
 * terminate reason's text.
 */
package org.b.b.d;

import org.b.a.b.j;
import org.b.b.c.u;
import org.b.b.c.v;
import org.b.b.c.w;
import org.b.b.c.y;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.xmlpull.v1.XmlPullParser;

public class o implements IQProvider {
    public IQ parseIQ(XmlPullParser parser) throws Exception {
        u session = new u();
        String type = parser.getAttributeValue("", "type");
        if (type != null) {
            for (v action : v.values()) {
                if (action.toString().equals(type)) {
                    session.a(action);
                }
            }
        }
        session.a(parser.getAttributeValue("", "id"));
        session.b(parser.getAttributeValue("", "initiator"));
        int depth = parser.getDepth();
        StringBuilder reason = new StringBuilder();
        for (int event = parser.next(); !(event == XmlPullParser.END_TAG && parser.getDepth() == depth); event = parser.next()) {
            if (event == XmlPullParser.START_TAG && parser.getDepth() == depth + 1) {
                String name = parser.getName();
                if (w.a.equals(name)) {
                    session.addExtension(new m().parseExtension(parser));
                } else if (y.b.equals(name)) {
                    session.addExtension(new n().parseExtension(parser));
                } else {
                    session.addExtension(PacketParserUtils.parsePacketExtension(name, parser.getNamespace(), parser));
                }
            } else if (event == XmlPullParser.TEXT) {
                reason.append(parser.getText());
            } else if (event == XmlPullParser.START_TAG && reason.length() > 0) {
                reason.append(' ');
            }
        }
        if (reason.toString().trim().length() > 0) {
            session.c(reason.toString().trim());
        }
        return (IQ) j.real(session);
    }
}
