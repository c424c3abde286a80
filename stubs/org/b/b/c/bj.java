/*
 * Stand-in: the obfuscated copy of smackx's packet.SharedGroupsInfo.Provider; the real one (smackx 3.2.1).
 */
package org.b.b.c;

public class bj extends org.jivesoftware.smackx.packet.SharedGroupsInfo.Provider {
}
