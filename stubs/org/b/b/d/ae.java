/*
 * Stand-in: the obfuscated copy of smackx's provider.RosterExchangeProvider; the real one (smackx 3.2.1).
 */
package org.b.b.d;

public class ae extends org.jivesoftware.smackx.provider.RosterExchangeProvider {
}
