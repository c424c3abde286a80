/*
 * Stand-in: the obfuscated copy of smackx's provider.MUCOwnerProvider; the real one (smackx 3.2.1).
 */
package org.b.b.d;

public class x extends org.jivesoftware.smackx.provider.MUCOwnerProvider {
}
