/*
 * Stand-in (Google-only, no Smack counterpart): the type of a Google session candidate (w).
 */
package org.b.b.c;

public enum x {
    local, stun, relay
}
