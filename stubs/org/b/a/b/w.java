/*
 * Stand-in: the obfuscated copy of Smack's RosterPacket.ItemType.
 */
package org.b.a.b;

public enum w {
    none, to, from, both, remove
}
