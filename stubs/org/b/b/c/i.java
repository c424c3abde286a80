/*
 * Stand-in: the obfuscated copy of smackx's packet.ChatStateExtension.Provider; the real one (smackx 3.2.1).
 */
package org.b.b.c;

public class i extends org.jivesoftware.smackx.packet.ChatStateExtension.Provider {
}
