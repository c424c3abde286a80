/*
 * Stand-in (Google-only, no Smack counterpart): the provider of the Google session description (org.b.b.c.y)
 * with its payload types (org.b.b.c.z).
 */
package org.b.b.d;

import org.b.b.c.y;
import org.b.b.c.z;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;

public class n implements PacketExtensionProvider {
    public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
        y description = new y();
        description.a(parser.getAttributeValue("", "cver"));
        List payloads = new ArrayList();
        int depth = parser.getDepth();
        for (int event = parser.next(); !(event == XmlPullParser.END_TAG && parser.getDepth() == depth); event = parser.next()) {
            if (event == XmlPullParser.START_TAG && "payload-type".equals(parser.getName())) {
                z payload = new z();
                payload.a(Integer.parseInt(parser.getAttributeValue("", "id"))).a(parser.getAttributeValue("", "name"))
                        .b(Integer.parseInt(parser.getAttributeValue("", "clockrate")));
                payloads.add(payload);
            }
        }
        description.a(payloads);
        return description;
    }
}
