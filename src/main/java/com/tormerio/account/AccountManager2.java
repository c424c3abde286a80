/*
 * Runs the app's account session against a remote account service: sign in, logout, bind, unbind,
 * info update and session validation. Public entry points register the caller's listener under a
 * request code from 0 to 5 and queue a Message with that code on a private background handler,
 * skipping the send when one is already queued. The worker methods (doSignIn, logout, bindAccount,
 * unbindAccount, updateAccountInfo, doValidate) post signed JSON, replace and save the shared
 * MainAccountInfo, and report under the same code. Results reach waiting listeners through
 * EventNotifier on the main looper and go out on eventBus to listeners added with addListener.
 * SharedPreferences hold snapshots of the last sent account and device info, so updates go out
 * only when those change.
 */
package com.tormerio.account;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.ArrayMap;
import android.text.TextUtils;

import com.tormerio.account.api.AccountAction;
import com.tormerio.account.api.AccountApi;
import com.tormerio.account.api.AccountBase;
import com.tormerio.account.api.AccountDataProvider;
import com.tormerio.account.api.AccountEvent;
import com.tormerio.account.api.AccountEventType;
import com.tormerio.account.api.AccountListener;
import com.tormerio.account.api.AccountSessionState;
import com.tormerio.account.api.SubAccountBase;
import com.tormerio.account.model.AccountProvider;
import com.tormerio.account.model.AccountType;
import com.tormerio.auth.phone.PhoneProviderImpl;
import com.tormerio.account.provider.AccountProviderFactory;
import com.tormerio.account.util.AccountLogReporter;
import com.tormerio.account.util.JsonUtils;
import com.tormerio.app.activity.AppContext;
import com.tormerio.app.push.PushManager;
import com.tormerio.commons.config.ConfigReader;
import com.tormerio.commons.connection.http.HttpMethod;
import com.tormerio.commons.connection.request.SignedRequest;
import com.tormerio.commons.notification.EventCenter;
import com.tormerio.commons.notification.EventHub;
import com.tormerio.commons.notification.EventReceiver;
import com.tormerio.sync.EventData;
import com.tormerio.sync.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the AccountApi implementation and also as an EventReceiver, so app session starts and
 * push token arrivals can trigger validation and info refreshes.
 */
@SuppressLint({"InlinedApi", "NewApi"})
public class AccountManager2 extends AccountApi implements EventReceiver {

    // Event name sent on eventBus by broadcastEvent; every wrapper registered in addListener
    // observes this name.
    public static String ACCOUNT_UPDATE = "hs.account.ACCOUNT_UPDATE";
    // Key under which broadcastEvent stores the AccountEvent inside the EventData it sends.
    public static String ACCOUNT_EVENT_KEY = "ACCOUNT_EVENT";
    // Lazily created by getInstance2; the constructor is private, so that is the only way to get
    // an instance.
    private static AccountManager2 instance;
    // Passed as both the connect and the read timeout of every SignedRequest built in postRequest.
    protected int requestTimeout = 30000;
    private Context context;
    private EventHub eventBus;
    // Replaced as a whole after successful sign in, bind, unbind, update or validate responses,
    // and saved each time. When it is null, getSessionState reports INVALID.
    private MainAccountInfo accountInfo;
    // Maps each listener given to addListener to the AccountUpdateReceiver wrapper that was
    // registered on eventBus for it.
    private ArrayMap listenerMap;
    // Maps an AccountAction to the list of AccountDataProvider objects set for it. All access
    // locks on this map, because providers are read both on the worker side and on the main
    // thread.
    HashMap infoProviders;
    // Maps a request code to the ListenerRecords waiting for its next result. addCallback,
    // removeCallback and EventNotifier all guard it with this object's monitor.
    HashMap requestCallbacks;
    // Holds the records of info updates that are queued but not yet run. It has its own lock,
    // separate from the manager's monitor.
    ArrayList pendingCallbacks;
    // Backed by a dedicated HandlerThread, so queued requests run one after another off the main
    // thread in the order they were sent.
    private Handler handler;

    @SuppressLint("UseSparseArrays")
    private AccountManager2() {
        context = AppContext.getContext();
        eventBus = new EventHub();
        listenerMap = new ArrayMap();
        infoProviders = new HashMap(); // <AccountAction,ArrayList<AccountDataProvider>>
        requestCallbacks = new HashMap<Integer, ArrayList<ListenerRecord>>();
        pendingCallbacks = new ArrayList<ListenerRecord>();
        // Restores the saved account, so the session state survives a process restart before any
        // request has run.
        accountInfo = MainAccountInfo.load(context);

        // The thread is started before its looper is read, because getLooper on an unstarted
        // HandlerThread would not have a looper to hand back.
        HandlerThread handlerThread = new HandlerThread(getClass().getSimpleName() + " - executor");
        handlerThread.start();
        handler = new AccountHandler(this, handlerThread.getLooper());

        // Session starts lead to a validation that carries session_start=1, and new push tokens
        // lead to an info refresh; onReceive handles both.
        EventCenter.addObserver("hs.app.session.SESSION_START", this);
        PushManager.addObserver("hs.app.push.DEVICETOKEN_RECEIVED", this);
    }

    // Returns the largest Integer key, starting from 0. An empty set or a set of only negative
    // keys therefore gives 0, for example {3, 7, 1} gives 7.
    private int findMaxKey(Set keys) {
        int ret = 0;
        for (Integer i : (Set<Integer>) keys) {
            if (i > ret)
                ret = i;
        }
        return ret;
    }

    // Synchronized on the class, so concurrent first calls still create only one manager, handler
    // thread and observer registration.
    public static synchronized AccountManager2 getInstance2() {
        if (instance == null) {
            instance = new AccountManager2();
        }
        return instance;
    }

    // Collects the sub accounts of currentInfo that latestInfo no longer contains.
    private Map findKickedAccounts(MainAccountInfo latestInfo, MainAccountInfo currentInfo) {
        @SuppressWarnings("unchecked")
        List<SubAccountBase> latestSubAccounts = latestInfo.getSubAccounts();
        List<SubAccountBase> currentSubAccounts = currentInfo.getSubAccounts();

        Map extraInfo = new HashMap();

        // Membership relies on SubAccountBase equality. Both keys are overwritten for each missing
        // sub account, so when two are gone, the map holds the sid and type of the later one in
        // current order.
        for (SubAccountBase subAccount : currentSubAccounts) {
            if (!latestSubAccounts.contains(subAccount)) {
                extraInfo.put("KICKED_ACCOUNT_NAME", subAccount.getSid());
                extraInfo.put("KICKED_ACCOUNT_TYPE", subAccount.getAccountType());
            }
        }

        // An empty map means nothing was removed; notifyKickedOut then sends nothing.
        return extraInfo;
    }

    // Builds the extra info attached to failure events. It holds meta.session_info when present
    // and, only for AccountFreeze, data.sid and data.usr_nm. A JSON error mid-way returns whatever
    // was collected so far, possibly an empty map.
    private Map extractSessionInfo(JSONObject responseJSON) {
        Map sessionInfo = new HashMap();
        try {
            if (responseJSON.getJSONObject("meta").has("session_info")) {
                sessionInfo.put("session_info", responseJSON.getJSONObject("meta").getString("session_info"));
                if (responseJSON.getJSONObject("meta").getString("session_info").equals("AccountFreeze")) {
                    if (responseJSON.has("data")) {
                        if (responseJSON.getJSONObject("data").has("sid")) {
                            sessionInfo.put("sid", responseJSON.getJSONObject("data").getString("sid"));
                        }
                        if (responseJSON.getJSONObject("data").has("usr_nm")) {
                            sessionInfo.put("usr_nm", responseJSON.getJSONObject("data").getString("usr_nm"));
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sessionInfo;
    }

    // Blocking call that returns the parsed body, or null on any exception: a timeout, a
    // connection error, or a body that is not a JSON object. Every caller reports null as
    // NetWorkErrorException.
    private JSONObject postRequest(String url, JSONObject jsonObject) {
        Logger.log("url:" + url);
        JSONObject responseJSON = null;
        SignedRequest request = new SignedRequest(url, HttpMethod.POST, jsonObject);
        request.setConnectTimeout(requestTimeout);
        request.setReadTimeout(requestTimeout);
        try {
            request.execute();
            responseJSON = new JSONObject(request.getBody());
        } catch (Exception exception) {
            // any failure leaves the response null
        }
        return responseJSON;
    }

    // Drops queued but unstarted messages for a code and, only if some were queued, tells that
    // code's waiting listeners with a RequestCanceledException failure of the matching type from
    // toFailureType.
    private void cancelRequest(int request) {
        if (handler.hasMessages(request)) {
            handler.removeMessages(request);
            // Queued updates carry their ListenerRecords in the message payload, so removing the
            // messages also means dropping those records from the pending list.
            if (request == 4) {
                synchronized (pendingCallbacks) {
                    pendingCallbacks.clear();
                }
            }
            notifyEvent(
                    new AccountEvent(toFailureType(request), "RequestCanceledException",
                            null, null), request);
        }
    }

    // Appends the listener to the list for this code, creating the list on first use. A null
    // listener registers nothing, so a request started without a listener reports only through
    // broadcasts.
    private synchronized void addCallback(int request, Handler handler, AccountListener listener) {
        if (listener != null) {
            ArrayList<ListenerRecord> pendingRecords = (ArrayList<ListenerRecord>) requestCallbacks
                    .get(request);
            if (pendingRecords == null) {
                pendingRecords = new ArrayList<ListenerRecord>();
            }
            pendingRecords.add(new ListenerRecord(this, handler, listener));
            // Needed for a new list. For an existing list, the put writes back the same object.
            requestCallbacks.put(request, pendingRecords);
        }
    }

    // Removes one record without sending anything to it. The list stays in the map even when it
    // becomes empty.
    synchronized void removeCallback(int request, ListenerRecord record) {
        ArrayList<ListenerRecord> pendingRecords = (ArrayList<ListenerRecord>) requestCallbacks
                .get(request);
        if (pendingRecords != null) {
            pendingRecords.remove(record);
            requestCallbacks.put(request, pendingRecords);
        }
    }

    // Stores server time minus local currentTimeMillis. For example, server_time 1,000,500 against
    // a local 1,000,000 stores 500, and a server behind the device gives a negative value.
    private void saveServerTimeDelta(long serverTime) {
        context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit()
                .putLong("sp_server_time_delta",
                        (serverTime - System.currentTimeMillis())).commit();
    }

    // Sends on the private eventBus, so only receivers registered through addListener see these
    // events, not per-request listeners.
    private void broadcastEvent(AccountEvent accountEvent) {
        EventData evtData = new EventData();
        evtData.put(ACCOUNT_EVENT_KEY, accountEvent);

        eventBus.sendEvent(ACCOUNT_UPDATE, evtData);
    }

    // Sends the result to the listeners waiting on this code, from the main looper. Unlike
    // notifyEvent, it does not pass through dispatchEvent, so nothing is broadcast and the session
    // state is left alone.
    private void postEvent(AccountEvent accountEvent, int request) {
        Handler bme = new Handler(Looper.getMainLooper());
        bme.post(new EventNotifier(request, accountEvent));
    }

    // Reports to one record instead of to every listener of a code. This is how each queued update
    // answers exactly its own caller. It still runs dispatchEvent, so session errors invalidate
    // the session and are broadcast.
    private void notifyCallback(AccountEvent accountEvent, ListenerRecord callback) {
        Logger.log("\n************ notify HSAccountEvent ************\n Type : "
                + accountEvent.getType().name() + " \n error : " + accountEvent.getException()
                + " \n ExtraInfo : " + accountEvent.getInfo() + " \n tpAccount : "
                + accountEvent.getProduct() + " \n");
        if (callback.listener != null) {
            Handler handler = callback.handler == null ? new Handler(Looper.getMainLooper())
                    : callback.handler;
            handler.post(new CallbackNotifier(callback, accountEvent));
        }
        dispatchEvent(accountEvent);
    }

    // Removes one sub account on the server. It reports under code 3 and, on success, takes the
    // account data returned in the response as the new state.
    void unbindAccount(SubAccountBase subAccount) {

        // This early exit uses postEvent, so a missing session is reported only to the waiting
        // listeners and does not trigger the kicked-out broadcast.
        if (AccountApi.getInstance().getSessionState() != AccountSessionState.VALID) {
            postEvent(new AccountEvent(AccountEventType.UNBIND_FAILED, "SessionError", null, null),
                    3);
            return;
        }

        // A null sub account or an empty sid fails before any request is sent.
        if (subAccount == null || TextUtils.isEmpty(subAccount.getSid())) {
            notifyEvent(
                    new AccountEvent(AccountEventType.UNBIND_FAILED, "ParameterError", null, null),
                    3);
            return;
        }

        Logger.log("unbind - start");
        int appId = getAppId();

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("app_id", appId);
            jsonObject.put("mid", accountInfo.getMid());
            jsonObject.put("sid", subAccount.getSid());
            jsonObject.put("sesn_id", accountInfo.getSessionId());
            jsonObject.put("acnt_typ", subAccount.getAccountType().getLowerCaseName());
            Logger.log("unbindJSON:" + jsonObject);
            String url = String.format("%s/account/unbind", ConfigReader.getString("libAccount", "ServiceConfig", "AccountUrl"));
            JSONObject responseJSON = postRequest(url, jsonObject);

            if (responseJSON == null) {
                AccountLogReporter.logUnbindFailed(subAccount.getAccountType(), "NetWorkErrorException");
                notifyEvent(new AccountEvent(AccountEventType.UNBIND_FAILED,
                        "NetWorkErrorException", null, null), 3);
            } else {
                Logger.log("unbind - responseJSON:" + responseJSON);
                JSONObject metaJsonObject = responseJSON.getJSONObject("meta");
                int code = metaJsonObject.getInt("code");
                // A SubAccountNotFoundException counts as success, because the sub account is
                // already gone on the server. The success branch then still reads data from the
                // response.
                if (code != 200
                        && !"SubAccountNotFoundException".equals(metaJsonObject.getString("error_type"))) {
                    String errorType = metaJsonObject.getString("error_type");
                    AccountLogReporter.logUnbindFailed(subAccount.getAccountType(), errorType);
                    notifyEvent(new AccountEvent(AccountEventType.UNBIND_FAILED, errorType,
                            extractSessionInfo(responseJSON), null), 3);
                } else {
                    AccountLogReporter.logUnbindSucceeded(subAccount.getAccountType());
                    accountInfo = new MainAccountInfo(context, responseJSON.getJSONObject("data"));
                    accountInfo.save();
                    notifyEvent(new AccountEvent(AccountEventType.UNBIND_SUCCEEDED, null, null, null),
                            3);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            AccountLogReporter.logUnbindFailed(subAccount.getAccountType(), e.getMessage());
            notifyEvent(
                    new AccountEvent(AccountEventType.UNBIND_FAILED, e.getMessage(), null,
                            null), 3);
        }
    }

    // Signs in or signs up with the given provider's credentials under code 0. The request joins
    // referral params, the provider's JSON, the current device info and any SIGNIN data providers.
    void doSignIn(AccountProvider autoProvider) {

        Logger.log("signin - start");
        JSONObject infoJSON = new JSONObject();
        JSONObject tpJSON = null;
        int appId = getAppId();

        try {
            infoJSON.put("app_id", appId);
            infoJSON.put("account_info", new JSONObject(getReferralParams()));
            tpJSON = autoProvider.toJson();
            infoJSON.put("tp_info", tpJSON);
            infoJSON.put("device_info", new JSONObject(getDeviceInfo()));

            // Adds each SIGNIN provider's key and value at the top level of the request. A
            // provider key equal to one of the fixed keys would overwrite that key.
            fillExtraInfo(infoJSON, AccountAction.SIGNIN);
            Logger.log("signInJSON:" + infoJSON);
            String url = String.format("%s/account/v1/signup",
                    ConfigReader.getString("libAccount", "ServiceConfig", "AccountUrl"));
            JSONObject responseJSON = postRequest(url, infoJSON);
            if (responseJSON == null) {
                AccountLogReporter.logSignUpFailed(autoProvider.getType(), "NetWorkErrorException");
                notifyEvent(new AccountEvent(AccountEventType.SIGNIN_FAILED,
                        "NetWorkErrorException", null, autoProvider), 0);
            } else {
                Logger.log("signIn - responseJSON:" + responseJSON);
                JSONObject metaJSON = responseJSON.getJSONObject("meta");
                int code = metaJSON.getInt("code");
                JSONObject dataJSON = null;

                if (responseJSON.has("data")) {
                    dataJSON = responseJSON.getJSONObject("data");
                }
                if (code == 200) {
                    AccountLogReporter.logSignUpSucceeded(autoProvider.getType());
                    // Snapshots of exactly what was sent. isAccountInfoChanged later compares
                    // fresh values against them, so an update after sign in sends only the
                    // sections that differ.
                    context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit()
                            .putString("account_info", infoJSON.getJSONObject("account_info").toString())
                            .commit();
                    context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit()
                            .putString("device_info", infoJSON.getJSONObject("device_info").toString())
                            .commit();

                    accountInfo = new MainAccountInfo(context, dataJSON);
                    // The session is marked VALID only here. The other workers require VALID and
                    // never set it themselves.
                    accountInfo.setSessionState(AccountSessionState.VALID);
                    accountInfo.save();
                    if (responseJSON.getJSONObject("data").has("server_time")) {
                        saveServerTimeDelta(responseJSON.getJSONObject("data").getLong("server_time"));
                    }
                    // Hands the response data to the SIGNIN data providers on the main looper,
                    // before the success event is posted to listeners.
                    postData(responseJSON.getJSONObject("data"), AccountAction.SIGNIN);

                    HashMap info = new HashMap();
                    if (responseJSON.getJSONObject("data").has("is_firsttime_signup")) {
                        info.put("is_firsttime_signup", responseJSON.getJSONObject("data").get("is_firsttime_signup"));
                    }
                    if (responseJSON.getJSONObject("data").has("auth_info")) {
                        info.put("auth_info", responseJSON.getJSONObject("data").getJSONObject("auth_info"));
                    }
                    notifyEvent(new AccountEvent(AccountEventType.SIGNIN_SUCCEEDED, null, info,
                            autoProvider), 0);
                } else if (code == 400 && "NeedAuthException".equals(metaJSON.getString("error_type"))) {
                    if (autoProvider.getType().equals(AccountType.PHONE)) {
                        // Only for phone accounts, the auth_types array is parsed into the
                        // provider the factory returns. A response without data would throw here
                        // and be handled by the catch below.
                        PhoneProviderImpl provider = (PhoneProviderImpl) AccountProviderFactory.getInstance()
                                .createProvider(AccountType.PHONE);
                        provider.parseAuthUrls(dataJSON.getJSONArray("auth_types"));
                    }
                    notifyEvent(
                            new AccountEvent(AccountEventType.SIGNIN_FAILED, "NeedAuthException", JsonUtils.toMap(dataJSON),
                                    autoProvider), 0);
                } else {
                    String errorType = metaJSON.getString("error_type");
                    AccountLogReporter.logSignUpFailed(autoProvider.getType(), errorType);
                    notifyEvent(new AccountEvent(AccountEventType.SIGNIN_FAILED, errorType,
                            extractSessionInfo(responseJSON), autoProvider), 0);
                }
            }
        } catch (Exception exception) {
            // Unlike the other workers, this catches every exception, including null data on a 200
            // response, so a sign in always ends in a SIGNIN event.
            AccountLogReporter.logSignUpFailed(autoProvider.getType(), exception.getMessage());
            Logger.logWithTag("HSAccountManager", "SIGNIN_FAILED Exception " + exception.toString());
            notifyEvent(
                    new AccountEvent(AccountEventType.SIGNIN_FAILED, exception.getMessage(), null,
                            autoProvider), 0);
        }

    }

    // Binds a third-party account to the current main account under code 2. The flag arrives as
    // the message arg1: 1 when force binding was requested, otherwise 0.
    void bindAccount(AccountProvider autoProvider, int flag) {

        if (AccountApi.getInstance().getSessionState() != AccountSessionState.VALID) {
            postEvent(new AccountEvent(AccountEventType.BIND_FAILED, "SessionError", null, null),
                    2);
            return;
        }
        Logger.log("bind - start");
        int appId = getAppId();

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("app_id", appId);
            jsonObject.put("mid", accountInfo.getMid());
            jsonObject.put("sesn_id", accountInfo.getSessionId());
            jsonObject.put("force_bind", flag);
            JSONObject tpJSON = autoProvider.toJson();
            jsonObject.put("tp_info", tpJSON);
            Logger.log("bindJSON:" + jsonObject);

            String url = String.format("%s/account/bind",
                    ConfigReader.getString("libAccount", "ServiceConfig", "AccountUrl"));
            JSONObject responseJSON = postRequest(url, jsonObject);

            if (responseJSON == null) {
                AccountLogReporter.logBindFailed(autoProvider.getType(), "NetWorkErrorException");
                notifyEvent(new AccountEvent(AccountEventType.BIND_FAILED, "NetWorkErrorException",
                        null, autoProvider), 2);
            } else {
                Logger.log("bind - responseJSON:" + responseJSON);
                JSONObject metaJSON = responseJSON.getJSONObject("meta");
                int code = metaJSON.getInt("code");
                JSONObject dataJSON = null;

                if (responseJSON.has("data")) {
                    dataJSON = responseJSON.getJSONObject("data");
                }
                if (code == 200) {

                    AccountLogReporter.logBindSucceeded(autoProvider.getType());

                    // Kept before replacing the state, so the new mid can be compared with the old
                    // one.
                    String oldMid = accountInfo.getMid();
                    accountInfo = new MainAccountInfo(context, dataJSON);
                    accountInfo.save();

                    // A different mid in the response means the session now belongs to another
                    // main account. That is broadcast with both ids before the bind result itself.
                    if (!oldMid.equals(accountInfo.getMid())) {
                        Map extraInfo = new HashMap();
                        extraInfo.put("MAIN_ID_OLD", oldMid);
                        extraInfo.put("KEY_MAIN_ID_NEW", accountInfo.getMid());
                        broadcastEvent(new AccountEvent(AccountEventType.MAIN_ACCOUNT_TRANSFER, null,
                                extraInfo, autoProvider));
                    }

                    HashMap info = new HashMap();
                    if (responseJSON.getJSONObject("data").has("auth_info")) {
                        info.put("auth_info", responseJSON.getJSONObject("data").getJSONObject("auth_info"));
                    }
                    notifyEvent(new AccountEvent(AccountEventType.BIND_SUCCEEDED, null, info,
                            autoProvider), 2);
                } else if (code == 400 && "NeedAuthException".equals(metaJSON.getString("error_type"))) {

                    if (autoProvider.getType().equals(AccountType.PHONE)) {
                        PhoneProviderImpl provider = (PhoneProviderImpl) AccountProviderFactory.getInstance()
                                .createProvider(AccountType.PHONE);
                        provider.parseAuthUrls(dataJSON.getJSONArray("auth_types"));
                    }

                    notifyEvent(new AccountEvent(AccountEventType.BIND_FAILED, "NeedAuthException",
                            JsonUtils.toMap(dataJSON), autoProvider), 2);
                } else {
                    String errorType = metaJSON.getString("error_type");
                    AccountLogReporter.logBindFailed(autoProvider.getType(), errorType);
                    notifyEvent(new AccountEvent(AccountEventType.BIND_FAILED, errorType,
                            extractSessionInfo(responseJSON), autoProvider), 2);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            AccountLogReporter.logBindFailed(autoProvider.getType(), e.getMessage());
            notifyEvent(new AccountEvent(AccountEventType.BIND_FAILED, e.getMessage(), null,
                    autoProvider), 2);
        }

    }

    // Runs one queued update. The parameter map comes from enqueueAccountUpdate and holds its
    // ListenerRecord under "callBack", plus the optional "tpaccount" and
    // "pushNotificationSettings" entries.
    void updateAccountInfo(HashMap parameter) {

        ListenerRecord callback = (ListenerRecord) parameter.get("callBack");
        synchronized (pendingCallbacks) {
            // Removed first, so a later cancelRequest(4) no longer tracks an update that has
            // already started.
            pendingCallbacks.remove(callback);
        }
        AccountProvider tpaccount = (AccountProvider) parameter.get("tpaccount");
        String pushNotifySettings = (String) parameter.get("pushNotificationSettings");

        if (AccountApi.getInstance().getSessionState() != AccountSessionState.VALID) {
            notifyCallback(new AccountEvent(AccountEventType.UPDATE_INFO_FAILED, "SessionError", null,
                    null), callback);
            return;
        }

        Logger.log("updateAccountInfo - start");
        JSONObject accountJSON = new JSONObject(getReferralParams());
        JSONObject deviceJSON = new JSONObject(getDeviceInfo());
        // Each check is true when the fresh value differs from the stored snapshot, or when no
        // snapshot exists yet.
        boolean isAccountInfoChanged = isAccountInfoChanged(accountJSON, "account_info");
        boolean isDeviceInfoChanged = isAccountInfoChanged(deviceJSON, "device_info");
        int appId = getAppId();
        JSONObject requestUpdateJSON = new JSONObject();

        try {
            if (tpaccount != null) {
                requestUpdateJSON.put("tp_info", tpaccount.toJson());
            }
            requestUpdateJSON.put("app_id", appId);
            requestUpdateJSON.put("mid", accountInfo.getMid());
            requestUpdateJSON.put("sesn_id", accountInfo.getSessionId());
            // Push notification settings force the account section into the request even when the
            // referral params did not change.
            if (pushNotifySettings != null || (isAccountInfoChanged && accountJSON != null)) {
                if (pushNotifySettings != null) {
                    accountJSON.put("psh_ntfctn_set", pushNotifySettings);
                }
                requestUpdateJSON.put("account_info", accountJSON);
            }
            if (isDeviceInfoChanged && deviceJSON != null) {
                requestUpdateJSON.put("device_info", deviceJSON);
            }

            Logger.log("updateAccountInfo:" + requestUpdateJSON);
            String url = String.format("%s/account/update",
                    ConfigReader.getString("libAccount", "ServiceConfig", "AccountUrl"));
            JSONObject responseJSON = postRequest(url, requestUpdateJSON);

            if (responseJSON == null) {
                notifyCallback(
                        new AccountEvent(AccountEventType.UPDATE_INFO_FAILED,
                                "NetWorkErrorException", null, null), callback);
            } else {
                Logger.log("update - responseJSON:" + responseJSON);
                JSONObject metaJSON = responseJSON.getJSONObject("meta");
                int code = metaJSON.getInt("code");
                if (code == 200) {
                    if (requestUpdateJSON.has("account_info")) {
                        // Stores fresh referral params, not the sent object, which may include
                        // psh_ntfctn_set. That keeps the snapshot comparable with later
                        // getReferralParams output.
                        context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit()
                                .putString("account_info", new JSONObject(getReferralParams()).toString())
                                .commit();
                    }
                    if (requestUpdateJSON.has("device_info")) {
                        context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit()
                                .putString("device_info",
                                        requestUpdateJSON.getJSONObject("device_info").toString()).commit();
                    }
                    MainAccountInfo newInfo = parseAccountInfo(responseJSON);
                    if (newInfo != null) {
                        // Computed against the old state before it is replaced, since the
                        // comparison needs both.
                        Map kickedOutInfo = findKickedAccounts(newInfo, accountInfo);
                        accountInfo = newInfo;
                        accountInfo.save();
                        notifyKickedOut(kickedOutInfo);
                    }
                    notifyCallback(
                            (new AccountEvent(AccountEventType.UPDATE_INFO_SUCCEEDED, null, null,
                                    null)), callback);
                } else {
                    notifyCallback(
                            new AccountEvent(AccountEventType.UPDATE_INFO_FAILED,
                                    metaJSON.getString("error_type"),
                                    extractSessionInfo(responseJSON), null),
                            callback);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            notifyCallback(
                    new AccountEvent(AccountEventType.UPDATE_INFO_FAILED, e.getMessage(), null,
                            null), callback);
        }
    }

    // Queues an update only when account info or device info differs from its snapshot, or when
    // explicit info is given. Otherwise the listener gets no callback at all.
    private synchronized void enqueueAccountUpdate(HashMap info, Handler handler,
                                                   AccountListener listener) {
        if (isAccountInfoChanged(new JSONObject(getReferralParams()), "account_info")
                || isAccountInfoChanged(new JSONObject(getDeviceInfo()), "device_info")
                || info != null) {
            ListenerRecord callback = new ListenerRecord(this, handler, listener);
            synchronized (pendingCallbacks) {
                pendingCallbacks.add(callback);
            }

            if (info == null) {
                info = new HashMap();
            }
            // The record was just created, so this check always passes and the record always
            // reaches the message payload.
            if (callback != null) {
                info.put("callBack", callback);
            }
            Message msg = new Message();
            msg.what = 4;
            msg.obj = info;
            // No hasMessages check here, unlike the other entry points, so each call that passes
            // the change test queues its own update.
            this.handler.sendMessage(msg);
        }
    }

    private void notifyKickedOut(Map kickedOutInfo) {
        if (kickedOutInfo == null || kickedOutInfo.isEmpty()) {
            return;
        }

        broadcastEvent(new AccountEvent(AccountEventType.SUB_ACCOUNT_KICKED_OUT,
                "SubAccountKickoutException", kickedOutInfo, null));
    }

    // Copies the provider list while holding the lock, then calls the providers outside it, so
    // providers added meanwhile do not disturb the loop. A missing action leaves the JSON
    // unchanged.
    private void fillExtraInfo(JSONObject infoJSON, AccountAction action) throws JSONException {
        ArrayList<AccountDataProvider> providerList = null;
        synchronized (infoProviders) {
            if (infoProviders.get(action) == null)
                return;
            providerList = new ArrayList<AccountDataProvider>(
                    (Collection<? extends AccountDataProvider>) infoProviders.get(action));
        }

        if (providerList == null)
            return;

        for (AccountDataProvider provider : providerList) {
            // A provider is skipped unless both its key and its data are non-null. Each getter is
            // called twice, once to check and once to use.
            if (provider.getDataKey(action) != null && provider.getAccountData(action) != null)
                infoJSON.put(provider.getDataKey(action), provider.getAccountData(action));
        }
    }

    // Synchronized on the manager, the same monitor as enqueueValidate. Nothing is queued unless
    // the session is VALID.
    private synchronized void validateIfSessionValid(boolean isSessionStart) {
        if (AccountApi.getInstance().getSessionState() == AccountSessionState.VALID) {
            enqueueValidate(isSessionStart, null, null);
        }
    }

    // Queues a validation under code 5, returning early while a sign in (0) or a logout (1) is
    // queued. In that case the listener is not registered either.
    private synchronized void enqueueValidate(boolean isSessionStart, Handler handler,
                                              AccountListener listener) {
        if (this.handler.hasMessages(0)
                || this.handler.hasMessages(1)) {
            return;
        }

        addCallback(5, handler, listener);
        // A session start always queues another message, carrying true, even if a plain validation
        // is already waiting. This makes sure the session-start data providers run.
        if (!this.handler.hasMessages(5) || isSessionStart) {
            Message msg = new Message();
            msg.what = 5;
            msg.obj = Boolean.valueOf(isSessionStart);
            this.handler.sendMessage(msg);
        }
    }

    // Any package that PackageManager cannot resolve counts as not installed.
    private boolean isPackageInstalled(String packagename) {
        PackageManager pm = context.getPackageManager();
        boolean installed = true;
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    // Compares the JSON string against the stored string, so a change in key order alone would
    // also count as a change.
    private boolean isAccountInfoChanged(JSONObject jsonObjectCompare, String accountKey) {
        String accountInfo = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).getString(accountKey,
                null);
        if (accountInfo != null) {
            return !jsonObjectCompare.toString().equals(accountInfo);
        } else
            return true;
    }

    // Returns new account info only when data holds main_account or sub_accounts and its mid
    // matches the current one. Otherwise it returns null and callers keep the current state.
    private MainAccountInfo parseAccountInfo(JSONObject responseJSON) {
        MainAccountInfo newInfo = null;
        if (responseJSON.has("data")) {
            JSONObject dataJSON = null;
            try {
                dataJSON = responseJSON.getJSONObject("data");
            } catch (JSONException e) {
                return null;
            }

            if (dataJSON.has("main_account") || dataJSON.has("sub_accounts")) {
                newInfo = new MainAccountInfo(context, dataJSON);
                String mid = accountInfo.getMid();
                if (!TextUtils.equals(newInfo.getMid(), mid)) {
                    newInfo = null;
                }
            }
        }

        return newInfo;
    }

    // Maps request codes to their failure event type, for example 4 to UPDATE_INFO_FAILED. Codes
    // outside 0 to 5 give null.
    private AccountEventType toFailureType(int request) {
        AccountEventType ret = null;

        switch (request) {
            case 0:
                ret = AccountEventType.SIGNIN_FAILED;
                break;
            case 1:
                ret = AccountEventType.LOGOUT_FAILED;
                break;
            case 2:
                ret = AccountEventType.BIND_FAILED;
                break;
            case 3:
                ret = AccountEventType.UNBIND_FAILED;
                break;
            case 4:
                ret = AccountEventType.UPDATE_INFO_FAILED;
                break;
            case 5:
                ret = AccountEventType.VALIDATE_FAILED;
                break;
            default:
                break;
        }

        return ret;
    }

    // A SessionError downgrades a VALID session to INVALID and saves it, and is then broadcast as
    // MAIN_ACCOUNT_KICKED_OUT with the original info. Every other event is broadcast unchanged.
    private void dispatchEvent(AccountEvent accountEvent) {
        if ("SessionError".equals(accountEvent.getException())
                && getSessionState() == AccountSessionState.VALID) {
            accountInfo.setSessionState(AccountSessionState.INVALID);
            accountInfo.save();
        }

        if ("SessionError".equals(accountEvent.getException())) {
            broadcastEvent(new AccountEvent(AccountEventType.MAIN_ACCOUNT_KICKED_OUT, "SessionError",
                    accountEvent.getInfo(), null));
        } else {
            broadcastEvent(accountEvent);
        }
    }

    // The standard result path: it posts the event to the code's waiting listeners and also runs
    // dispatchEvent for broadcasting and session handling.
    private void notifyEvent(AccountEvent accountEvent, int request) {
        Logger.log(accountEvent.getType().name() + " : " + accountEvent.getException());
        Logger.log("\n************ notify HSAccountEvent ************\n Type : "
                + accountEvent.getType().name() + " \n error : " + accountEvent.getException()
                + " \n ExtraInfo : " + accountEvent.getInfo() + " \n tpAccount : "
                + accountEvent.getProduct() + " \n");
        postEvent(accountEvent, request);
        dispatchEvent(accountEvent);
    }

    // Queues an info update only while the session is VALID. The update itself is sent only if
    // account or device info changed.
    private void refreshSession(AccountProvider autoProvider) {

        if (AccountApi.getInstance().getSessionState() == AccountSessionState.VALID) {
            enqueueAccountUpdate(null, null, null);
        }
    }

    // Posted to the main looper, so data providers receive their data on the main thread.
    private void postData(JSONObject data, AccountAction action) {
        Handler bme = new Handler(Looper.getMainLooper());
        bme.post(new ActionDataNotifier(action, data));
    }

    // Checks the session with the server under code 5. updt_tm lets the server decide whether to
    // return fresh account data, which parseAccountInfo applies only when the mid matches.
    void doValidate(boolean isSessionStart) {

        if (AccountApi.getInstance().getSessionState() != AccountSessionState.VALID) {
            postEvent(new AccountEvent(AccountEventType.VALIDATE_FAILED, "SessionError", null, null),
                    5);
            return;
        }

        Logger.log("validate - start");
        int appId = getAppId();

        try {
            JSONObject validateJSON = new JSONObject();
            validateJSON.put("app_id", appId);
            validateJSON.put("sesn_id", accountInfo.getSessionId());
            validateJSON.put("mid", accountInfo.getMid());
            validateJSON.put("updt_tm", accountInfo.getUpdateTime());
            validateJSON.put("session_start", isSessionStart ? 1 : 0);

            if (isSessionStart) {
                // Validation data providers are consulted only at session start, matching the
                // postData call further down.
                fillExtraInfo(validateJSON, AccountAction.VALIDATE);
            }
            Logger.log("validate - validate:" + validateJSON);
            String url = String.format("%s/account/v1/validate",
                    ConfigReader.getString("libAccount", "ServiceConfig", "AccountUrl"));
            JSONObject meta_json = postRequest(url, validateJSON);

            if (meta_json == null) {
                notifyEvent(new AccountEvent(AccountEventType.VALIDATE_FAILED,
                                "NetWorkErrorException", null, null),
                        5);
            } else {
                Logger.log("validate - responseJSON:" + meta_json);
                JSONObject metaJSON = meta_json.getJSONObject("meta");
                int code = metaJSON.getInt("code");
                if (code == 200) {
                    MainAccountInfo newInfo = parseAccountInfo(meta_json);
                    if (newInfo != null) {
                        Map kickedOutInfo = findKickedAccounts(newInfo, accountInfo);
                        accountInfo = newInfo;
                        accountInfo.save();
                        notifyKickedOut(kickedOutInfo);
                    }

                    // A 200 response without a data object throws here, and the catch reports
                    // VALIDATE_FAILED even though the account info may already have been updated.
                    if (meta_json.getJSONObject("data").has("server_time")) {
                        saveServerTimeDelta(meta_json.getJSONObject("data").getLong("server_time"));
                    }
                    if (isSessionStart) {
                        postData(meta_json.getJSONObject("data"), AccountAction.VALIDATE);
                    }
                    notifyEvent(new AccountEvent(AccountEventType.VALIDATE_SUCCEEDED, null, null, null),
                            5);

                    // A validation that succeeds is followed by a check for changed account or
                    // device info.
                    refreshSession(null);
                } else {
                    notifyEvent(new AccountEvent(AccountEventType.VALIDATE_FAILED,
                            metaJSON.getString("error_type"), extractSessionInfo(meta_json), null),
                            5);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            notifyEvent(
                    new AccountEvent(AccountEventType.VALIDATE_FAILED, e.getMessage(), null,
                            null), 5);
        }
    }

    // Ends the session under code 1. A session that is not VALID counts as already logged out and
    // reports success without any request.
    final void logout() {
        if (AccountApi.getInstance().getSessionState() != AccountSessionState.VALID) {
            notifyEvent(new AccountEvent(AccountEventType.LOGOUT_SUCCEEDED, null, null, null),
                    1);
            return;
        }

        Logger.log("logout - start");
        int appId = getAppId();

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("app_id", appId);
            jsonObject.put("sesn_id", accountInfo.getSessionId());
            jsonObject.put("mid", accountInfo.getMid());
            Logger.log("logout - signOutJSON:" + jsonObject);
            String url = String.format("%s/account/logout",
                    ConfigReader.getString("libAccount", "ServiceConfig", "AccountUrl"));
            JSONObject meta_json = postRequest(url, jsonObject);

            if (meta_json == null) {
                AccountLogReporter.logLogoutFailed("NetWorkErrorException");
                notifyEvent(
                        new AccountEvent(AccountEventType.LOGOUT_FAILED,
                                "NetWorkErrorException", null, null), 1);
            } else {
                Logger.log("signout - responseJSON:" + meta_json);
                JSONObject metaJSON = meta_json.getJSONObject("meta");
                int code = metaJSON.getInt("code");
                // Any parsed response invalidates the local session, whatever its code. Only a
                // failure to reach the server or to parse its reply keeps the session VALID.
                accountInfo.setSessionState(AccountSessionState.INVALID);
                accountInfo.save();
                // Both 200 and 400 count as a successful logout.
                if (code != 200 && code != 400) {
                    String errorType = metaJSON.getString("error_type");
                    AccountLogReporter.logLogoutFailed(errorType);
                    notifyEvent(
                            new AccountEvent(AccountEventType.LOGOUT_FAILED, errorType, null,
                                    null), 1);
                } else {
                    AccountLogReporter.logLogoutSucceeded();
                    notifyEvent(
                            new AccountEvent(AccountEventType.LOGOUT_SUCCEEDED, null, null,
                                    null), 1);
                }
            }
        } catch (JSONException e) {
            AccountLogReporter.logLogoutFailed(e.getMessage());
            notifyEvent(
                    new AccountEvent(AccountEventType.LOGOUT_FAILED, e.getMessage(), null,
                            null), 1);
        }
    }

    // Returns the push registration id or, when there is none, a fixed constant, so dvc_tkn is
    // never null.
    private String fetchDeviceToken() {
        String deviceToken = PushManager.getRegistrationId();
        if (deviceToken == null) {
            deviceToken = "ffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffff";
        }
        Logger.log("current device token: " + deviceToken);
        return deviceToken;
    }

    // Referral value from the ServiceConfig section. This map is what the account_info snapshots
    // store and compare.
    private Map getReferralParams() {
        Map referMap = new HashMap();
        referMap.put("refrl",
                ConfigReader.getMap("libAccount", "ServiceConfig").get("Referral"));
        return referMap;
    }

    private String generateUuid() {
        return UUID.randomUUID().toString();
    }

    // Builds one character per id from 0 to the largest AppGroup key: n for no entry, i for
    // installed, u for not installed. For example, {0: installed, 2: not installed} gives "inu".
    // An empty map gives "n".
    private String getAppGroupFlags() {
        @SuppressWarnings("unchecked")
        Map<Integer, String> appMap = (Map<Integer, String>) ConfigReader.getMap("libAccount",
                "ServiceConfig").get("AppGroup");
        StringBuilder flags = new StringBuilder();
        // findMaxKey runs again on every check of the loop condition. The result is the same each
        // time, since the map is not changed here.
        for (int id = 0; id <= findMaxKey(appMap.keySet()); id++) {
            String packageName = appMap.get(id);
            if (packageName == null) {
                flags.append('n');
            } else if (isPackageInstalled(packageName)) {
                flags.append('i');
            } else {
                flags.append('u');
            }
        }
        return flags.toString();
    }

    // Registers the listener under code 1 and queues one logout. Queued validations and updates
    // are then cancelled, and their listeners get RequestCanceledException failures.
    @Override
    public synchronized void signOut(Handler handler, AccountListener listener) {
        addCallback(1, handler, listener);
        if (!this.handler.hasMessages(1)) {
            Message msg = new Message();
            msg.what = 1;
            this.handler.sendMessage(msg);
            // Cancelling only happens when a new logout message was queued, not when one was
            // already waiting.
            cancelRequest(5);
            cancelRequest(4);
        }
    }

    // Replaces the in-memory state without saving it, so the stored account stays as it was.
    public void setAccountInfo(MainAccountInfo accountInfoTest) {
        accountInfo = accountInfoTest;
    }

    // Providers accumulate per action. The same provider added twice is called twice.
    @Override
    public void setDataProvider(AccountAction action, AccountDataProvider provider) {
        synchronized (infoProviders) {
            ArrayList<AccountDataProvider> accountDataProviders = (ArrayList<AccountDataProvider>) infoProviders
                    .get(action);
            if (accountDataProviders == null) {
                accountDataProviders = new ArrayList<AccountDataProvider>();
            }
            accountDataProviders.add(provider);
            infoProviders.put(action, accountDataProviders);
        }
    }

    // Wraps the listener in a receiver observing ACCOUNT_UPDATE and remembers the wrapper in
    // listenerMap.
    @Override
    public synchronized void addListener(AccountListener accountListener) {
        AccountUpdateReceiver wrapper = new AccountUpdateReceiver(this, accountListener);
        eventBus.addObserver(ACCOUNT_UPDATE, wrapper);
        listenerMap.put(accountListener, wrapper);
    }

    // Registers the listener under code 3. If an unbind is already queued, only the listener is
    // added, and it receives the result for the sub account of that earlier call.
    @Override
    public synchronized void unbind(SubAccountBase subAccount, Handler handler,
                       AccountListener listener) {
        addCallback(3, handler, listener);
        if (!this.handler.hasMessages(3)) {
            Message msg = new Message();
            msg.what = 3;
            msg.obj = subAccount;
            this.handler.sendMessage(msg);
        }
    }

    // Registers the listener under code 0 and queues one sign in with this provider. Later calls
    // while one is queued only add listeners and share the queued provider's result. A new sign in
    // cancels queued validations and updates.
    @Override
    public synchronized void signIn(AccountProvider autoProvider, Handler handler,
                                    AccountListener listener) {
        addCallback(0, handler, listener);
        if (!this.handler.hasMessages(0)) {
            Message msg = new Message();
            msg.what = 0;
            msg.obj = autoProvider;
            this.handler.sendMessage(msg);
            cancelRequest(5);
            cancelRequest(4);
        }
    }

    // Registers under code 2. As with unbind, a bind already queued keeps its own provider and
    // force flag, and later callers share its result.
    @Override
    public synchronized void bind(AccountProvider autoProvider, boolean forceBind,
                                  Handler handler, AccountListener listener) {
        addCallback(2, handler, listener);
        if (!this.handler.hasMessages(2)) {
            Message msg = new Message();
            msg.what = 2;
            msg.obj = autoProvider;
            msg.arg1 = forceBind ? 1 : 0;
            this.handler.sendMessage(msg);
        }
    }

    // Intents whose act extra is ac-kickout or ac-unbind start a validation without session-start
    // data and count as handled.
    @Override
    public boolean handleIntent(Intent intent) {
        String type = intent.getStringExtra("act");
        if ("ac-kickout".equals(type) || "ac-unbind".equals(type)) {
            validateIfSessionValid(false);
            return true;
        }
        return false;
    }

    @Override
    public int getAppId() {
        return ConfigReader.getInt(new String[]{"libAccount", "ServiceConfig", "AppID"});
    }

    @Override
    public synchronized void validate(Handler handler, AccountListener listener) {
        enqueueValidate(false, handler, listener);
    }

    // A missing account counts as INVALID, so callers never need a null check.
    @Override
    public AccountSessionState getSessionState() {
        return accountInfo == null ? AccountSessionState.INVALID : accountInfo.getSessionState();
    }

    @Override
    public AccountBase getAccount() {
        return accountInfo;
    }

    // Assembles the device section sent on sign in and compared for updates. Because it includes
    // the push token, the location setting and the installed app flags, a change to any of these
    // makes the next update send device_info.
    public Map getDeviceInfo() {

        Map deviceInfoMap = new HashMap();

        try {
            // Any failure while reading the location providers records 0, the same value as both
            // providers being disabled.
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                deviceInfoMap.put("dvc_lctn_set", 1);
            } else {
                deviceInfoMap.put("dvc_lctn_set", 0);
            }
        } catch (Exception ex) {
            deviceInfoMap.put("dvc_lctn_set", 0);
        }

        if (Locale.getDefault() != null)
            deviceInfoMap.put("locl", Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry());
        else
            deviceInfoMap.put("locl", "");
        deviceInfoMap.put("dvc_typ", "android");
        deviceInfoMap.put("enbl_ftur",
                ConfigReader.getMap("libAccount", "ServiceConfig").get("EnabledFeatures"));
        deviceInfoMap.put("usr_seg",
                ConfigReader.optString("", new String[]{"SegmentName"}));
        deviceInfoMap.put("restrct_usr", ConfigReader.isRestrictedUser());
        deviceInfoMap.put("app_vrsn", AppContext.getCurrentLaunchInfo().appVersion);
        deviceInfoMap.put("dvc_os_vrsn", AppContext.getCurrentLaunchInfo().osVersion);
        deviceInfoMap.put("dvc_tkn", fetchDeviceToken());
        deviceInfoMap.put("dvc_id", getDeviceId());
        deviceInfoMap.put("app_grp", getAppGroupFlags());
        // Uses the raw offset in seconds, without daylight saving. For example, UTC+5:30 is
        // 19,800,000 ms, which gives 19800.
        deviceInfoMap.put("dvc_tzone",
                Integer.valueOf(TimeZone.getDefault().getRawOffset() / 1000));
        return deviceInfoMap;
    }

    // Generated once and saved, so the same id is returned on later calls and after restarts until
    // the app data is cleared.
    public String getDeviceId() {
        String deviceId = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
                .getString("sp_device_uuid", null);
        if (deviceId == null || deviceId.length() == 0) {
            deviceId = this.generateUuid();
            context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit()
                    .putString("sp_device_uuid", deviceId).commit();
        }

        return deviceId;
    }

    public String getDeviceToken() {
        return fetchDeviceToken();
    }

    @Override
    public void onReceive(String eventName, EventData eventData) {
        if ("hs.app.session.SESSION_START".equals(eventName)) {
            validateIfSessionValid(true);
        } else if ("hs.app.push.DEVICETOKEN_RECEIVED".equals(eventName)) {
            // The token is saved under latest_device_token, while getDeviceInfo reads the token
            // from PushManager. The refresh then sends device_info only if that differs from the
            // snapshot.
            String deviceToken = eventData.getString("TOKEN_STRING");
            context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit()
                    .putString("latest_device_token", deviceToken).commit();
            refreshSession(null);
        }
    }

    // Runs on the main looper. It takes and removes every listener waiting for one request code,
    // then hands each one the event on its own handler.
    private class EventNotifier implements Runnable {

        private int request;
        private AccountEvent accountEvent;

        public EventNotifier(int request, AccountEvent accountEvent) {
            this.request = request;
            this.accountEvent = accountEvent;
        }

        @Override
        public void run() {
            ArrayList<ListenerRecord> pendingCallbacks;
            // Uses the manager's monitor, like addCallback. Listeners registered after this point
            // wait for the next result of the code instead of getting this one.
            synchronized (AccountManager2.this) {
                pendingCallbacks = (ArrayList<ListenerRecord>) requestCallbacks
                        .get(request);
                if (pendingCallbacks == null) {
                    return;
                }

                requestCallbacks.remove(request);
            }
            // Code 4 results also take those records out of the pending update list, keeping the
            // two collections consistent.
            if (request == 4) {
                synchronized (AccountManager2.this.pendingCallbacks) {
                    AccountManager2.this.pendingCallbacks.removeAll(pendingCallbacks);
                }
            }
            for (ListenerRecord callback : pendingCallbacks) {
                if (callback.listener != null) {
                    // A record without a handler is called back on the main looper.
                    Handler handler = callback.handler == null ? new Handler(Looper.getMainLooper())
                            : callback.handler;
                    handler.post(new CallbackNotifier(callback, accountEvent));
                }
            }
        }
    }

    // Delivers one event to one listener on whichever thread runs the handler it was posted to.
    private class CallbackNotifier implements Runnable {

        private AccountEvent accountEvent;
        private ListenerRecord callback;

        public CallbackNotifier(ListenerRecord callback, AccountEvent accountEvent) {
            this.callback = callback;
            this.accountEvent = accountEvent;
        }

        @Override
        public void run() {
            callback.listener.onAccountUpdated(accountEvent);
        }
    }

    // Runs on the main looper after a successful sign in or a session-start validation. It gives
    // providers the parts of the response data they asked for.
    private class ActionDataNotifier implements Runnable {

        private AccountAction action;
        private JSONObject data;

        public ActionDataNotifier(AccountAction action, JSONObject data) {
            this.action = action;
            this.data = data;
        }

        @Override
        public void run() {
            // The lock is held while providers run. A provider that calls setDataProvider from
            // another thread would wait until this finishes.
            synchronized (infoProviders) {
                if (infoProviders.get(action) == null)
                    return;
                ArrayList<AccountDataProvider> providerList = new ArrayList<AccountDataProvider>(
                        (ArrayList<AccountDataProvider>) infoProviders.get(action));
                for (AccountDataProvider provider : providerList) {
                    // Each provider gets its own section of the data, as DataProviderRunnable slices it
                    if (data.optJSONObject(provider.getDataKey(action)) != null) {
                        provider.setAccountData(action, data.optJSONObject(provider.getDataKey(action)));
                    }
                }
            }
        }
    }
}
