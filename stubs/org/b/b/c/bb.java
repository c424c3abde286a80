/*
 * Stand-in: the obfuscated copy of smackx's packet.OfflineMessageInfo.Provider; the real one (smackx 3.2.1).
 */
package org.b.b.c;

public class bb extends org.jivesoftware.smackx.packet.OfflineMessageInfo.Provider {
}
