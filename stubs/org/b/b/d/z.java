/*
 * Stand-in: the obfuscated copy of smackx's provider.MessageEventProvider; the real one (smackx 3.2.1).
 */
package org.b.b.d;

public class z extends org.jivesoftware.smackx.provider.MessageEventProvider {
}
