package com.belrino.tiger.xmpp;

/**
 * Shared by both login halves; a null field means that half has not finished yet.
 */
class XMPPRegister$XMPPLoginResult {
    public GTalkRegister$LoginResult gtalkLoginResult;
    public GVoiceRegister$LoginResult gvoiceLoginResult;
    final /* synthetic */ XMPPRegister xmppRegister;

    XMPPRegister$XMPPLoginResult(XMPPRegister register) {
        this.xmppRegister = register;
    }
}
