/*
 * Finishes a split login by passing the outer task's captured result, account, target status and
 * three flags to doAfterLogin.
 */
package com.belrino.tiger.xmpp;

class XMPPRegister$8$1 implements Runnable {
    final /* synthetic */ XMPPRegister$8 this$0;

    XMPPRegister$8$1(XMPPRegister$8 task) {
        this.this$0 = task;
    }

    public void run() {
        this.this$0.xmppRegister.doAfterLogin(this.this$0.val$xmppLoginResult, this.this$0.val$gtalkAccount, this.this$0.val$targetOnlineStatus, this.this$0.val$needLoginGVoice, this.this$0.val$needUpdateAccount, this.this$0.val$needNotifyReason);
    }
}
