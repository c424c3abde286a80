/*
 * Coordinates account provisioning: it creates, binds, unbinds, refreshes and signs out the user's
 * main account through AccountApi, and runs phone-number verification through a phone provider
 * plus sign-in through a Google provider. Public entry points such as create, bind, unbind,
 * refreshAccount and signOut start requests. Results come back asynchronously through
 * accountUpdateListener and the two provider observers, which call updateLionAccount to rebuild
 * and persist the cached lionAccount and then notifyAccountUpdated. verifyRequestType is shared
 * state: it is set when verification starts and read later by the observers to choose create- or
 * bind-specific results. Account changes also log the SIP and XMPP phones in or out and start or
 * stop LionService.
 */
package com.belrino.tiger.prov;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.tormerio.account.api.AccountApi;
import com.tormerio.account.api.AccountBase;
import com.tormerio.account.api.AccountEvent;
import com.tormerio.account.api.AccountSessionState;
import com.tormerio.account.api.SubAccountBase;
import com.tormerio.account.model.AccountListener;
import com.tormerio.account.model.AccountProviderFactory;
import com.tormerio.account.model.AccountType;
import com.tormerio.account.model.AccountUpdate;
import com.tormerio.account.model.GoogleAccountProvider;
import com.tormerio.account.model.PhoneAccountProvider;
import com.tormerio.account.model.VerifyChannel;
import com.tormerio.sync.Logger;
import com.belrino.tiger.api.HSConfigContainer;
import com.belrino.tiger.api.HSLionAccount;
import com.belrino.tiger.api.IGTalkAccount;
import com.belrino.tiger.api.IPhoneMgr;
import com.belrino.tiger.api.IProvMgr;
import com.belrino.tiger.dao.AccountDao;
import com.belrino.tiger.dao.DBHelper;
import com.belrino.tiger.phone.EngineTigerImpl;
import com.belrino.tiger.phone.PhoneMgr;
import com.belrino.tiger.sip.SipPhone;
import com.belrino.tiger.utils.WeakRefLinkedList;
import com.belrino.tiger.xmpp.XMPPPhone;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A single instance is created lazily by getInstance(Context), and building it has side effects:
 * its constructor starts a worker thread, wires providers and listeners, and may log phones in and
 * start LionService.
 */
public class ProvMgr implements IProvMgr {
    private static final String PROV_WORK_THREAD_NAME = "prov work thread";
    /**
     * Null until getInstance(Context) runs; getInstance() returns it as it is.
     */
    private static ProvMgr instance                   = null;
    /**
     * Started in the constructor; its looper backs workThreadHandler, which both providers receive
     * through setHandler.
     */
    private HandlerThread workThread;
    private Handler workThreadHandler;
    LionAccount lionAccount; // 本地保存的 lion 账号
    PhoneAccountProvider phoneAccount;
    GoogleAccountProvider googleAccount;
    /**
     * Only doAuthentication assigns this, to CREATE or BIND, and only for TEL requests, so it is
     * null until the first TEL verification; both observers read it later.
     */
    ProvMgr.RequestType verifyRequestType;
    /**
     * Authentication types the phone provider offered in the last getAuthList call; getVerifyCode
     * accepts only types found here.
     */
    private List getVerifyCodeUrls;
    Context context;
    /**
     * Both listener lists are iterated under a lock on the list itself, and entries read as null
     * are skipped.
     */
    private WeakRefLinkedList provListeners;
    private WeakRefLinkedList gtalkAccountListeners;
    private HSConfigContainer config;
    private GTalkAccount gtalkAccount;
    /**
     * Collects analytics for one verification attempt: cleared and given the type in
     * doAuthentication, extended on success and with each update result, and committed when a
     * provider reports success or failure.
     */
    ProvFlurryRecorder provFlurryRecorder     = new ProvFlurryRecorder();
    private AccountListener phoneAccountObserver = new AccountListener() {

        @Override
        public void onTPAccountUpdated(AccountUpdate result) {

            Logger.i("phone onTPAccountUpdated(), account event = " + result.getEvent() + ", error description = " + result.getToken());
            // Events from any provider other than the current phoneAccount instance are ignored.
            if (phoneAccount != result.getProvider()){
                return;
            }
            // Stays null if the verify channel is none of the three handled ones, and is then
            // passed on as null.
            IProvMgr.AuthenticationType authType = null;
            switch (result.getEvent()) {
            case AUTH_SUCCEEDED:
                // Records success with a flag saying whether this was a create, and commits before
                // the follow-up request is sent.
                provFlurryRecorder.addVerifySuccessFlurry(verifyRequestType == ProvMgr.RequestType.CREATE);
                provFlurryRecorder.commit();
                // Verification is done: a create continues with signIn, anything else with a
                // forced bind; the outcome arrives through accountUpdateListener.
                if (verifyRequestType == ProvMgr.RequestType.CREATE) {
                    AccountApi.getInstance().signIn(phoneAccount, null, null);
                } else {
                    AccountApi.getInstance().bind(phoneAccount, true, null, null);
                }
                break;
            case AUTH_FAILED:
                provFlurryRecorder.commit();
                // The token carries an error tag; each known tag maps to a create- or
                // bind-specific result chosen by verifyRequestType, and any unknown tag falls
                // through to the generic CREATE_FAILED or BIND_FAILED branch.
                if ("GetVerifyCodeFailed".equals(result.getToken())) {
                    // Failure to obtain a code is reported per channel through onVerifyCodeFailed,
                    // not through onAccountUpdated.
                    switch (phoneAccount.getVerifyChannel()) {
                    case MMS_MO:
                        authType = IProvMgr.AuthenticationType.UP_MMS;
                        break;
                    case SMS_MO:
                        authType = IProvMgr.AuthenticationType.UP_SMS;
                        break;
                    case SMS_MT:
                        authType = IProvMgr.AuthenticationType.SMS;
                        break;
                    default:
                        break;
                    }
                    notifyVerifyCodeFailed(authType, IProvMgr.VerifyCodeError.FAILED);
                } else if ("TimeOut".equals(result.getToken())) {
                    // Example: the token TimeOut during a BIND verification reports
                    // BIND_VERIFICATION_TIMEOUT with a null account, so notifyAccountUpdated does
                    // not log in; any other request type reports nothing.
                    switch (verifyRequestType) {
                    case CREATE:
                        notifyAccountUpdated(null, IProvMgr.AccountUpdateResult.CREATE_VERIFICATION_TIMEOUT);
                        break;
                    case BIND:
                        notifyAccountUpdated(null, IProvMgr.AccountUpdateResult.BIND_VERIFICATION_TIMEOUT);
                        break;

                    default:
                        break;
                    }
                } else if ("NetworkError".equals(result.getToken())) {
                    switch (verifyRequestType) {
                    case CREATE:
                        notifyAccountUpdated(null, IProvMgr.AccountUpdateResult.CREATE_NETWORK_ERROR);
                        break;
                    case BIND:
                        notifyAccountUpdated(null, IProvMgr.AccountUpdateResult.BIND_NETWORK_ERROR);
                        break;

                    default:
                        break;
                    }

                } else if ("WrongVerifyCode".equals(result.getToken())) {
                    switch (verifyRequestType) {
                    case CREATE:
                        notifyAccountUpdated(null, IProvMgr.AccountUpdateResult.CREATE_VERIFICATION_ERROR);
                        break;
                    case BIND:
                        notifyAccountUpdated(null, IProvMgr.AccountUpdateResult.BIND_VERIFICATION_ERROR);
                        break;

                    default:
                        break;
                    }
                } else if ("WrongNumber".equals(result.getToken())) {
                    switch (verifyRequestType) {
                    case CREATE:
                        notifyAccountUpdated(null, IProvMgr.AccountUpdateResult.CREATE_WRONG_NUMBER);
                        break;
                    case BIND:
                        notifyAccountUpdated(null, IProvMgr.AccountUpdateResult.BIND_WRONG_NUMBER);
                        break;

                    default:
                        break;
                    }
                } else {
                    switch (verifyRequestType) {
                    case CREATE:
                        notifyAccountUpdated(null, IProvMgr.AccountUpdateResult.CREATE_FAILED);
                        break;
                    case BIND:
                        notifyAccountUpdated(null, IProvMgr.AccountUpdateResult.BIND_FAILED);
                        break;

                    default:
                        break;
                    }
                }
                break;
            // Listeners receive the code and the target address together with the channel mapped
            // to an AuthenticationType.
            case PHONE_VERIFY_CODE_READY:
                switch (phoneAccount.getVerifyChannel()) {
                    case MMS_MO:
                        authType = IProvMgr.AuthenticationType.UP_MMS;
                        break;
                    case SMS_MO:
                        authType = IProvMgr.AuthenticationType.UP_SMS;
                        break;
                    case SMS_MT:
                        authType = IProvMgr.AuthenticationType.SMS;
                        break;
                    default:
                        break;
                }
                notifyVerifyCodeReady(authType, phoneAccount.getVerifyCode(), phoneAccount.getTargetAddr());
                break;
            default:
                break;
            }
        }
    };

    /**
     * Only AUTH_SUCCEEDED is handled for the Google provider, without the provider identity check
     * used for the phone provider; every other event is logged and dropped.
     */
    private AccountListener googleAccountObserver = new AccountListener() {

        @Override
        public void onTPAccountUpdated(AccountUpdate result) {
            Logger.i("google onTPAccountUpdated(), account event = " + result.getEvent());
            switch (result.getEvent()) {
            case AUTH_SUCCEEDED:
                provFlurryRecorder.addVerifySuccessFlurry(verifyRequestType == ProvMgr.RequestType.CREATE);
                provFlurryRecorder.commit();
                // Reads the same verifyRequestType as the phone flow, and only doAuthentication
                // sets it, for TEL requests.
                if (verifyRequestType == ProvMgr.RequestType.CREATE) {
                    AccountApi.getInstance().signIn(googleAccount, null, null);
                } else {
                    AccountApi.getInstance().bind(googleAccount, true, null, null);
                }
                break;

            default:
                break;
            }

        }

    };

    /**
     * Local teardown in order: XMPP logout and GTalk removal only when a GTalk account exists,
     * then the stored lion account and provider state, a SIP logout, and a LionService stop. Runs
     * on LOGOUT_SUCCEEDED and for every SESSION_INVALID result.
     */
    final void clearAccount() {
        if (gtalkAccount != null) {
            logout(IPhoneMgr.PhoneType.XMPP_PHONE);
            clearGTalkAccount();
        }
        clearLionAccount();
        logout(IPhoneMgr.PhoneType.SIP_PHONE);
        context.stopService(new Intent(context, LionService.class));
    }

    private void clearGTalkAccount() {
        if (gtalkAccount != null) {
            // The stored row is deleted before the field is nulled and listeners are notified, so
            // they see null.
            DBHelper.getInstance().deleteGtalkAccount();
            gtalkAccount = null;
            notifyGtalkAccountUpdated();
        }
    }

    private void clearLionAccount() {
        // Skipped entirely when no lion account is cached, so the stored row and the provider
        // state are then left untouched.
        if (lionAccount != null) {
            DBHelper.getInstance().deleteLionAccount();
            if(phoneAccount != null){
                phoneAccount.reset();
            }
            if(googleAccount != null){
                googleAccount.reset();
            }
            lionAccount = null;
        }
    }

    /**
     * Starts verification only for a TEL sub-account; other sub-types do nothing beyond the log
     * line, and name is only logged.
     */
    private void doAuthentication(ProvMgr.RequestType type, HSLionAccount.SubAccountType subType, String name,
            IProvMgr.AuthenticationType authType, String extra) {
        // subType and authType must be non-null, because their names are read for this log line
        // first.
        Logger.d("doAuthentication(" + type.name() + "," + subType.name() + "," + name + ","
                + authType.name() + "," + extra + ")");
        if (HSLionAccount.SubAccountType.TEL == subType) {
            // Analytics are reset and the request type is stored before verify, because the
            // observer reads verifyRequestType when the result arrives.
            provFlurryRecorder.clear();
            provFlurryRecorder.setVerifyType(authType);
            verifyRequestType = type;

            // extra carries the caller's authData unchanged; the provider reports back through
            // phoneAccountObserver.
            phoneAccount.verify(extra);


            Logger.d("doAuthentication(), end");
        }
    }

    /**
     * Builds the verification methods the phone provider can offer, always in the order UP_MMS,
     * UP_SMS, SMS, and mirrors them into getVerifyCodeUrls. Example: if only MMS_MO and SMS_MT
     * have URLs, both lists become [UP_MMS, SMS]. An empty list means no method is available.
     */
    final ArrayList getAuthList() {
        ArrayList list = new ArrayList();
        // Cleared first so that types offered by an earlier call are no longer accepted.
        getVerifyCodeUrls.clear();
        if (phoneAccount.hasAuthUrl(VerifyChannel.MMS_MO)) {
            list.add(IProvMgr.AuthenticationType.UP_MMS);
            getVerifyCodeUrls.add(IProvMgr.AuthenticationType.UP_MMS);
        }
        if (phoneAccount.hasAuthUrl(VerifyChannel.SMS_MO)) {
            list.add(IProvMgr.AuthenticationType.UP_SMS);
            getVerifyCodeUrls.add(IProvMgr.AuthenticationType.UP_SMS);
        }
        if (phoneAccount.hasAuthUrl(VerifyChannel.SMS_MT)) {
            list.add(IProvMgr.AuthenticationType.SMS);
            getVerifyCodeUrls.add(IProvMgr.AuthenticationType.SMS);
        }
        return list;
    }

    /**
     * Returns null until getInstance(Context) has run; it never creates the instance.
     */
    public static synchronized ProvMgr getInstance() {
        return instance;
    }

    /**
     * The context from the first call is kept by the instance; later calls ignore their argument.
     */
    public static synchronized ProvMgr getInstance(Context context) {
        if (instance == null) {
            instance = new ProvMgr(context);
        }
        return instance;
    }

    /**
     * Logs in the SIP register; the cast expects PhoneMgr to return a SipPhone for SIP_PHONE.
     */
    final void login() {
        ((SipPhone) PhoneMgr.getInstance().getPhone(IPhoneMgr.PhoneType.SIP_PHONE)).getSipRegister().login();
    }

    /**
     * Logs the stored Gmail address and password into the XMPP register, with the remaining
     * arguments fixed.
     */
    private void login(GTalkAccount account) {
        ((XMPPPhone) PhoneMgr.getInstance().getPhone(IPhoneMgr.PhoneType.XMPP_PHONE)).getRegister().login(
                account.getGmail(), account.getPasswd(), null, true, true, false);
    }

    /**
     * Any type other than SIP_PHONE is treated as XMPP.
     */
    final void logout(IPhoneMgr.PhoneType type) {
        if (type == IPhoneMgr.PhoneType.SIP_PHONE) {
            ((SipPhone) PhoneMgr.getInstance().getPhone(IPhoneMgr.PhoneType.SIP_PHONE)).getSipRegister()
                    .logout();
        } else {
            ((XMPPPhone) PhoneMgr.getInstance().getPhone(IPhoneMgr.PhoneType.XMPP_PHONE)).getRegister()
                    .logout();
        }
    }

    /**
     * Each listener gets the current gtalkAccount, which is null after clearGTalkAccount;
     * callbacks run on the caller's thread while the list lock is held.
     */
    private void notifyGtalkAccountUpdated() {
        synchronized (gtalkAccountListeners) {
            Iterator iterator = gtalkAccountListeners.iterator();
            while (iterator.hasNext()) {
                Object next = iterator.next();
                if (next != null) {
                    ((IProvMgr.IGtalkAccountListener) next).onAccountUpdated(gtalkAccount);
                }
            }
        }
    }

    /**
     * Tells listeners which verification methods to offer after signIn or bind fails with
     * NeedAuthException.
     */
    final void notifyOnAuthenticate(ArrayList arrayList) {
        synchronized (provListeners) {
            Iterator iterator = provListeners.iterator();
            while (iterator.hasNext()) {
                Object next = iterator.next();
                if (next != null) {
                    ((IProvMgr.IProvListener) next).onAuthenticate(arrayList);
                }
            }
        }
    }

    /**
     * After the listeners, the same type and error are also recorded for analytics; type can be
     * null when the channel was unmapped.
     */
    final void notifyVerifyCodeFailed(IProvMgr.AuthenticationType type,
            IProvMgr.VerifyCodeError error) {
        synchronized (provListeners) {
            Iterator iterator = provListeners.iterator();
            while (iterator.hasNext()) {
                Object next = iterator.next();
                if (next != null) {
                    ((IProvMgr.IProvListener) next).onVerifyCodeFailed(type, error);
                }
            }
        }
        ProvFlurryRecorder.recordGetVerifyCodeResultFailedFlurry(type, error);
    }

    final void notifyVerifyCodeReady(IProvMgr.AuthenticationType type, String verifyCode, String targetAddr) {
        synchronized (provListeners) {
            Iterator iterator = provListeners.iterator();
            while (iterator.hasNext()) {
                Object next = iterator.next();
                if (next != null) {
                    ((IProvMgr.IProvListener) next).onVerifyCodeReady(type, verifyCode, targetAddr);
                }
            }
        }
    }

    /**
     * A TEL bind goes through the phone provider; any other type goes through the Google provider,
     * with name used as its access token. token is only logged, masked, and is not passed on.
     */
    private void sendRequestBind(HSLionAccount.SubAccountType type, String name, boolean clientVerified, String token, boolean force) {
        Logger.i("sendRequestBind(), account type = " + type + ", name = " + name + ", is client verified = " + clientVerified + ", auth token = " + (token != null ? "<hidden>" : null) + ", force = " + force);
        ProvFlurryRecorder.recordAccountOperationFlurry("Account_Bind", HSLionAccount.SubAccountType.TEL == type ? "Number"
                : "Gmail");
        // A TEL bind asks the provider to verify only when a lion account is already stored; with
        // none stored, flag is false and setNeedVerify(false) is applied.
        boolean flag = (HSLionAccount.SubAccountType.TEL == type) && AccountDao.getInstance().hasLionAccount();

        if (HSLionAccount.SubAccountType.TEL == type) {
            // reset drops state from any earlier attempt before the new settings are applied.
            phoneAccount.reset();
            phoneAccount.setAccountName(name);
            phoneAccount.setClientVerified(clientVerified);
            phoneAccount.setNeedVerify(flag);
            phoneAccount.setBundleId(config
                    .getString(HSConfigContainer.HSConfigKey.PACAKGE_NAME));
            AccountApi.getInstance().bind(phoneAccount, force, null, null);
        } else {
            googleAccount.reset();
            googleAccount.setAccessToken(name);
            AccountApi.getInstance().bind(googleAccount, force, null, null);
        }
    }

    /**
     * Rebuilds lionAccount from AccountApi's current account. With no sub-accounts left, the
     * session is treated as invalid. Otherwise old and new sub-accounts are compared: a dropped
     * GOOGLE one logs out XMPP and clears GTalk, a dropped TEL one logs SIP in again, and for
     * REFRESH listeners also get REFRESH_SUCCESS_WITH_SUB_ACCOUNT_UNBOUND. The new account then
     * replaces the cached one and is saved.
     */
    final void updateLionAccount(ProvMgr.RequestType requestType) {
        Logger.i("updateLionAccount()");
        LionAccount newLionAccount = new LionAccount(AccountApi.getInstance().getAccount());
        if (!newLionAccount.hasSubAccounts()) {
            // The cached account is not replaced here; clearAccount nulls it, so callers that
            // notify with lionAccount afterwards pass null.
            notifyAccountUpdated(null, IProvMgr.AccountUpdateResult.SESSION_INVALID);
        } else {
            boolean isGoogleUnBound = false;
            // With no previous account there is nothing to compare, so no unbind handling runs.
            if (lionAccount != null) {
                // Example: the old account has GOOGLE and TEL and the new one has only TEL, so
                // isGoogleUnBound is true and isTelUnBound is false.
                isGoogleUnBound = lionAccount.hasSubAccount(HSLionAccount.SubAccountType.GOOGLE) && !newLionAccount.hasSubAccount(HSLionAccount.SubAccountType.GOOGLE);
                boolean isTelUnBound = lionAccount.hasSubAccount(HSLionAccount.SubAccountType.TEL) && !newLionAccount.hasSubAccount(HSLionAccount.SubAccountType.TEL);

                if (isGoogleUnBound) {
                    Logger.i("updateLionAccount(), google account unbound, notify REFRESH_SUCCESS_WITH_SUB_ACCOUNT_UNBOUND");
                    // Listeners hear of the unbind only for REFRESH; other request types report
                    // their own result after this method returns.
                    if (requestType == ProvMgr.RequestType.REFRESH) {
                        notifyAccountUpdated(newLionAccount, IProvMgr.AccountUpdateResult.REFRESH_SUCCESS_WITH_SUB_ACCOUNT_UNBOUND);
                    }
                    logout(IPhoneMgr.PhoneType.XMPP_PHONE);
                    clearGTalkAccount();
                }
                if (isTelUnBound) {
                    Logger.i("updateLionAccount(), tel account unbound, notify REFRESH_SUCCESS_WITH_SUB_ACCOUNT_UNBOUND");
                    if (requestType == ProvMgr.RequestType.REFRESH) {
                        notifyAccountUpdated(newLionAccount, IProvMgr.AccountUpdateResult.REFRESH_SUCCESS_WITH_SUB_ACCOUNT_UNBOUND);
                    }
                    ((SipPhone) PhoneMgr.getInstance().getPhone(IPhoneMgr.PhoneType.SIP_PHONE)).getSipRegister().login();
                }
            }

            // Replaced and persisted only on the non-empty path, after any unbind handling.
            lionAccount = newLionAccount;
            AccountDao.getInstance().save(lionAccount);
        }
    }

    /**
     * Order matters here: the thread is started before its looper is read, the providers get the
     * handler and observers before use, and accountUpdateListener is registered before the session
     * check. A stored GTalk account is logged in at once, a VALID session rebuilds lionAccount and
     * logs SIP in, and LionService starts if either account exists.
     */
    protected ProvMgr(Context context) {
        this.getVerifyCodeUrls = new ArrayList();
        this.context = context;

        this.workThread = new HandlerThread(PROV_WORK_THREAD_NAME);
        this.workThread.start();
        this.workThreadHandler = new Handler(workThread.getLooper());

        this.phoneAccount = (PhoneAccountProvider) AccountProviderFactory.getInstance().createProvider(AccountType.PHONE);
        this.phoneAccount.setHandler(this.workThreadHandler);
        this.phoneAccount.setListener(this.phoneAccountObserver);

        this.googleAccount = (GoogleAccountProvider) AccountProviderFactory.getInstance().createProvider(AccountType.GOOGLE);
        this.googleAccount.setHandler(this.workThreadHandler);
        this.googleAccount.setListener(this.googleAccountObserver);

        this.provListeners = new WeakRefLinkedList();
        this.gtalkAccountListeners = new WeakRefLinkedList();

        // EngineTigerImpl must already be set up; config supplies the package name used as the
        // bundle id.
        this.config = EngineTigerImpl.getInstance().getConfig();

        this.gtalkAccount = GTalkAccount.load(context);
        if (gtalkAccount != null) {
            login(gtalkAccount);
        }

        AccountApi.getInstance().addListener(this.accountUpdateListener);
        AccountSessionState sessionState = AccountApi.getInstance().getSessionState();
        Logger.i("session state = " + sessionState);
        if (AccountSessionState.VALID == sessionState) {
            AccountBase account = AccountApi.getInstance().getAccount();
            lionAccount = new LionAccount(account);
        }

        if (lionAccount != null) {
            login();
        }
        if (lionAccount != null || gtalkAccount != null) {
            context.startService(new Intent(this.context, LionService.class));
        }
    }

    /**
     * Maps AccountApi events to listener results. Failure causes arrive as exception-name strings;
     * each known name maps to a specific result and any other falls back to the generic failure
     * for that operation. SessionError on bind, unbind, logout, validate or info update, and
     * MAIN_ACCOUNT_KICKED_OUT, become SESSION_INVALID, which clears local accounts.
     */
    private com.tormerio.account.api.AccountListener accountUpdateListener = new com.tormerio.account.api.AccountListener() {
        @Override
        public void onAccountUpdated(AccountEvent event) {
            Logger.i("onAccountUpdated(), account event type = " + event.getType()
                    + ", error description = " + event.getException());
            switch (event.getType()) {
            case SIGNIN_SUCCEEDED:
                // updateLionAccount runs first so that the notification below carries the new
                // account; if it had no sub-accounts, lionAccount is already null.
                updateLionAccount(ProvMgr.RequestType.CREATE);
                context.startService(new Intent(context, LionService.class));
                notifyAccountUpdated(lionAccount, IProvMgr.AccountUpdateResult.CREATE_SUCCESS);
                break;
            case SIGNIN_FAILED:
                // NeedAuthException means verification is required, so listeners get the available
                // methods instead of a failure.
                if ("NeedAuthException".equals(event.getException())) {
                    notifyOnAuthenticate(getAuthList());
                } else {
                    notifyAccountUpdated(null, IProvMgr.AccountUpdateResult.CREATE_FAILED);
                }
                break;
            case BIND_SUCCEEDED:
                updateLionAccount(ProvMgr.RequestType.BIND);
                notifyAccountUpdated(lionAccount, IProvMgr.AccountUpdateResult.BIND_SUCCESS);
                // notifyAccountUpdated has already logged SIP in for a non-null account; SIP is
                // then logged out here and logged in again while an account remains.
                logout(IPhoneMgr.PhoneType.SIP_PHONE);
                if (lionAccount != null) {
                    login();
                }
                break;
            case BIND_FAILED:
                if ("UserAlreadyExist".equals(event.getException())) {
                    notifyAccountUpdated(null, IProvMgr.AccountUpdateResult.BIND_FAIL_TEL_EXISTS_IN_OTHER_ACCOUNT);
                } else if ("AuthFailedException".equals(event.getException())) {
                    notifyAccountUpdated(null, IProvMgr.AccountUpdateResult.BIND_VERIFICATION_ERROR);
                } else if ("NeedAuthException".equals(event.getException())) {
                    notifyOnAuthenticate(getAuthList());
                } else if ("SessionError".equals(event.getException())) {
                    notifyAccountUpdated(null, IProvMgr.AccountUpdateResult.SESSION_INVALID);
                } else {
                    notifyAccountUpdated(null, IProvMgr.AccountUpdateResult.BIND_FAILED);
                }
                break;
            case UNBIND_SUCCEEDED:
                updateLionAccount(ProvMgr.RequestType.UNBIND);
                notifyAccountUpdated(lionAccount, IProvMgr.AccountUpdateResult.UNBIND_SUCCESS);
                break;
            case UNBIND_FAILED:
                if ("SessionError".equals(event.getException())) {
                    notifyAccountUpdated(null, IProvMgr.AccountUpdateResult.SESSION_INVALID);
                } else {
                    notifyAccountUpdated(null, IProvMgr.AccountUpdateResult.UNBIND_FAIL);
                }
                break;
            case LOGOUT_SUCCEEDED:
                // Local data is cleared before listeners hear LOGOUT_SUCCESS.
                clearAccount();
                notifyAccountUpdated(null, IProvMgr.AccountUpdateResult.LOGOUT_SUCCESS);
                break;
            case LOGOUT_FAILED:
                if ("SessionError".equals(event.getException())) {
                    notifyAccountUpdated(null, IProvMgr.AccountUpdateResult.SESSION_INVALID);
                } else {
                    notifyAccountUpdated(null, IProvMgr.AccountUpdateResult.LOGOUT_FAILED);
                }
                break;
            case VALIDATE_SUCCEEDED:
                updateLionAccount(ProvMgr.RequestType.REFRESH);
                notifyAccountUpdated(lionAccount, IProvMgr.AccountUpdateResult.REFRESH_SUCCESS);
                break;
            case VALIDATE_FAILED:
                if ("SessionError".equals(event.getException())) {
                    notifyAccountUpdated(null, IProvMgr.AccountUpdateResult.SESSION_INVALID);
                } else {
                    // A non-session failure keeps the cached account and passes it on, so
                    // notifyAccountUpdated also calls login when one exists.
                    notifyAccountUpdated(lionAccount, IProvMgr.AccountUpdateResult.REFRESH_FAILED);
                }
                break;
            case UPDATE_INFO_FAILED:
                // Other info-update failures are not reported to listeners.
                if ("SessionError".equals(event.getException())) {
                    notifyAccountUpdated(null, IProvMgr.AccountUpdateResult.SESSION_INVALID);
                }
                break;
            case MAIN_ACCOUNT_KICKED_OUT:

                notifyAccountUpdated(null, IProvMgr.AccountUpdateResult.SESSION_INVALID);
                break;
            case SUB_ACCOUNT_KICKED_OUT:
                // A kicked-out sub-account is handled as a refresh: updateLionAccount reports the
                // unbind and tears down the matching phone.
                updateLionAccount(ProvMgr.RequestType.REFRESH);
                break;
            default:
                break;
            }
        }
    };

    @Override
    public void addGtalkAccountListener(IProvMgr.IGtalkAccountListener listener) {
        gtalkAccountListeners.add(listener);
    }

    @Override
    public void addListener(IProvMgr.IProvListener listener) {
        provListeners.add(listener);
    }

    @Override
    public void bind(HSLionAccount.SubAccountType subAccountType, String name,
            IProvMgr.AuthenticationType authType, String authData) {
        doAuthentication(ProvMgr.RequestType.BIND, subAccountType, name, authType, authData);
    }

    /**
     * Synchronized on the instance, unlike the other entry points; no token is passed.
     */
    @Override
    public synchronized void bind(HSLionAccount.SubAccountType type, String name, boolean clientVerified,
            boolean force) {
        sendRequestBind(type, name, clientVerified, null, force);
    }

    @Override
    public void cancelPendingRequest() {
        // Cancels only work in the phone provider.
        if( phoneAccount != null){
            phoneAccount.cancel();
        }
    }

    @Override
    public void create(HSLionAccount.SubAccountType subAccountType, String name,
            IProvMgr.AuthenticationType authType, String authData) {
        doAuthentication(ProvMgr.RequestType.CREATE, subAccountType, name, authType, authData);
    }

    /**
     * Signs in with a new account, with the same provider setup as sendRequestBind but ending in
     * signIn. An empty name or a null type only logs, and listeners hear nothing.
     */
    @Override
    public void create(HSLionAccount.SubAccountType type, String name, boolean clientVerified) {
        if (!TextUtils.isEmpty(name) && type != null) {
            ProvFlurryRecorder.recordAccountOperationFlurry("Account_SignUp",
                    HSLionAccount.SubAccountType.TEL == type ? "Number" : "Gmail");
            boolean flag = (HSLionAccount.SubAccountType.TEL == type) && AccountDao.getInstance().hasLionAccount();

            if (HSLionAccount.SubAccountType.TEL == type) {
                phoneAccount.reset();
                phoneAccount.setAccountName(name);
                phoneAccount.setClientVerified(clientVerified);
                phoneAccount.setNeedVerify(flag);
                phoneAccount.setBundleId(config
                        .getString(HSConfigContainer.HSConfigKey.PACAKGE_NAME));
                AccountApi.getInstance().signIn(phoneAccount, null, null);
            } else {
                googleAccount.reset();
                googleAccount.setAccessToken(name);
                AccountApi.getInstance().signIn(googleAccount, null, null);
            }
        } else {
            Logger.d("prov",
                    "ProvMgr - create(SubAccountType,name) - type or name is null/empty");
        }
    }

    public void destroy() {
    }

    @Override
    public IGTalkAccount getGTalkAccount() {
        return this.gtalkAccount;
    }

    /**
     * -1 stands for no GTalk account; getLionAccountId and hasSavedGtalkAccount use the same
     * convention.
     */
    public long getGtalkAccountId() {
        return this.gtalkAccount != null ? this.gtalkAccount.getId() : -1;
    }

    @Override
    public HSLionAccount getLionAccount() {
        return this.lionAccount;
    }

    public long getLionAccountId() {
        return this.lionAccount != null ? this.lionAccount.getId() : -1;
    }

    /**
     * Accepts only types offered by the last getAuthList; any other type, including any call
     * before a list was built, is reported as NETWORK_ERROR. For an offered type it selects the
     * matching provider channel and then calls setContainer with a null view group; account is
     * only logged.
     */
    @Override
    public void getVerifyCode(IProvMgr.AuthenticationType authType,
            String account) {
        if (!this.getVerifyCodeUrls.contains(authType)) {
            notifyVerifyCodeFailed(authType, IProvMgr.VerifyCodeError.NETWORK_ERROR);
        } else {
            switch (authType) {
            case UP_MMS:
                phoneAccount.setVerifyChannel(VerifyChannel.MMS_MO);
                break;
            case UP_SMS:
                phoneAccount.setVerifyChannel(VerifyChannel.SMS_MO);
                break;
            case SMS:
                phoneAccount.setVerifyChannel(VerifyChannel.SMS_MT);
                break;
            default:
                break;
            }
            Logger.i("startAuth(), name = " + account + ", authentication type = " + authType);
            phoneAccount.setContainer((ViewGroup)null);
        }
    }

    @Override
    public boolean handlePushInfo(Intent intent) {
        return AccountApi.getInstance().handleIntent(intent);
    }

    @Override
    public boolean hasSavedGtalkAccount(String account) {
        return AccountDao.getInstance().getAccountId(account) != -1;
    }

    /**
     * Under the listener lock the side effects run first: SESSION_INVALID clears all local
     * accounts, and any other result with a non-null account logs SIP in. Listeners then get the
     * result, after which it is added to the current attempt's analytics and also recorded on its
     * own. Example: BIND_SUCCESS with an account logs in before listeners hear of it.
     */
    protected void notifyAccountUpdated(HSLionAccount hsAccount, IProvMgr.AccountUpdateResult result) {
        synchronized (provListeners) {
            Iterator iterator;
            if (result == IProvMgr.AccountUpdateResult.SESSION_INVALID) {
                clearAccount();
            } else if (hsAccount != null) {
                login();
            }

            iterator = provListeners.iterator();
            while (iterator.hasNext()) {
                Object next = iterator.next();
                if (next != null) {
                    ((IProvMgr.IProvListener) next).onAccountUpdated(hsAccount, result);
                }
            }
        }
        provFlurryRecorder.addVerifyResultFlurry(result);
        ProvFlurryRecorder.recordAccountResultFlurry(result);
    }

    @Override
    public void refreshAccount() {
        // Without a cached account no request is sent, and listeners get REFRESH_FAILED with null;
        // otherwise validate is called with no handler or listener of its own.
        if (lionAccount == null) {
            notifyAccountUpdated(lionAccount, IProvMgr.AccountUpdateResult.REFRESH_FAILED);
        } else {
            AccountApi.getInstance().validate(null, null);
        }
    }

    @Override
    public void removeGtalkAccountListener(IProvMgr.IGtalkAccountListener listener) {
        gtalkAccountListeners.remove(listener);
    }

    @Override
    public void removeListener(IProvMgr.IProvListener listener) {
        provListeners.remove(listener);
    }

    /**
     * Only sets the field and notifies; it neither saves the account nor logs it in.
     */
    public void setGtalkAccount(GTalkAccount gtalkAccount) {
        Logger.i("setGtalkAccount(), account = " + gtalkAccount);
        this.gtalkAccount = gtalkAccount;
        notifyGtalkAccountUpdated();
    }

    @Override
    public void signOut() {
        // Without a lion account nothing goes to AccountApi: any GTalk account is logged out and
        // cleared locally and LOGOUT_SUCCESS is reported at once. With one, the sign-out request
        // is sent and local cleanup waits for LOGOUT_SUCCEEDED.
        Logger.i("signOut()");
        if (lionAccount == null) {
            if (gtalkAccount != null) {
                logout(IPhoneMgr.PhoneType.XMPP_PHONE);
                clearGTalkAccount();
            }
            notifyAccountUpdated(null, IProvMgr.AccountUpdateResult.LOGOUT_SUCCESS);
        } else {
            AccountApi.getInstance().signOut((Handler)null, (com.tormerio.account.api.AccountListener)null);
        }
    }

    /**
     * Unbinds the first sub-account whose type matches, PHONE for TEL and GOOGLE otherwise,
     * matching by type only and not by name. With no account or no match nothing is sent and
     * listeners are not told.
     */
    @Override
    public void unbind(HSLionAccount.SubAccountType type, String name) {
        ProvFlurryRecorder.recordAccountOperationFlurry("Account_Unbind",
                HSLionAccount.SubAccountType.TEL == type ? "Number" : "Gmail");

        AccountBase accountBase = AccountApi.getInstance().getAccount();
        if (accountBase != null) {
            AccountType accountType = HSLionAccount.SubAccountType.TEL == type ? AccountType.PHONE :
                                        AccountType.GOOGLE;
            Iterator iterator = accountBase.getSubAccounts().iterator();
            while (iterator.hasNext()) {
                SubAccountBase subAccountBase = (SubAccountBase) iterator.next();
                if (accountType == subAccountBase.getAccountType()) {
                    AccountApi.getInstance().unbind(subAccountBase, null, null);
                    break;
                }
            }
        }
    }

    /**
     * Marks which operation an account update belongs to; updateLionAccount treats only REFRESH
     * specially, and the observers separate CREATE from everything else.
     */
    public enum RequestType {

        CREATE            ,
        BIND              ,
        REFRESH           ,
        UNBIND            ,
        SIGN_OUT          ;
    }
}
