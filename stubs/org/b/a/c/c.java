/*
 * Stand-in: the obfuscated copy of Smack's PrivacyProvider; the real one (Smack 3.2.1).
 */
package org.b.a.c;

public class c extends org.jivesoftware.smack.provider.PrivacyProvider {
}
