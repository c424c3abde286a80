/*
 * Stand-in: the obfuscated copy of smackx's provider.MultipleAddressesProvider; the real one (smackx 3.2.1).
 */
package org.b.b.d;

public class ab extends org.jivesoftware.smackx.provider.MultipleAddressesProvider {
}
