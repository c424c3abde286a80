/*
 * Stand-in: the obfuscated copy of Smack's Packet. Each stand-in packet carries the real Smack 3.2.1 packet
 * (p) and hands every call on to it; wrap() turns a real packet received by Smack into the stand-in type the
 * app casts to (l = Presence, f = Message, t = RosterPacket, d = IQ, or the app's own Google IQs).
 */
package org.b.a.b;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smackx.packet.DelayInformation;

public abstract class j {
    /** A real packet or extension that belongs to a stand-in object. */
    public interface Own {
        Object own();
    }

    protected Packet p;

    protected j(Packet real) {
        p = real;
    }

    public static Packet real(j packet) {
        return packet.p;
    }

    public static j wrap(Packet real) {
        if (real == null) {
            return null;
        }
        if (real instanceof Own) {
            return (j) ((Own) real).own();
        }
        if (real instanceof Presence) {
            return new l((Presence) real);
        }
        if (real instanceof Message) {
            return new f((Message) real);
        }
        if (real instanceof RosterPacket) {
            return new t((RosterPacket) real);
        }
        if (real instanceof IQ) {
            return d.of((IQ) real);
        }
        return new j(real) {
        };
    }

    /** The real extension to put into a real packet. */
    public static PacketExtension ext(final k extension) {
        if (extension instanceof Ext) {
            return ((Ext) extension).real;
        }
        return new OwnExt(extension);
    }

    /** The stand-in extension for a real one. */
    public static k ext(PacketExtension real) {
        if (real == null) {
            return null;
        }
        if (real instanceof Own) {
            return (k) ((Own) real).own();
        }
        if (real instanceof DelayInformation) {
            return new org.b.b.c.n((DelayInformation) real);
        }
        return new Ext(real);
    }

    public String getPacketID() {
        return p.getPacketID();
    }

    public void setPacketID(String id) {
        p.setPacketID(id);
    }

    public String getFrom() {
        return p.getFrom();
    }

    public void setFrom(String from) {
        p.setFrom(from);
    }

    public String getTo() {
        return p.getTo();
    }

    public void setTo(String to) {
        p.setTo(to);
    }

    public k getExtension(String namespace) {
        return ext(p.getExtension(namespace));
    }

    public k getExtension(String elementName, String namespace) {
        return ext(p.getExtension(elementName, namespace));
    }

    public void addExtension(k extension) {
        p.addExtension(ext(extension));
    }

    public z getError() {
        return p.getError() == null ? null : new z(p.getError());
    }

    public String toString() {
        return p.toXML();
    }

    static class Ext implements k {
        final PacketExtension real;

        Ext(PacketExtension real) {
            this.real = real;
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

    static class OwnExt implements PacketExtension, Own {
        final k own;

        OwnExt(k own) {
            this.own = own;
        }

        public Object own() {
            return own;
        }

        public String getElementName() {
            return own.getElementName();
        }

        public String getNamespace() {
            return own.getNamespace();
        }

        public String toXML() {
            return own.toXML();
        }
    }
}
