/*
 * Stand-in: the obfuscated copy of smackx's provider.AdHocCommandDataProvider.SessionExpiredError; the real one (smackx 3.2.1).
 */
package org.b.b.d;

public class f extends org.jivesoftware.smackx.provider.AdHocCommandDataProvider.SessionExpiredError {
}
