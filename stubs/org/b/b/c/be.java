/*
 * Stand-in: the obfuscated copy of smackx's packet.OfflineMessageRequest.Provider; the real one (smackx 3.2.1).
 */
package org.b.b.c;

public class be extends org.jivesoftware.smackx.packet.OfflineMessageRequest.Provider {
}
