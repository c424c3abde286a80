/*
 * Front door for asset and in-app purchase features: it joins the account layer, AssetDataManager
 * and HSGoogleIAPService and relays their callbacks to registered AssetListeners. init creates the
 * shared instance, and start registers it as the account data provider for sign-in and validation
 * and, if an account already exists, starts the data manager and, when the Play Store app is
 * installed, the IAP service. Account responses come back through setAccountData, which restarts
 * those services when the member or session changes and then stores the returned assets. Item,
 * group, purchase and result requests do nothing until a member id, a session id and a valid
 * session are all present.
 */
package com.tormerio.asset;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.tormerio.account.api.AccountAction;
import com.tormerio.account.api.AccountApi;
import com.tormerio.account.api.AccountBase;
import com.tormerio.account.api.AccountDataProvider;
import com.tormerio.account.api.AccountSessionState;
import com.tormerio.app.utils.AppInstallUtils;
import com.tormerio.asset2.AssetCallback;
import com.tormerio.asset.internal.AssetDataManager;
import com.tormerio.asset.internal.HSGoogleIAPService;
import com.tormerio.asset2.IapCallback;
import com.tormerio.util.SharpLog;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AssetManager implements AccountDataProvider, AssetCallback, IapCallback {

    /**
     * Created only by init; getInstance returns null until init has run.
     */
    public static AssetManager instance = null;
    public static synchronized AssetManager getInstance() {
        return instance == null ? null : instance;
    }

    /**
     * Synchronized so concurrent first calls create a single instance; later calls ignore their
     * context and return the existing one.
     */
    public static synchronized  AssetManager init(Context context) {
        if (instance == null) {
            instance = new AssetManager(context);
        }
        return instance;
    }

    protected Context context;
    /**
     * Read from AccountApi once in the constructor and passed to both services on every start.
     */
    private int accountType;
    /**
     * memberId and sessionId are cached from the current account by start and setAccountData, and
     * both must be non-null for isReady.
     */
    private String memberId = null;
    private String sessionId = null;
    private String packageName;
    /**
     * Kept so setAccountData can restart the IAP service with the same product list that start
     * received.
     */
    private ArrayList needConsumeProducts = null;
    private JSONObject purchaseExtra;

    /**
     * Constructed only through init, which also means AccountApi must already be usable, since its
     * app id is read here.
     */
    private AssetManager(Context context) {
        SharpLog.logLocation("init");
        this.context = context;
        accountType = AccountApi.getInstance().getAppId();
        AssetDataManager.createInstance(context);
        HSGoogleIAPService.createInstance(context);
    }

    /**
     * All three conditions are needed: cached ids alone are not enough if the account session has
     * since become invalid.
     */
    private boolean isReady() {
        return (memberId != null && sessionId != null && AccountApi.getInstance().getSessionState() == AccountSessionState.VALID);
    }

    public AssetItem fetchAssetItem(String group, String item) {
        SharpLog.logLocation("fetchAssetItem group:" + group + " item:" + item);
        // Returns null both when not ready and when the data manager has no such item, so callers
        // cannot tell the two apart.
        if (!isReady()) return null;
        return AssetDataManager.createInstance(context).getAssetItem(group, item);
    }

    /**
     * Raw list of ListenerHolder objects; it is not synchronized, so adding listeners while
     * callbacks iterate it is unguarded.
     */
    private final ArrayList listeners = new ArrayList();

    public void addListener(AssetListener l) {
        SharpLog.logLocation("addListener");
        // The no-argument Handler binds to the Looper of the calling thread, so most callbacks are
        // later delivered on the thread that registered the listener; that thread must have a
        // Looper.
        ListenerHolder holder = new ListenerHolder(this, l, new Handler());
        listeners.add(holder);
    }

    public void purchaseProduct(String productId) {
        purchaseProduct(productId, (JSONObject) null);
    }

    public void purchaseProduct(String productId, JSONObject extra) {
        SharpLog.logLocation("purchaseIAPProduct");
        // Without the Play Store app the failure is reported at once with code -1014 through the
        // normal listener path; if the app is present but the manager is not ready, no callback
        // fires at all.
        if(!AppInstallUtils.isAppInstalled2("com.android.vending")) {
            onPurchaseError(productId, -1014);
        } else if (isReady()) {
            // Remembered so the extra payload of the latest purchase stays available after the
            // request is handed to the IAP service.
            purchaseExtra = extra;
            HSGoogleIAPService.getSharedInstance().purchase(productId, extra);
        }
    }

    public void refreshAssetGroup(String group) {
        SharpLog.logLocation("refreshAssetGroup group:" + group);
        if (isReady()) {
            AssetDataManager.createInstance(context).refreshAssetGroup(group);
        }
    }

    /**
     * Defaults the package name to this app's own package.
     */
    public void start(ArrayList products) {
        start(products, context.getPackageName());
    }

    public void start(ArrayList products, String packageName) {
        this.packageName = packageName;

        SharpLog.logLocation("start needConsumeProducts:"+ (products != null ? products.toString() : ""));
        // Registering for both actions makes the account layer call getDataKey, getAccountData and
        // setAccountData on sign-in and on session validation.
        AccountApi.getInstance().setDataProvider(AccountAction.SIGNIN, this);
        AccountApi.getInstance().setDataProvider(AccountAction.VALIDATE, this);

        needConsumeProducts = products;

        // When nobody is signed in yet, the services are started later by setAccountData once an
        // account response arrives.
        if (AccountApi.getInstance().getAccount() != null) {
            SharpLog.logLocation("user account exist");
            memberId = AccountApi.getInstance().getAccount().getMid();
            sessionId = AccountApi.getInstance().getAccount().getSessionId();
            AssetDataManager.createInstance(context).start(accountType, memberId, sessionId);
            AssetDataManager.createInstance(context).listener = this;
            //if google play exist
            if(AppInstallUtils.isAppInstalled2("com.android.vending")) {
                // Only the ids and the product list are passed here, not the session id, which
                // goes to the data manager alone.
                HSGoogleIAPService.getSharedInstance().start(accountType, memberId, products, packageName);
                HSGoogleIAPService.getSharedInstance().listener = this;
            }
        }
    }

    /**
     * Returns false when not ready or when no data manager exists; otherwise it reports whatever
     * handleAction decides about the extras.
     */
    public boolean handleResult(Bundle extras) {
        boolean flag = false;
        if (isReady() && AssetDataManager.getInstance() != null) {
            flag = AssetDataManager.getInstance().handleAction(extras);
        }
        return flag;
    }

    @Override
    public String getDataKey(AccountAction action) {
        // The same key is returned for every action.
        return ("assets");
    }

    @Override
    public JSONObject getAccountData(AccountAction action) {
        // The request asks for the basic group with an empty product list and names the query
        // path, producing {"basic":[],"path":"/asset/v1/query"}.
        JSONObject ret = new JSONObject();
        try {
            JSONArray products = new JSONArray(new ArrayList());
            ret.putOpt("basic", products);
            ret.putOpt("path", "/asset/v1/query");
        } catch (JSONException e) {
            // no-op
        }
        return ret;
    }

    @Override
    public void setAccountData(AccountAction action, JSONObject data) {
        AccountBase mainAccount = AccountApi.getInstance().getAccount();
        SharpLog.logLocation("accountmanager afterRequest data:" + (data != null ? data.toString() : "null") + " mainAccount:" + mainAccount);
        if (mainAccount != null) {
            // Example: on first sign-in memberId is null and the account mid is set, so
            // TextUtils.equals is false and both services restart; a later validation with the
            // same mid and session skips the restart and only stores data.
            if (!TextUtils.equals(memberId, mainAccount.getMid())
                    || !TextUtils.equals(sessionId, mainAccount.getSessionId())) {
                memberId = mainAccount.getMid();
                sessionId = mainAccount.getSessionId();
                SharpLog.logLocation("afterRequest mid:" + memberId + "  sessionID:" + sessionId);
                AssetDataManager.createInstance(context).start(accountType, memberId, sessionId);
                AssetDataManager.createInstance(context).listener = this;
                //if google play exist
                if(AppInstallUtils.isAppInstalled2("com.android.vending")) {
                    SharpLog.logLocation("HSGoogleIAPService.getSharedInstance().start");
                    HSGoogleIAPService.getSharedInstance().start(accountType, memberId, needConsumeProducts, packageName);
                    HSGoogleIAPService.createInstance(context).listener = this;
                }
            }
        }
        // A null response changes nothing but the cached ids, and listeners are not told.
        if (data != null) {
            AssetDataManager.createInstance(context).updateAssets(data);

            // Only the basic group is announced after an account response, matching the group
            // requested in getAccountData.
            onGroupRefreshed(AssetDataManager.createInstance(context).getGroup("basic"));
        }
    }

    @Override
    public void onGroupRefreshed(final ItemGroup itemGroup) {
        // Unlike the other relays, this one calls each listener directly on the current thread
        // instead of posting to its Handler.
        for (final ListenerHolder holder : (ArrayList<ListenerHolder>) listeners) {
            holder.getListener().onAssetGroupRefreshSucceeded(itemGroup);
        }
    }

    @Override
    public void onGroupRefreshFailed(final ItemGroup itemGroup, final int errorCode) {
        // Each callback below posts a Runnable per listener, so listeners run later on their own
        // threads and in registration order per Handler.
        for (final ListenerHolder holder : (ArrayList<ListenerHolder>) listeners) {
            holder.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    holder.getListener().onAssetGroupRefreshFailed(itemGroup, errorCode);
                }
            });
        }
    }

    @Override
    public void onItemRefreshed(final AssetItem assetItem) {
        for (final ListenerHolder holder : (ArrayList<ListenerHolder>) listeners) {
            holder.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    holder.getListener().onAssetItemRefreshSucceeded(assetItem);
                }
            });
        }
    }

    @Override
    public void onItemRefreshFailed(final AssetItem assetItem, final int errorCode) {
        for (final ListenerHolder holder : (ArrayList<ListenerHolder>) listeners) {
            holder.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    holder.getListener().onAssetItemRefreshFailed(assetItem, errorCode);
                }
            });
        }
    }

    @Override
    public void onPurchaseSucceeded(final String productId) {
        for (final ListenerHolder holder : (ArrayList<ListenerHolder>) listeners) {
            holder.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    holder.getListener().onIAPProductPurchaseSucceeded(productId);
                }
            });
        }
    }

    @Override
    public void onPurchaseError(final String productId, final int errorCode) {
        for (final ListenerHolder holder : (ArrayList<ListenerHolder>) listeners) {
            holder.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    holder.getListener().onIAPProductPurchaseFailed(productId, errorCode);
                }
            });
        }
    }

    @Override
    public void onRestoreFinished() {
        for (final ListenerHolder holder : (ArrayList<ListenerHolder>) listeners) {
            holder.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    holder.getListener().onIAPProductsRestoreSucceeded();
                }
            });
        }
    }

    /**
     * Any general IAP error is reported to listeners as a restore failure.
     */
    @Override
    public void onError(final int errorCode) {
        for (final ListenerHolder holder : (ArrayList<ListenerHolder>) listeners) {
            holder.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    holder.getListener().onIAPProductsRestoreFailed(errorCode);
                }
            });
        }
    }

    @Override
    public void onVerifyError(final String productId, final int errorCode) {
        for (final ListenerHolder holder : (ArrayList<ListenerHolder>) listeners) {
            holder.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    holder.getListener().onIAPProductVerifyFailed(productId, errorCode);
                }
            });
        }
    }

    @Override
    public void onVerifySucceeded(final String productID, final JSONObject assetDataJson) {
        SharpLog.logLocation("productID:" + productID + " assetDataJson:" + assetDataJson);
        // The assets object maps each group name to an array of item objects.
        JSONObject assets = assetDataJson.optJSONObject("assets");
        final ArrayList<ItemGroup> groups = new ArrayList<ItemGroup>();
        Iterator<String> sIterator = assets.keys();
        while(sIterator.hasNext()) {
            String group = sIterator.next().toString();
            ArrayList<AssetItem> items = new ArrayList<AssetItem>();
            SharpLog.logLocation("group:" + group);
            try {
                JSONArray array = assets.getJSONArray(group);
                SharpLog.logLocation("assets:" + array);
                for(int i = 0; i < array.length(); i++) {
                    JSONObject object;
                    try {
                        object = array.getJSONObject(i);
                        // amount, expire and unlimited are optional and default to an empty
                        // string, 0 and false when absent.
                        String amount = "";
                        if (object.has("amount")) {
                            amount = object.optString("amount");
                        }
                        long expire = 0;
                        if (object.has("expire")) {
                            expire = object.getLong("expire");
                        }
                        boolean unlimited = false;
                        if (object.has("unlimited")) {
                            unlimited = object.getBoolean("unlimited");
                        }
                        // name and utime are required: if either is missing getString or getLong
                        // throws and that item alone is skipped; par uses optDouble, which gives
                        // NaN when absent. Example: {"coins":[{"name":"gold","utime":5}]} yields
                        // one coins group holding gold with amount "", expire 0 and unlimited
                        // false.
                        items.add(new AssetItem(group, memberId, object.getString("name"), amount, expire, unlimited, object.getLong("utime"), object.optDouble("par")));
                    } catch (JSONException e) {
                        continue;
                    }
                }
                // Groups with no parseable items are left out of the list sent to listeners,
                // though they still reach updateAssets below.
                if (items.size() > 0) {
                    groups.add(new ItemGroup(memberId, group, items));
                }
            } catch (JSONException e) {
            }
        }
        // The raw assets object is stored, not the parsed groups, so storage and the listener list
        // may differ for items skipped above.
        AssetDataManager.createInstance(context).updateAssets(assets);
        for (final ListenerHolder holder : (ArrayList<ListenerHolder>) listeners) {
            holder.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    // The groups list is final and built before posting, so every listener
                    // receives the same list instance.
                    holder.getListener().onIAPProductVerifySucceeded(productID, groups, assetDataJson);
                }
            });
        }

    }



}
