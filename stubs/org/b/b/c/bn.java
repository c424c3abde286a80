/*
 * Stand-in: the obfuscated copy of smackx's packet.Time; the real one (smackx 3.2.1).
 */
package org.b.b.c;

public class bn extends org.jivesoftware.smackx.packet.Time {
}
