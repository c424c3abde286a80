package com.belrino.tiger.xmpp;

import com.tormerio.sync.Logger;
import com.belrino.tiger.api.IPhoneMgr;
import com.belrino.tiger.prov.GTalkAccount;

/* synthetic */ class XMPPRegister$9 implements Runnable {
    final /* synthetic */ XMPPRegister xmppRegister;
    final /* synthetic */ String val$name;
    final /* synthetic */ boolean val$needLoginGVoice;
    final /* synthetic */ boolean val$needNotifyReason;
    final /* synthetic */ boolean val$needUpdateAccount;
    final /* synthetic */ String val$password;
    final /* synthetic */ GTalkAccount val$gtalkAccount;
    final /* synthetic */ XMPPRegister.XMPPLoginResult val$xmppLoginResult;
    final /* synthetic */ IPhoneMgr.OnlineStatus val$targetOnlineStatus;

    XMPPRegister$9(XMPPRegister register, XMPPRegister.XMPPLoginResult xmppLoginResult, String name, String password, boolean needLoginGVoice, GTalkAccount gtalkAccount, IPhoneMgr.OnlineStatus targetOnlineStatus, boolean needUpdateAccount, boolean needNotifyReason) {
        this.xmppRegister = register;
        this.val$xmppLoginResult = xmppLoginResult;
        this.val$name = name;
        this.val$password = password;
        this.val$needLoginGVoice = needLoginGVoice;
        this.val$gtalkAccount = gtalkAccount;
        this.val$targetOnlineStatus = targetOnlineStatus;
        this.val$needUpdateAccount = needUpdateAccount;
        this.val$needNotifyReason = needNotifyReason;
    }

    /**
     * Gtalk half of a split login, sharing one result object with the gvoice half.
     */
    public void run() {
        GTalkRegister.LoginResult gtalkLoginResult = this.xmppRegister.gtalkRegister.login(this.val$name, this.val$password);
        // Stored and the gvoice result checked under the result's lock, which the gvoice half
        // holds for the same step, so a gvoice half that finishes later finds it and completes
        // the login, and one that finished earlier has left the completion to this half.
        synchronized (this.val$xmppLoginResult) {
            this.val$xmppLoginResult.gtalkLoginResult = gtalkLoginResult;
            Logger.debug("doLogin(), gtalk login result = " + this.val$xmppLoginResult.gtalkLoginResult);
            // Completes here when gvoice was not requested or its result is already in. Otherwise the
            // gvoice half calls doAfterLogin once it finishes.
            if (!this.val$needLoginGVoice || this.val$xmppLoginResult.gvoiceLoginResult != null) {
                this.xmppRegister.doAfterLogin(this.val$xmppLoginResult, this.val$gtalkAccount, this.val$targetOnlineStatus, this.val$needLoginGVoice, this.val$needUpdateAccount, this.val$needNotifyReason);
            }
        }
    }
}
