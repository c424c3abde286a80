/*
 * Stand-in: the obfuscated copy of Smack's RosterPacket.Item; hands on to the real one (Smack 3.2.1).
 */
package org.b.a.b;

import org.jivesoftware.smack.packet.RosterPacket;

public class u {
    final RosterPacket.Item real;

    public u(String user, String name) {
        real = new RosterPacket.Item(user, name);
    }

    u(RosterPacket.Item real) {
        this.real = real;
    }

    /** getUser */
    public String a() {
        return real.getUser();
    }

    /** getName */
    public String b() {
        return real.getName();
    }

    /** getItemType */
    public RosterPacket.ItemType c() {
        return real.getItemType();
    }

    /** getItemStatus */
    public Object d() {
        return real.getItemStatus();
    }

    /** setItemType */
    public void a(RosterPacket.ItemType type) {
        real.setItemType(type);
    }
}
