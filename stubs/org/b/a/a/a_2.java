/*
 * Stand-in: the obfuscated copy of Smack's AndFilter, over the stand-in packet types.
 */
package org.b.a.a;

import org.b.a.b.j;

public class a_2 implements c {
    private final c first;
    private final c second;

    public a_2(c first, c second) {
        this.first = first;
        this.second = second;
    }

    public boolean accept(j packet) {
        return first.accept(packet) && second.accept(packet);
    }
}
