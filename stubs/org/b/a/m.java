/*
 * Stand-in: the obfuscated copy of Smack's PacketListener.
 */
package org.b.a;

import org.b.a.b.j;

public interface m {
    void processPacket(j packet);
}
