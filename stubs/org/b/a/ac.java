/*
 * Stand-in: the obfuscated copy of Smack's SmackConfiguration; hands on to the real one (Smack 3.2.1).
 */
package org.b.a;

import org.jivesoftware.smack.SmackConfiguration;

public class ac {
    /** setPacketReplyTimeout */
    public static void a(int millis) {
        SmackConfiguration.setPacketReplyTimeout(millis);
    }

    /** setKeepAliveInterval */
    public static void b(int millis) {
        SmackConfiguration.setKeepAliveInterval(millis);
    }
}
