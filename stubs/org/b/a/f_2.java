/*
 * Stand-in: the obfuscated copy of Smack's ConnectionConfiguration; hands on to the real one (Smack 3.2.1).
 * Which real setter each shrunk boolean setter was can't be read from the app, so: b = SASL authentication,
 * c = self-signed certificates, d = roster loaded at login, e = reconnection, f = send presence at login (the app
 * asks for the roster and sends its presence itself, GTalkFriendInfoMgr and XMPPRegister$5).
 */
package org.b.a;

import org.jivesoftware.smack.ConnectionConfiguration;

public class f_2 {
    final ConnectionConfiguration real;

    public f_2(String host, int port, String serviceName) {
        real = new ConnectionConfiguration(host, port, serviceName);
    }

    public void b(String path) {
        real.setTruststorePath(path);
    }

    public void c(String type) {
        real.setTruststoreType(type);
    }

    public void d(String password) {
        real.setTruststorePassword(password);
    }

    public void b(boolean on) {
        real.setSASLAuthenticationEnabled(on);
    }

    public void c(boolean on) {
        real.setSelfSignedCertificateEnabled(on);
    }

    public void d(boolean on) {
        real.setRosterLoadedAtLogin(on);
    }

    public void e(boolean on) {
        real.setReconnectionAllowed(on);
    }

    public void f(boolean on) {
        real.setSendPresence(on);
    }
}
