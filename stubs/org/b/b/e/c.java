/*
 * Stand-in: the obfuscated copy of smackx's search.UserSearch.Provider; the real one (smackx 3.2.1).
 */
package org.b.b.e;

public class c extends org.jivesoftware.smackx.search.UserSearch.Provider {
}
