/*
 * Stand-in: the obfuscated copy of Smack's PacketCollector; hands on to the real one (Smack 3.2.1).
 */
package org.b.a;

import org.b.a.b.j;
import org.jivesoftware.smack.PacketCollector;

public class k {
    private final PacketCollector real;

    k(PacketCollector real) {
        this.real = real;
    }

    /** nextResult(timeout) */
    public j a(long timeout) {
        return j.wrap(real.nextResult(timeout));
    }

    /** cancel */
    public void a() {
        real.cancel();
    }
}
