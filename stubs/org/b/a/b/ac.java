/*
 * Stand-in: the obfuscated copy of Smack's XMPPError.Type.
 */
package org.b.a.b;

public enum ac {
    WAIT, CANCEL, MODIFY, AUTH, CONTINUE
}
