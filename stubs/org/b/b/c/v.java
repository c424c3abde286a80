/*
 * Stand-in (Google-only, no Smack counterpart): the action of a Google session IQ (u).
 */
package org.b.b.c;

public enum v {
    INITIATE, ACCEPT, REJECT, TERMINATE, CANDIDATES;

    public String toString() {
        return name().toLowerCase();
    }
}
