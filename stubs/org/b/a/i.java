/*
 * Stand-in: the obfuscated copy of Smack's ConnectionListener (the two calls the app's listener takes).
 */
package org.b.a;

public interface i {
    void connectionClosed();

    void connectionClosedOnError(Exception e);
}
