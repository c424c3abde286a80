/*
 * Stand-in: the obfuscated copy of Smack's Message.Type.
 */
package org.b.a.b;

public enum i {
    normal, chat, groupchat, headline, error
}
