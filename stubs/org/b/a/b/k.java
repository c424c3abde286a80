/*
 * Stand-in: the obfuscated copy of Smack's PacketExtension (members kept their real names).
 */
package org.b.a.b;

public interface k {
    String getElementName();

    String getNamespace();

    String toXML();
}
