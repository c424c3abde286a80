/*
 * Stand-in (Google-only, no Smack counterpart): the provider of the google:jingleinfo answer (org.b.b.c.t).
 */
package org.b.b.d;

import org.b.a.b.j;
import org.b.b.c.t;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class l implements IQProvider {
    public IQ parseIQ(XmlPullParser parser) throws Exception {
        t info = new t();
        String section = null;
        String token = null;
        int depth = parser.getDepth();
        for (int event = parser.next(); !(event == XmlPullParser.END_TAG && parser.getDepth() == depth); event = parser.next()) {
            if (event != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if ("stun".equals(name) || "relay".equals(name)) {
                section = name;
            } else if ("token".equals(name)) {
                token = parser.nextText();
            } else if ("server".equals(name) && "stun".equals(section)) {
                info.stun(parser.getAttributeValue("", "host"), Integer.parseInt(parser.getAttributeValue("", "udp")));
            } else if ("server".equals(name) && "relay".equals(section)) {
                info.relay(token, parser.getAttributeValue("", "host"));
            }
        }
        return (IQ) j.real(info);
    }
}
