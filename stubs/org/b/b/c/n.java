/*
 * Stand-in: the obfuscated copy of smackx's DelayInformation (jabber:x:delay); hands on to the real one
 * (smackx 3.2.1).
 */
package org.b.b.c;

import org.b.a.b.k;
import org.jivesoftware.smackx.packet.DelayInformation;

import java.util.Date;

public class n implements k {
    private final DelayInformation real;

    public n(DelayInformation real) {
        this.real = real;
    }

    /** getStamp */
    public Date c() {
        return real.getStamp();
    }

    public String getElementName() {
        return real.getElementName();
    }

    public String getNamespace() {
        return real.getNamespace();
    }

    public String toXML() {
        return real.toXML();
    }
}
