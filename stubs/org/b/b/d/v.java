/*
 * Stand-in (no Smack 3.2.1 counterpart): the provider registered for <jingle xmlns="urn:xmpp:tmp:jingle">. The
 * app reads nothing from such an IQ, so it is kept as an IQ with its element skipped.
 */
package org.b.b.d;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class v implements IQProvider {
    public IQ parseIQ(XmlPullParser parser) throws Exception {
        int depth = parser.getDepth();
        while (!(parser.next() == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
            // skipped
        }
        return new IQ() {
            public String getChildElementXML() {
                return null;
            }
        };
    }
}
