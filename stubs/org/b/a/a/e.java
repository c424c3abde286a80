/*
 * Stand-in: the obfuscated copy of Smack's PacketTypeFilter, over the stand-in packet types.
 */
package org.b.a.a;

import org.b.a.b.j;

public class e implements c {
    private final Class type;

    public e(Class type) {
        this.type = type;
    }

    public boolean accept(j packet) {
        return type.isInstance(packet);
    }
}
