/*
 * Stand-in: the obfuscated copy of smackx's bytestreams.socks5.provider.BytestreamsProvider; the real one (smackx 3.2.1).
 */
package org.b.b.d;

public class g extends org.jivesoftware.smackx.bytestreams.socks5.provider.BytestreamsProvider {
}
