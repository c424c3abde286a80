/*
 * Stand-in: the obfuscated copy of smackx's VCard; hands on to the real one (smackx 3.2.1).
 */
package org.b.b.c;

import org.b.a.c_2;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.packet.VCard;

public class bo {
    private final VCard real = new VCard();

    /** load(connection, user) */
    public void a(c_2 connection, String user) throws XMPPException {
        real.load(c_2.real(connection), user);
    }

    /** getAvatar */
    public byte[] a() {
        return real.getAvatar();
    }

    /** getAvatarHash */
    public String b() {
        return real.getAvatarHash();
    }

    /** getField */
    public String a(String field) {
        return real.getField(field);
    }
}
