/*
 * Stand-in: the obfuscated copy of Smack's Presence; hands on to the real one (Smack 3.2.1).
 */
package org.b.a.b;

import org.jivesoftware.smack.packet.Presence;

public class l extends j {
    public l(n type) {
        super(new Presence(Presence.Type.valueOf(type.name())));
    }

    l(Presence real) {
        super(real);
    }

    /** getType */
    public n a() {
        return n.valueOf(((Presence) p).getType().name());
    }

    /** getStatus */
    public String b() {
        return ((Presence) p).getStatus();
    }

    /** getPriority */
    public int c() {
        return ((Presence) p).getPriority();
    }

    /** getMode */
    public m d() {
        Presence.Mode mode = ((Presence) p).getMode();
        return mode == null ? null : m.valueOf(mode.name());
    }

    /** setPriority */
    public void a(int priority) {
        ((Presence) p).setPriority(priority);
    }

    /** setStatus */
    public void a(String status) {
        ((Presence) p).setStatus(status);
    }

    /** setMode */
    public void a(m mode) {
        ((Presence) p).setMode(Presence.Mode.valueOf(mode.name()));
    }
}
