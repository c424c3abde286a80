/*
 * Once the friend list is received, presence is sent at once and a second send is scheduled 10000
 * ms later on the gtalk work thread.
 */
package com.belrino.tiger.xmpp;

class XMPPRegister$5 implements GTalkFriendInfoMgr.IGTalkFriendInfoListener {
    final /* synthetic */ XMPPRegister xmppRegister;

    XMPPRegister$5(XMPPRegister register) {
        this.xmppRegister = register;
    }

    public void onFriendsReceived() {
        // Sends the saved status, while the delayed send uses the held userStatus field.
        this.xmppRegister.setOnlineStatus(this.xmppRegister.getSavedUserStatus());
        this.xmppRegister.phone.getGtalkWorkThreadHandler().postDelayed(new XMPPRegister$5$1(this), 10000);
    }
}
