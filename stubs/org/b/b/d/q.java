/*
 * Stand-in (Google-only, no Smack counterpart): the provider of the vcard-temp:x:update extension (org.b.b.c.ab).
 */
package org.b.b.d;

import org.b.b.c.ab;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

public class q implements PacketExtensionProvider {
    public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
        String hash = null;
        int depth = parser.getDepth();
        for (int event = parser.next(); !(event == XmlPullParser.END_TAG && parser.getDepth() == depth); event = parser.next()) {
            if (event == XmlPullParser.START_TAG && "photo".equals(parser.getName())) {
                hash = parser.nextText();
            }
        }
        return new ab(hash);
    }
}
