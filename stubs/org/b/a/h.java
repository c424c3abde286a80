/*
 * Stand-in: the obfuscated copy of Smack's ConnectionCreationListener.
 */
package org.b.a;

public interface h {
    void connectionCreated(c_2 connection);
}
