/*
 * Stand-in: the obfuscated copy of smackx's PrivateDataManager.PrivateDataIQProvider; the real one (smackx 3.2.1).
 */
package org.b.b;

public class h extends org.jivesoftware.smackx.PrivateDataManager.PrivateDataIQProvider {
}
