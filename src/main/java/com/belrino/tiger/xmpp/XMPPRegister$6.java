/*
 * Refreshes the stored account's gvoice details and reports to the given listener. With no
 * account, the listener gets null for both levels. Otherwise gvoice login runs with the account,
 * which is committed only on SUCCESS, and the listener gets the level from before and after. Every
 * path calls onUserLevelUpdate and then onForwardNumberUpdate.
 */
package com.belrino.tiger.xmpp;

import com.belrino.tiger.api.IGTalkAccount;
import com.belrino.tiger.api.IGTalkAccount.IGvoiceInfoListener;
import com.belrino.tiger.api.IGTalkAccount.UserLevel;
import com.belrino.tiger.prov.GTalkAccount;
import com.belrino.tiger.prov.ProvMgr;

/* synthetic */ class XMPPRegister$6 implements Runnable {
    final /* synthetic */ XMPPRegister xmppRegister;
    final /* synthetic */ IGTalkAccount.IGvoiceInfoListener val$levelListener;

    XMPPRegister$6(XMPPRegister register, IGTalkAccount.IGvoiceInfoListener levelListener) {
        this.xmppRegister = register;
        this.val$levelListener = levelListener;
    }

    public void run() {
        IGTalkAccount account = ProvMgr.getInstance().getGTalkAccount();
        if (account == null) {
            this.val$levelListener.onUserLevelUpdate(null, null);
            this.val$levelListener.onForwardNumberUpdate();
            return;
        }
        GTalkAccount gtalkAccount = (GTalkAccount) account;
        // Read before login because login receives the account and may change its level, letting
        // the listener compare the two.
        IGTalkAccount.UserLevel oldUserLevel = gtalkAccount.getUserLevel();
        if (GVoiceRegister.LoginResult.SUCCESS == this.xmppRegister.gvoiceRegister.login(gtalkAccount.getGmail(), gtalkAccount.getPasswd(), gtalkAccount)) {
            gtalkAccount.commit(this.xmppRegister.phone.getContext());
            this.val$levelListener.onUserLevelUpdate(oldUserLevel, gtalkAccount.getUserLevel());
            this.val$levelListener.onForwardNumberUpdate();
            return;
        }
        // On failure nothing is committed, yet the level is read again after login.
        this.val$levelListener.onUserLevelUpdate(oldUserLevel, gtalkAccount.getUserLevel());
        this.val$levelListener.onForwardNumberUpdate();
    }
}
