/*
 * Stand-in: the obfuscated copy of Smack's XMPPException, carrying the real one (Smack 3.2.1).
 */
package org.b.a;

import org.b.a.b.z;
import org.jivesoftware.smack.XMPPException;

public class ae extends Exception {
    private final XMPPException real;

    public ae(XMPPException real) {
        super(real.getMessage(), real);
        this.real = real;
    }

    /** getXMPPError */
    public z a() {
        return real.getXMPPError() == null ? null : new z(real.getXMPPError());
    }
}
