/*
 * Each newly created connection replaces the register's current connection, and the register's
 * connectionListener is passed to the connection's a method.
 */
package com.belrino.tiger.xmpp;

import org.b.a.c_2;
import org.b.a.h;

class XMPPRegister$3 implements h {
    final /* synthetic */ XMPPRegister xmppRegister;

    XMPPRegister$3(XMPPRegister register) {
        this.xmppRegister = register;
    }

    public void connectionCreated(c_2 connection) {
        this.xmppRegister.connection = connection;
        connection.a(this.xmppRegister.connectionListener);
    }
}
