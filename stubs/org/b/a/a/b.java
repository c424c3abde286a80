/*
 * Stand-in: the obfuscated copy of Smack's IQTypeFilter, over the stand-in packet types.
 */
package org.b.a.a;

import org.b.a.b.d;
import org.b.a.b.e;
import org.b.a.b.j;

public class b implements c {
    private final e type;

    public b(e type) {
        this.type = type;
    }

    public boolean accept(j packet) {
        return packet instanceof d && ((d) packet).getType() == type;
    }
}
