/*
 * Stand-in: the obfuscated copy of Smack's Presence; hands on to the real one (Smack 3.2.1).
 */
package org.b.a.b;

import org.jivesoftware.smack.packet.Presence;

public class l extends j {
    public l(Presence.Type type) {
        super(new Presence(type));
    }

    l(Presence real) {
        super(real);
    }

    /** getType */
    public Presence.Type a() {
        return ((Presence) p).getType();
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
    public Presence.Mode d() {
        return ((Presence) p).getMode();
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
    public void a(Presence.Mode mode) {
        ((Presence) p).setMode(mode);
    }
}
