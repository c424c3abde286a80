/*
 * Stand-in: the obfuscated copy of Smack's IQTypeFilter, over the stand-in packet types.
 */
package org.b.a.a;

import org.b.a.b.d;
import org.b.a.b.j;
import org.jivesoftware.smack.packet.IQ;

public class b implements c {
    private final IQ.Type type;

    public b(IQ.Type type) {
        this.type = type;
    }

    public boolean accept(j packet) {
        return packet instanceof d && ((d) packet).getType() == type;
    }
}
