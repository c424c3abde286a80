/*
 * Calls refreshGvoiceCredit on the register's gvoice register when run, so the refresh can be
 * posted to a thread.
 */
package com.belrino.tiger.xmpp;

class XMPPRegister$7 implements Runnable {
    final /* synthetic */ XMPPRegister xmppRegister;

    XMPPRegister$7(XMPPRegister register) {
        this.xmppRegister = register;
    }

    public void run() {
        this.xmppRegister.gvoiceRegister.refreshGvoiceCredit();
    }
}
