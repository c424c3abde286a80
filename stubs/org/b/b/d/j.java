/*
 * Stand-in: the obfuscated copy of smackx's provider.DiscoverInfoProvider; the real one (smackx 3.2.1).
 */
package org.b.b.d;

public class j extends org.jivesoftware.smackx.provider.DiscoverInfoProvider {
}
