/*
 * Stand-in: the obfuscated copy of smackx's provider.MUCUserProvider; the real one (smackx 3.2.1).
 */
package org.b.b.d;

public class y extends org.jivesoftware.smackx.provider.MUCUserProvider {
}
