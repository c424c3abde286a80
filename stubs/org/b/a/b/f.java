/*
 * Stand-in: the obfuscated copy of Smack's Message; hands on to the real one (Smack 3.2.1).
 */
package org.b.a.b;

import org.jivesoftware.smack.packet.Message;

public class f extends j {
    public f() {
        super(new Message());
    }

    f(Message real) {
        super(real);
    }

    /** setType */
    public void a(Message.Type type) {
        ((Message) p).setType(type);
    }

    /** getType */
    public Message.Type a() {
        return ((Message) p).getType();
    }

    /** setBody */
    public void c(String body) {
        ((Message) p).setBody(body);
    }

    /** getBody */
    public String c() {
        return ((Message) p).getBody();
    }
}
