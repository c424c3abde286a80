/*
 * Stand-in: the obfuscated copy of Smack's PacketFilter, applied to the stand-in packet types.
 */
package org.b.a.a;

import org.b.a.b.j;

public interface c {
    boolean accept(j packet);
}
