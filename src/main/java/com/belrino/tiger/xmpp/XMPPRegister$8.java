/*
 * Gvoice half of a login that runs alongside a gtalk half, and both share one XMPPLoginResult. It
 * logs into gvoice with the captured name, password and account, then records the result. If the
 * gtalk result is already present, it posts doAfterLogin to the gtalk work thread. Otherwise the
 * gtalk half finishes the login, because it checks for this result after storing its own.
 */
package com.belrino.tiger.xmpp;

import com.tormerio.sync.Logger;
import com.belrino.tiger.api.IPhoneMgr;
import com.belrino.tiger.prov.GTalkAccount;

class XMPPRegister$8 implements Runnable {
    final /* synthetic */ XMPPRegister xmppRegister;
    /**
     * Name and password feed only the gvoice login, and the other captured values pass through to
     * doAfterLogin.
     */
    final /* synthetic */ String val$name;
    final /* synthetic */ boolean val$needLoginGVoice;
    final /* synthetic */ boolean val$needNotifyReason;
    final /* synthetic */ boolean val$needUpdateAccount;
    final /* synthetic */ String val$password;
    final /* synthetic */ GTalkAccount val$gtalkAccount;
    final /* synthetic */ XMPPRegister.XMPPLoginResult val$xmppLoginResult;
    final /* synthetic */ IPhoneMgr.OnlineStatus val$targetOnlineStatus;

    XMPPRegister$8(XMPPRegister register, XMPPRegister.XMPPLoginResult xmppLoginResult, String name, String password, GTalkAccount gtalkAccount, IPhoneMgr.OnlineStatus targetOnlineStatus, boolean needLoginGVoice, boolean needUpdateAccount, boolean needNotifyReason) {
        this.xmppRegister = register;
        this.val$xmppLoginResult = xmppLoginResult;
        this.val$name = name;
        this.val$password = password;
        this.val$gtalkAccount = gtalkAccount;
        this.val$targetOnlineStatus = targetOnlineStatus;
        this.val$needLoginGVoice = needLoginGVoice;
        this.val$needUpdateAccount = needUpdateAccount;
        this.val$needNotifyReason = needNotifyReason;
    }

    public void run() {
        // The login runs outside the lock, so the gtalk half can store its result without waiting
        // for gvoice.
        GVoiceRegister.LoginResult gvoiceLoginResult = this.xmppRegister.gvoiceRegister.login(this.val$name, this.val$password, this.val$gtalkAccount);
        // The gvoice result is published and the gtalk one checked under the result's lock, which
        // the gtalk half holds for the same step, so exactly one half sees both results.
        synchronized (this.val$xmppLoginResult) {
            this.val$xmppLoginResult.gvoiceLoginResult = gvoiceLoginResult;
            Logger.debug("doLogin(), gvoice login result = " + this.val$xmppLoginResult.gvoiceLoginResult);
            if (this.val$xmppLoginResult.gtalkLoginResult != null) {
                // Posted rather than called, so doAfterLogin runs on the gtalk work thread, while
                // the post itself happens under the lock.
                this.xmppRegister.phone.getGtalkWorkThreadHandler().post(new XMPPRegister$8$1(this));
            }
        }
    }
}
