/*
 * Stand-in (Google-only, no Smack counterpart): the presence extension <x xmlns="vcard-temp:x:update"><photo/></x>;
 * c() gives the photo hash. Parsed by org.b.b.d.q.
 */
package org.b.b.c;

import org.jivesoftware.smack.packet.PacketExtension;

public class ab implements PacketExtension {
    private final String photoHash;

    public ab(String photoHash) {
        this.photoHash = photoHash;
    }

    public String c() {
        return photoHash;
    }

    public String getElementName() {
        return "x";
    }

    public String getNamespace() {
        return "vcard-temp:x:update";
    }

    public String toXML() {
        return "<x xmlns=\"vcard-temp:x:update\">" + (photoHash == null ? "" : "<photo>" + photoHash + "</photo>") + "</x>";
    }
}
