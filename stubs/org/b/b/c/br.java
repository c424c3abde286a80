/*
 * Stand-in: the obfuscated copy of smackx's packet.Version; the real one (smackx 3.2.1).
 */
package org.b.b.c;

public class br extends org.jivesoftware.smackx.packet.Version {
}
