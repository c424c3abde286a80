/*
 * Stand-in: the obfuscated copy of smackx's provider.AdHocCommandDataProvider.BadSessionIDError; the real one (smackx 3.2.1).
 */
package org.b.b.d;

public class d extends org.jivesoftware.smackx.provider.AdHocCommandDataProvider.BadSessionIDError {
}
