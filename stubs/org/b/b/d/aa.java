/*
 * Stand-in (Google-only, no Smack counterpart): the provider of the session protocol version extension
 * (org.b.b.c.ax).
 */
package org.b.b.d;

import org.b.b.c.ax;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

public class aa implements PacketExtensionProvider {
    public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
        ax version = new ax();
        version.a(parser.nextText());
        return version;
    }
}
