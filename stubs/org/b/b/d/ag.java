/*
 * Stand-in: the obfuscated copy of smackx's provider.VCardProvider; the real one (smackx 3.2.1).
 */
package org.b.b.d;

public class ag extends org.jivesoftware.smackx.provider.VCardProvider {
}
