/*
 * Stand-in: the obfuscated copy of Smack's SASLAuthentication; hands on to the real one (Smack 3.2.1).
 */
package org.b.a;

import org.jivesoftware.smack.SASLAuthentication;

public class aa {
    /** registerSASLMechanism */
    public static void a(String name, Class mechanism) {
        SASLAuthentication.registerSASLMechanism(name, mechanism);
    }

    /** supportSASLMechanism */
    public static void a(String name) {
        SASLAuthentication.supportSASLMechanism(name);
    }
}
