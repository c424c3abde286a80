/*
 * Stand-in: the obfuscated copy of smackx's packet.LastActivity.Provider; the real one (smackx 3.2.1).
 */
package org.b.b.c;

public class ak extends org.jivesoftware.smackx.packet.LastActivity.Provider {
}
