/*
 * Stand-in: the obfuscated copy of Smack's Presence.Mode.
 */
package org.b.a.b;

public enum m {
    chat, available, away, xa, dnd
}
