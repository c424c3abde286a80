/*
 * Stand-in: the obfuscated copy of smackx's provider.AdHocCommandDataProvider.BadLocaleError; the real one (smackx 3.2.1).
 */
package org.b.b.d;

public class b extends org.jivesoftware.smackx.provider.AdHocCommandDataProvider.BadLocaleError {
}
