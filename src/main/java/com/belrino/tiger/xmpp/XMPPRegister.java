package com.belrino.tiger.xmpp;

import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.tormerio.commons.notification.EventCenter;
import com.tormerio.sync.Logger;
import com.belrino.tiger.api.IGTalkAccount;
import com.belrino.tiger.api.IPhoneMgr;
import com.belrino.tiger.api.IPhoneMgr.IOnlineStatusObserver;
import com.belrino.tiger.prov.GTalkAccount;
import com.belrino.tiger.prov.ProvMgr;
import com.belrino.tiger.utils.WeakRefLinkedList;

import org.b.a.c_2;
import org.b.a.i;

/**
 * Signs in to GTalk and GVoice (two halves on their own work threads, see XMPPRegister$8 and $9),
 * keeps the user's online status and tells the status observers of each change.
 */
public class XMPPRegister {
    private static final String SHAREDPREFERENCE_FILE = "belrino_share_pref";
    private static final String XMPP_USER_STATUS = "xmpp_user_status";

    private static XMPPRegister instance;

    XMPPPhone phone;
    GTalkRegister gtalkRegister = new GTalkRegister();
    GVoiceRegister gvoiceRegister = new GVoiceRegister();
    /**
     * The status observers last heard; CONNECTING while a login runs.
     */
    IPhoneMgr.OnlineStatus userStatus = IPhoneMgr.OnlineStatus.OFFLINE;
    c_2 connection;
    i connectionListener = new ConnectionClosedListener();
    private WeakRefLinkedList statusListeners = new WeakRefLinkedList();

    /**
     * Shared by both login halves; a null field means that half has not finished yet.
     */
    static class XMPPLoginResult {
        public GTalkRegister.LoginResult gtalkLoginResult;
        public GVoiceRegister.LoginResult gvoiceLoginResult;
        final /* synthetic */ XMPPRegister xmppRegister;

        XMPPLoginResult(XMPPRegister register) {
            this.xmppRegister = register;
        }
    }

    /**
     * A connection lost by error is reported OFFLINE (network error) and signed in again.
     */
    class ConnectionClosedListener implements i {
        public void connectionClosed() {
            Logger.debug("connectionClosed()");
        }

        public void connectionClosedOnError(Exception e) {
            Logger.debug("connectionClosedOnError(), " + e);
            notifyStatusObserver(IPhoneMgr.OnlineStatus.OFFLINE, IPhoneMgr.OFFLINE_REASON_NETWORK_ERROR);
            loginContinuously();
        }
    }

    class LogoutRunnable implements Runnable {
        public void run() {
            gtalkRegister.logout();
            notifyStatusObserver(IPhoneMgr.OnlineStatus.OFFLINE, IPhoneMgr.OFFLINE_REASON_NORMAL);
        }
    }

    public XMPPRegister(XMPPPhone phone) {
        this.phone = phone;
        instance = this;

        c_2.a(new XMPPRegister$3(this));

        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        phone.getContext().registerReceiver(new XMPPRegister$2(this), filter);

        GTalkFriendInfoMgr.getInstance().setListener(new XMPPRegister$5(this));

        // Coming back to the app sends the presence again.
        EventCenter.addObserver("hs.app.session.SESSION_START", new XMPPRegister$4(this));
    }

    public static XMPPRegister getInstance() {
        return instance;
    }

    public boolean isConnected() {
        return connection != null && connection.f();
    }

    public c_2 getConnection() {
        return connection;
    }

    public IPhoneMgr.OnlineStatus getUserStatus() {
        return userStatus;
    }

    public void addStatusLinstener(IOnlineStatusObserver observer) {
        statusListeners.add(observer);
    }

    public void removeStatusListener(IOnlineStatusObserver observer) {
        statusListeners.remove(observer);
    }

    /**
     * Observers hear only real changes, as (new status, old status, reason).
     */
    final synchronized void notifyStatusObserver(IPhoneMgr.OnlineStatus newStatus, int reason) {
        Logger.debug("notifyStatusObserver(), old status = " + userStatus + ", new status = " + newStatus + ", reason = " + reason);
        IPhoneMgr.OnlineStatus oldStatus = userStatus;
        userStatus = newStatus;
        if (oldStatus != newStatus) {
            for (Object observer : statusListeners) {
                if (observer != null) {
                    ((IOnlineStatusObserver) observer).onStatusChanged(newStatus, oldStatus, reason);
                }
            }
        }
    }

    /**
     * Sends the presence for the status with the account's status message.
     */
    final void setOnlineStatus(IPhoneMgr.OnlineStatus status) {
        IGTalkAccount account = ProvMgr.getInstance().getGTalkAccount();
        String statusMessage = account == null ? null : ((GTalkAccount) account).getStatusMessage();
        GTalkPresenceMgr.getInstance().sendUserPresence(status, statusMessage);
    }

    public void setStatusMessage(String statusMessage) {
        if (isConnected() && userStatus.isConnected()) {
            GTalkPresenceMgr.getInstance().sendUserPresence(userStatus, statusMessage);
        }
    }

    final void saveUserStatus(IPhoneMgr.OnlineStatus status) {
        phone.getContext().getSharedPreferences(SHAREDPREFERENCE_FILE, Context.MODE_PRIVATE).edit()
                .putString(XMPP_USER_STATUS, status.name()).commit();
    }

    /**
     * ONLINE when nothing was saved yet.
     */
    public IPhoneMgr.OnlineStatus getSavedUserStatus() {
        SharedPreferences preferences = phone.getContext().getSharedPreferences(SHAREDPREFERENCE_FILE, Context.MODE_PRIVATE);
        return IPhoneMgr.OnlineStatus.valueOf(preferences.getString(XMPP_USER_STATUS, IPhoneMgr.OnlineStatus.ONLINE.name()));
    }

    /**
     * Posts the change to the gtalk work thread (XMPPRegister$14).
     */
    public void changeOnlineStatus(IPhoneMgr.OnlineStatus newStatus) {
        Logger.debug("changeOnlineStatus(), new status = " + newStatus);
        phone.getGtalkWorkThreadHandler().post(new XMPPRegister$14(this, newStatus));
    }

    /**
     * Signs in again with the stored account when the saved status wants to be connected and no
     * connection or login is under way.
     */
    final void loginContinuously() {
        IGTalkAccount account = ProvMgr.getInstance().getGTalkAccount();
        IPhoneMgr.OnlineStatus savedStatus = getSavedUserStatus();
        if (account == null || !savedStatus.isConnected() || isConnected()
                || IPhoneMgr.OnlineStatus.CONNECTING == userStatus) {
            Logger.debug("loginContinuously(), nothing to do, saved status = " + savedStatus + ", status = " + userStatus);
            return;
        }
        GTalkAccount gtalkAccount = (GTalkAccount) account;
        boolean needLoginGVoice = TextUtils.isEmpty(gtalkAccount.getGvoiceToken());
        login(gtalkAccount.getGmail(), gtalkAccount.getPasswd(), savedStatus, needLoginGVoice, needLoginGVoice, false);
    }

    /**
     * doLogin(): the gtalk half runs on the gtalk work thread and the gvoice half, when asked for,
     * on the gvoice work thread; the later of the two calls doAfterLogin. A null target status
     * means the saved one.
     */
    public void login(String name, String password, IPhoneMgr.OnlineStatus targetOnlineStatus, boolean needLoginGVoice,
            boolean needUpdateAccount, boolean needNotifyReason) {
        Logger.debug("doLogin(), user = " + name + ", target status = " + targetOnlineStatus + ", need login gvoice = "
                + needLoginGVoice + ", need update account = " + needUpdateAccount);
        notifyStatusObserver(IPhoneMgr.OnlineStatus.CONNECTING, -1);

        // an account to update is a new one; ProvMgr asks so for its stored account while getInstance() is still null
        GTalkAccount gtalkAccount = needUpdateAccount ? null : (GTalkAccount) ProvMgr.getInstance().getGTalkAccount();
        if (needUpdateAccount || gtalkAccount == null || !name.equals(gtalkAccount.getGmail())) {
            gtalkAccount = new GTalkAccount(name, password);
        }

        XMPPLoginResult xmppLoginResult = new XMPPLoginResult(this);
        if (needLoginGVoice) {
            phone.getGvoiceWorkThreadHandler().post(new XMPPRegister$8(this, xmppLoginResult, name, password, gtalkAccount,
                    targetOnlineStatus, needLoginGVoice, needUpdateAccount, needNotifyReason));
        }
        phone.getGtalkWorkThreadHandler().post(new XMPPRegister$9(this, xmppLoginResult, name, password, needLoginGVoice,
                gtalkAccount, targetOnlineStatus, needUpdateAccount, needNotifyReason));
    }

    /**
     * initAfterConnect(): runs on the gtalk work thread once both halves are in. Either half
     * failing ends OFFLINE with its reason (gtalk's first); success stores the account when asked
     * to, sends the presence of the target status and asks for the roster.
     */
    final void doAfterLogin(XMPPLoginResult xmppLoginResult, GTalkAccount gtalkAccount,
            IPhoneMgr.OnlineStatus targetOnlineStatus, boolean needLoginGVoice, boolean needUpdateAccount,
            boolean needNotifyReason) {
        Logger.debug("initAfterConnect(), gtalk = " + xmppLoginResult.gtalkLoginResult + ", gvoice = "
                + xmppLoginResult.gvoiceLoginResult);
        int reason;
        if (GTalkRegister.LoginResult.SUCCESS != xmppLoginResult.gtalkLoginResult) {
            reason = getOfflineReason(xmppLoginResult.gtalkLoginResult);
        } else if (needLoginGVoice && GVoiceRegister.LoginResult.SUCCESS != xmppLoginResult.gvoiceLoginResult) {
            reason = getOfflineReason(xmppLoginResult.gvoiceLoginResult);
            gtalkRegister.logout();
        } else {
            if (needUpdateAccount || ProvMgr.getInstance().getGTalkAccount() == null) {
                gtalkAccount.commit(phone.getContext());
            }
            IPhoneMgr.OnlineStatus status = null == targetOnlineStatus ? getSavedUserStatus() : targetOnlineStatus;
            if (!status.isConnected()) {
                status = IPhoneMgr.OnlineStatus.ONLINE;
            }
            saveUserStatus(status);
            setOnlineStatus(status);
            notifyStatusObserver(status, -1);
            GTalkFriendInfoMgr.getInstance().startLoadContacts();
            return;
        }
        notifyStatusObserver(IPhoneMgr.OnlineStatus.OFFLINE, needNotifyReason ? reason : IPhoneMgr.OFFLINE_REASON_NORMAL);
    }

    private static int getOfflineReason(GTalkRegister.LoginResult result) {
        if (null == result) {
            return IPhoneMgr.OFFLINE_REASON_NETWORK_ERROR;
        }
        switch (result) {
            case USER_OR_PASSWD_WRONG:
                return IPhoneMgr.OFFLINE_REASON_NAME_OR_PASSWORD_WRONG;
            case MISSING_PASS:
                return IPhoneMgr.OFFLINE_REASON_MISSING_PASSWORD;
            case MISSING_USERNAME:
                return IPhoneMgr.OFFLINE_REASON_MISSING_NAME;
            case MALFORMED_USER:
                return IPhoneMgr.OFFLINE_REASON_MALFORMED_USER;
            case ACCOUNT_DISABLED:
                return IPhoneMgr.OFFLINE_REASON_ACCOUNT_DISABLED;
            case WEB_LOGIN_REQUIRED:
                return IPhoneMgr.OFFLINE_REASON_WEB_LOGIN_REQUIRED;
            case INVALID_SECOND_FACTOR:
                return IPhoneMgr.OFFLINE_REASON_INVALID_SECOND_FACTOR;
            default:
                return IPhoneMgr.OFFLINE_REASON_NETWORK_ERROR;
        }
    }

    private static int getOfflineReason(GVoiceRegister.LoginResult result) {
        if (null == result) {
            return IPhoneMgr.OFFLINE_REASON_GVOICE_LOGIN_FAIL;
        }
        switch (result) {
            case USER_OR_PASSWD_WRONG:
                return IPhoneMgr.OFFLINE_REASON_NAME_OR_PASSWORD_WRONG;
            case ACCOUNT_DISABLED:
                return IPhoneMgr.OFFLINE_REASON_ACCOUNT_DISABLED;
            case WEB_LOGIN_REQUIRED:
                return IPhoneMgr.OFFLINE_REASON_WEB_LOGIN_REQUIRED;
            case INVALID_SECOND_FACTOR:
                return IPhoneMgr.OFFLINE_REASON_INVALID_SECOND_FACTOR;
            default:
                return IPhoneMgr.OFFLINE_REASON_GVOICE_LOGIN_FAIL;
        }
    }

    public void logout() {
        Logger.debug("logout()");
        phone.getGtalkWorkThreadHandler().post(new LogoutRunnable());
    }

    public void refreshGvoiceInfoAsync(IGTalkAccount.IGvoiceInfoListener listener) {
        phone.getGvoiceWorkThreadHandler().post(new XMPPRegister$6(this, listener));
    }

    public void refreshGvoiceCreditAsync() {
        phone.getGvoiceWorkThreadHandler().post(new XMPPRegister$7(this));
    }

    /**
     * Signs in to GVoice again with the stored account, on the calling thread, and stores the
     * tokens and info it gets.
     */
    public void refreshGvoiceInfo() {
        IGTalkAccount account = ProvMgr.getInstance().getGTalkAccount();
        if (account == null) {
            return;
        }
        GTalkAccount gtalkAccount = (GTalkAccount) account;
        if (GVoiceRegister.LoginResult.SUCCESS == gvoiceRegister.login(gtalkAccount.getGmail(), gtalkAccount.getPasswd(), gtalkAccount)) {
            gtalkAccount.commit(phone.getContext());
        }
    }

    public void destroy() {
        gtalkRegister.destroy();
    }
}
