/*
 * Applies a requested online status when run. For BUSY and ONLINE, a held status that is already
 * connected only resends presence and notifies observers; otherwise a new login starts with the
 * stored account. OFFLINE logs out only if the held status is connected, and always notifies
 * observers. Both of these cases then save the requested status, while any other status does
 * nothing.
 */
package com.belrino.tiger.xmpp;

import android.text.TextUtils;

import com.tormerio.sync.Logger;
import com.belrino.tiger.api.IGTalkAccount;
import com.belrino.tiger.api.IPhoneMgr;
import com.belrino.tiger.prov.GTalkAccount;
import com.belrino.tiger.prov.ProvMgr;

class XMPPRegister$14 implements Runnable {
    final /* synthetic */ XMPPRegister xmppRegister;
    final /* synthetic */ IPhoneMgr.OnlineStatus val$newStatus;

    XMPPRegister$14(XMPPRegister register, IPhoneMgr.OnlineStatus newStatus) {
        this.xmppRegister = register;
        this.val$newStatus = newStatus;
    }

    public void run() {
        switch (val$newStatus) {
            case BUSY:
            case ONLINE:
                // The check is on the status held now, not the new one, so switching between BUSY
                // and ONLINE while connected never triggers a login.
                if (this.xmppRegister.userStatus.isConnected()) {
                    this.xmppRegister.setOnlineStatus(val$newStatus);
                    this.xmppRegister.notifyStatusObserver(val$newStatus, -1);
                } else {
                    IGTalkAccount account = ProvMgr.getInstance().getGTalkAccount();
                    if (account == null) {
                        Logger.debug("changeOnlineStatus(), gtalk account is null");
                        // Returning here also skips saveUserStatus, so the requested status is not
                        // saved.
                        return;
                    }
                    GTalkAccount gtalkAccount = (GTalkAccount) account;
                    // Without a stored gvoice token, gvoice has to be logged in and the account updated
                    boolean needLoginGVoice = TextUtils.isEmpty(gtalkAccount.getGvoiceToken());
                    // The one flag fills two login arguments, and the last argument is always
                    // false here.
                    this.xmppRegister.login(gtalkAccount.getGmail(), gtalkAccount.getPasswd(), val$newStatus, needLoginGVoice, needLoginGVoice, false);
                }
                // Saved whether presence was resent or a login was only started.
                this.xmppRegister.saveUserStatus(val$newStatus);
                return;
            case OFFLINE:
                if (this.xmppRegister.userStatus.isConnected()) {
                    this.xmppRegister.gtalkRegister.logout();
                }
                // Observers hear OFFLINE with 0 even when nothing was connected, unlike the -1
                // used for BUSY and ONLINE.
                this.xmppRegister.notifyStatusObserver(IPhoneMgr.OnlineStatus.OFFLINE, 0);
                this.xmppRegister.saveUserStatus(val$newStatus);
                return;
            default:
                return;
        }
    }
}
