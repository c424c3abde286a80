/*
 * Stand-in: the obfuscated copy of smackx's provider.DataFormProvider; the real one (smackx 3.2.1).
 */
package org.b.b.d;

public class h extends org.jivesoftware.smackx.provider.DataFormProvider {
}
