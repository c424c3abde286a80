/*
 * Stand-in: the obfuscated copy of smackx's GroupChatInvitation.Provider; the real one (smackx 3.2.1).
 */
package org.b.b;

public class f extends org.jivesoftware.smackx.GroupChatInvitation.Provider {
}
