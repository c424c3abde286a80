/*
 * Stand-in: the obfuscated copy of Smack's Presence.Type.
 */
package org.b.a.b;

public enum n {
    available, unavailable, subscribe, subscribed, unsubscribe, unsubscribed, error
}
