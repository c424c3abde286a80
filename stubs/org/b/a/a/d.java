/*
 * Stand-in: the obfuscated copy of Smack's PacketIDFilter, over the stand-in packet types.
 */
package org.b.a.a;

import org.b.a.b.j;

public class d implements c {
    private final String packetID;

    public d(String packetID) {
        this.packetID = packetID;
    }

    public boolean accept(j packet) {
        return packetID.equals(packet.getPacketID());
    }
}
