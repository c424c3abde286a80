/*
 * Stand-in: the obfuscated copy of smackx's provider.DiscoverItemsProvider; the real one (smackx 3.2.1).
 */
package org.b.b.d;

public class k extends org.jivesoftware.smackx.provider.DiscoverItemsProvider {
}
