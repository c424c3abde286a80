/*
 * Stand-in (Google-only, no Smack counterpart): a payload type <payload-type id name clockrate/> of a Google
 * session description (y), written from XMPPCall.
 */
package org.b.b.c;

import org.jivesoftware.smack.util.StringUtils;

public class z {
    private int id;
    private String name;
    private int clockRate;

    public z a(int id) {
        this.id = id;
        return this;
    }

    public z a(String name) {
        this.name = name;
        return this;
    }

    public z b(int clockRate) {
        this.clockRate = clockRate;
        return this;
    }

    public int b() {
        return id;
    }

    public String c() {
        return name;
    }

    public int d() {
        return clockRate;
    }

    String toXML() {
        return "<payload-type id=\"" + id + "\" name=\"" + StringUtils.escapeForXML(String.valueOf(name)) + "\" clockrate=\""
                + clockRate + "\"/>";
    }
}
