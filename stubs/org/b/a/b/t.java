/*
 * Stand-in: the obfuscated copy of Smack's RosterPacket; hands on to the real one (Smack 3.2.1).
 */
package org.b.a.b;

import org.jivesoftware.smack.packet.RosterPacket;

import java.util.ArrayList;
import java.util.Collection;

public class t extends d {
    public t() {
        super(new RosterPacket());
    }

    t(RosterPacket real) {
        super(real);
    }

    public String getChildElementXML() {
        return ((RosterPacket) p).getChildElementXML();
    }

    /** addRosterItem */
    public void a(RosterPacket.Item item) {
        ((RosterPacket) p).addRosterItem(item);
    }

    /** getRosterItemCount */
    public int b() {
        return ((RosterPacket) p).getRosterItemCount();
    }

    /** getRosterItems */
    public Collection<RosterPacket.Item> c() {
        return new ArrayList<RosterPacket.Item>(((RosterPacket) p).getRosterItems());
    }
}
