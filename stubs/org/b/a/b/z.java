/*
 * Stand-in: the obfuscated copy of Smack's XMPPError; hands on to the real one (Smack 3.2.1).
 */
package org.b.a.b;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.XMPPError;

public class z {
    private final XMPPError real;

    public z(XMPPError real) {
        this.real = real;
    }

    /** getCode */
    public int b() {
        return real.getCode();
    }

    /** getType */
    public XMPPError.Type a() {
        return real.getType();
    }

    /** getExtension */
    public PacketExtension a(String elementName, String namespace) {
        return real.getExtension(elementName, namespace);
    }

    public String toString() {
        return real.toString();
    }
}
