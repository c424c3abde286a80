/*
 * Stand-in (Google-only, no Smack counterpart): the provider of the Google session candidate (org.b.b.c.w).
 */
package org.b.b.d;

import org.b.b.c.w;
import org.b.b.c.x;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

public class m implements PacketExtensionProvider {
    public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
        w candidate = new w();
        candidate.a(parser.getAttributeValue("", "address")).b(parser.getAttributeValue("", "name"))
                .c(parser.getAttributeValue("", "username")).d(parser.getAttributeValue("", "password"))
                .e(parser.getAttributeValue("", "protocol")).f(parser.getAttributeValue("", "network"));
        String port = parser.getAttributeValue("", "port");
        String preference = parser.getAttributeValue("", "preference");
        String generation = parser.getAttributeValue("", "generation");
        String type = parser.getAttributeValue("", "type");
        if (port != null) {
            candidate.a(Integer.parseInt(port));
        }
        if (preference != null) {
            candidate.a(Float.parseFloat(preference));
        }
        if (generation != null) {
            candidate.b(Integer.parseInt(generation));
        }
        if (type != null) {
            candidate.a(x.valueOf(type));
        }
        int depth = parser.getDepth();
        while (!(parser.next() == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
            // skip to the end of the element
        }
        return candidate;
    }
}
