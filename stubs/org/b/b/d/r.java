/*
 * Stand-in (Google-only, no Smack counterpart): the provider of the Google caps extension (org.b.b.c.ac).
 */
package org.b.b.d;

import org.b.b.c.ac;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

public class r implements PacketExtensionProvider {
    public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
        String ext = parser.getAttributeValue("", "ext");
        int depth = parser.getDepth();
        while (!(parser.next() == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
            // empty element
        }
        return new ac(ext);
    }
}
