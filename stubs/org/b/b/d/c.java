/*
 * Stand-in: the obfuscated copy of smackx's provider.AdHocCommandDataProvider.BadPayloadError; the real one (smackx 3.2.1).
 */
package org.b.b.d;

public class c extends org.jivesoftware.smackx.provider.AdHocCommandDataProvider.BadPayloadError {
}
