/*
 * Stand-in: the obfuscated copy of smackx's provider.DelayInformationProvider; the real one (smackx 3.2.1).
 */
package org.b.b.d;

public class i extends org.jivesoftware.smackx.provider.DelayInformationProvider {
}
