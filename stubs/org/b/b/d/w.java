/*
 * Stand-in: the obfuscated copy of smackx's provider.MUCAdminProvider; the real one (smackx 3.2.1).
 */
package org.b.b.d;

public class w extends org.jivesoftware.smackx.provider.MUCAdminProvider {
}
