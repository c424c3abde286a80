/*
 * Stand-in (Google-only, no Smack counterpart): the provider of the redirect extension (org.b.b.c.bg).
 */
package org.b.b.d;

import org.b.b.c.bg;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

public class ad implements PacketExtensionProvider {
    public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
        return new bg(parser.nextText().trim());
    }
}
