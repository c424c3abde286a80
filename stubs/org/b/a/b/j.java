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
import org.jivesoftware.smack.packet.XMPPError;

public abstract class j {
    /** A real packet that belongs to a stand-in object. */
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

    public PacketExtension getExtension(String namespace) {
        return p.getExtension(namespace);
    }

    public PacketExtension getExtension(String elementName, String namespace) {
        return p.getExtension(elementName, namespace);
    }

    public void addExtension(PacketExtension extension) {
        p.addExtension(extension);
    }

    public XMPPError getError() {
        return p.getError();
    }

    public String toString() {
        return p.toXML();
    }
}
