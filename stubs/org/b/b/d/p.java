/*
 * Stand-in (Google-only, no Smack counterpart): the provider of the new-mail IQ (org.b.b.c.aa).
 */
package org.b.b.d;

import org.b.a.b.j;
import org.b.b.c.aa;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class p implements IQProvider {
    public IQ parseIQ(XmlPullParser parser) throws Exception {
        int depth = parser.getDepth();
        while (!(parser.next() == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
            // the notice carries nothing the client reads
        }
        return (IQ) j.real(new aa());
    }
}
