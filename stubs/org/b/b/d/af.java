/*
 * Stand-in: the obfuscated copy of smackx's provider.StreamInitiationProvider; the real one (smackx 3.2.1).
 */
package org.b.b.d;

public class af extends org.jivesoftware.smackx.provider.StreamInitiationProvider {
}
