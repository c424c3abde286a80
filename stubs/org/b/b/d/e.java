/*
 * Stand-in: the obfuscated copy of smackx's provider.AdHocCommandDataProvider.MalformedActionError; the real one (smackx 3.2.1).
 */
package org.b.b.d;

public class e extends org.jivesoftware.smackx.provider.AdHocCommandDataProvider.MalformedActionError {
}
