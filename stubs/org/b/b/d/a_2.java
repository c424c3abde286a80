/*
 * Stand-in: the obfuscated copy of smackx's provider.AdHocCommandDataProvider; the real one (smackx 3.2.1).
 */
package org.b.b.d;

public class a_2 extends org.jivesoftware.smackx.provider.AdHocCommandDataProvider {
}
