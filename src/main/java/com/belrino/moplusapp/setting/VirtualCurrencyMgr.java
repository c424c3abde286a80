/*
 * Tracks one credit balance, the "credits" item of the "basic" asset group, through the asset
 * manager, and relays balance changes and in-app purchase results to registered listeners. init
 * creates the shared instance. Its constructor starts the asset manager, reads the current balance
 * and registers one asset listener. refreshCredit and purchase send requests to the asset manager,
 * and their outcomes come back through that listener. The listener updates the cached credit,
 * records the user's paying type and fans out to IVirtualCurrencyListener objects. The static
 * upgrade moves a balance stored in preferences into the asset store, and getInstance returns null
 * until init has run.
 */
package com.belrino.moplusapp.setting;

import app.config.AppIdConfig;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.tormerio.app.analytics.AnalyticsTracker;
import com.tormerio.asset.AssetItem;
import com.tormerio.asset.AssetListener;
import com.tormerio.asset.AssetManager;
import com.tormerio.asset.internal.AssetDataManager;
import com.tormerio.asset.ItemGroup;
import com.tormerio.commons.config.ConfigReader;
import com.tormerio.sync.Logger;
import com.belrino.tiger.api.HSEngineTiger;
import com.belrino.tiger.api.HSLionAccount;
import com.belrino.tiger.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VirtualCurrencyMgr {
    /**
     * Set only by init; callers of getInstance get null before that.
     */
    private static VirtualCurrencyMgr instance = null;

    /**
     * The group and item names that identify the balance in the asset store, used by getCredit,
     * refreshCredit, the group-refresh search and upgrade.
     */
    private static final String ASSET_GROUP_NAME = "basic";
    private static final String ASSET_ITEM_NAME = "credits";

    /**
     * Prefix of the preference key that holds a locally stored credit, suffixed with a formatted
     * private id; only upgrade reads it.
     */
    private static final String KEY_CREDIT = "credit_";
    private static final String KEY_USER_ID = "credit_userId";
    /**
     * Preference flag holding the PaidUser value last logged; recordUserPaidTypeFlurry checks both
     * whether it exists and what it holds.
     */
    private static final String KEY_UserPaidType = "credit_userPaidType";

    /**
     * A copy-on-write list, so a listener added or removed while a notify loop is running does not
     * disturb the iteration in progress.
     */
    private List listeners;
    /**
     * Cached balance, seeded by getCredit in the constructor and replaced on every refresh
     * success.
     */
    float credit;
    Context context;
    public VirtualCurrencyMgr(final Context context, ArrayList rewards) {
        this.context = context;
        listeners = new CopyOnWriteArrayList();
        // Must run before getCredit and addListener below, because both go through
        // AssetManager.getInstance().
        AssetManager.init(context).start(rewards);
        credit = getCredit();
        AssetManager.getInstance().addListener(new AssetListener() {
            // Parses the item amount as a float, so a non-numeric amount throws
            // NumberFormatException. Listeners are told before the field is replaced, which is why
            // the log line shows the old credit next to the new one. The user is then marked as
            // EarnPreferUser.
            private void handleRefreshSuccess(AssetItem item) {
                float newCredit = Float.valueOf(item.getAmount());
                Logger.d("VirtualCurrencyMgr", "handleRefreshSuccess(), item amount = " + newCredit + ", old credit = " + credit);
                notifyCreditChanges(newCredit);
                credit = newCredit;
                UserPayingInfoHelper helper = new UserPayingInfoHelper(VirtualCurrencyMgr.this.context);
                helper.saveUserPayingTypeList(UserPayingInfoHelper.UserPayingType.EarnPreferUser);
                helper.saveUserPayingType();
                // Receives the new balance, so analytics fire only on the first report or when a
                // zero balance turns positive.
                recordUserPaidTypeFlurry(VirtualCurrencyMgr.this.context, credit);
            }

            @Override
            public void onAssetGroupRefreshFailed(ItemGroup group, int errorCode) {
                Logger.d("VirtualCurrencyMgr", "onAssetGroupRefreshFailed(), group = " + group + ", error code = " + errorCode);
            }

            @Override
            public void onAssetGroupRefreshSucceeded(ItemGroup group) {
                Logger.d("VirtualCurrencyMgr", "onAssetGroupRefreshSucceeded(), group = " + group);
                if (group != null) {
                    AssetItem foundItem = null;
                    // Every item is scanned and the last match wins; a null group or no match
                    // leaves credit unchanged.
                    for (AssetItem item : (List<AssetItem>) group.getItems()) {
                        if (ASSET_GROUP_NAME.equals(item.getGroup()) && ASSET_ITEM_NAME.equals(item.getName()))
                            foundItem = item;
                    }
                    if (foundItem != null)
                        handleRefreshSuccess(foundItem);
                }
            }

            @Override
            public void onAssetItemRefreshFailed(AssetItem item, int errorCode) {
                Logger.d("VirtualCurrencyMgr", "onAssetItemRefreshFailed(), item = " + item + ", error code = " + errorCode);
            }

            @Override
            public void onAssetItemRefreshSucceeded(AssetItem item) {
                Logger.d("VirtualCurrencyMgr", "onAssetItemRefreshSucceeded(), item = " + item);
                if (item != null)
                    handleRefreshSuccess(item);
            }

            @Override
            public void onIAPProductPurchaseFailed(String productId, int errorCode) {
                Logger.d("VirtualCurrencyMgr", "onIAPProductPurchaseFailed(), product id = " + productId + ", error code = " + errorCode);
                // Failures reach listeners with a reward of 0 and the asset manager's error code.
                notifyPurchaseResult(false, productId, 0, errorCode);
            }

            @Override
            public void onIAPProductPurchaseSucceeded(String productId) {
                // Only logged here; listeners learn of a successful purchase in
                // onIAPProductVerifySucceeded instead.
                Logger.d("VirtualCurrencyMgr", "onIAPProductPurchaseSucceeded(), product id = " + productId);
            }

            public void onIAPProductRestoreSucceeded(String productId, JSONObject metaInfo) {
                Logger.d("VirtualCurrencyMgr", "onIAPProductRestoreSucceeded(), product id = " + productId);
            }

            @Override
            public void onIAPProductVerifyFailed(String productId, int errorCode) {
                Logger.d("VirtualCurrencyMgr", "onIAPProductVerifyFailed(), product id = " + productId + ", error code = " + errorCode);
                notifyPurchaseResult(false, productId, 0, errorCode);
            }

            @Override
            public void onIAPProductVerifySucceeded(String productId, List productInfoList, JSONObject paramJSONObject) {
                Logger.d("VirtualCurrencyMgr", "onIAPProductVerifySucceeded(), product id = " + productId + ", data = " + paramJSONObject);
                // Reads user_data.promotion.telefund_iap_buy_luckydraw as a number; org.json get
                // throws JSONException for a missing key, so a payload without any of these keys
                // leaves the reward at 0. For example,
                // {"user_data":{"promotion":{"telefund_iap_buy_luckydraw":5}}} gives 5.0.
                double rewardMoney = 0;
                if (paramJSONObject != null) {
                    try {
                        JSONObject userData = (JSONObject) paramJSONObject.get("user_data");
                        if (userData != null) {
                            JSONObject promotion = (JSONObject) userData.get("promotion");
                            if (promotion != null)
                                rewardMoney = ((Number) promotion.get("telefund_iap_buy_luckydraw")).doubleValue();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        rewardMoney = 0;
                    }
                }
                // The user is marked IapPreferUser before listeners hear of the success.
                UserPayingInfoHelper helper = new UserPayingInfoHelper(VirtualCurrencyMgr.this.context);
                helper.saveUserPayingTypeList(UserPayingInfoHelper.UserPayingType.IapPreferUser);
                helper.saveUserPayingType();
                notifyPurchaseResult(true, productId, rewardMoney, 0);
            }

            @Override
            public void onIAPProductsRestoreFailed(int errorCode) {
                Logger.d("VirtualCurrencyMgr", "onIAPProductsRestoreFailed(), error code = " + errorCode);
            }

            @Override
            public void onIAPProductsRestoreSucceeded() {
                Logger.d("VirtualCurrencyMgr", "onIAPProductsRestoreSucceeded()");
                // A restore also marks the user IapPreferUser, but no listener is notified.
                UserPayingInfoHelper helper = new UserPayingInfoHelper(VirtualCurrencyMgr.this.context);
                helper.saveUserPayingTypeList(UserPayingInfoHelper.UserPayingType.IapPreferUser);
                helper.saveUserPayingType();
            }
        });
    }

    /**
     * Returns null until init has created the instance.
     */
    public static synchronized VirtualCurrencyMgr getInstance() {
        return instance;
    }

    /**
     * Only the first call builds the manager; later calls ignore their context and rewards.
     */
    public static void init(Context context, ArrayList rewards) {
        if (instance == null)
            instance = new VirtualCurrencyMgr(context, rewards);
    }

    /**
     * Calls each listener on the thread that delivered the asset callback, while holding the
     * list's lock.
     */
    final void notifyCreditChanges(float newCredit) {
        synchronized (listeners) {
            for (Object listeter : listeners) {
                IVirtualCurrencyListener mListener = (IVirtualCurrencyListener) listeter;
                mListener.onCreditUpdated(newCredit);
            }
        }
    }

    /**
     * Failure paths pass a reward of 0, and the success path passes an error code of 0.
     */
    final void notifyPurchaseResult(boolean success, String productId, double rewardMoney, int errorCode) {
        synchronized (listeners) {
            for (Object listener : listeners) {
                IVirtualCurrencyListener mListener = (IVirtualCurrencyListener) listener;
                mListener.onPurchaseResult(success, productId, rewardMoney, errorCode);
            }
        }
    }

    /**
     * Logs a UserPayingType event with PaidUser set to newCredit > 0 and stores that value. With
     * no stored flag, it logs and stores whatever the balance is. After that, it logs again only
     * when the flag is false and the balance is positive. Example: the first refresh at 0 logs
     * false, a later 3.5 logs true, and a later 0 logs nothing.
     */
    static void recordUserPaidTypeFlurry(final Context pContext, float newCredit) {
        SharedPreferences pref = pContext.getSharedPreferences(pContext.getPackageName(), Context.MODE_PRIVATE);
        if (pref.contains(KEY_UserPaidType)) {
            if (!pref.getBoolean(KEY_UserPaidType, false) && newCredit > 0) {
                HashMap<String, String> pVariables = new HashMap<String, String>();
                pVariables.put("PaidUser", Boolean.toString(newCredit > 0));
                AnalyticsTracker.logEvent("UserPayingType", pVariables);
                pref.edit().putBoolean(KEY_UserPaidType, newCredit > 0).commit();
            }
        } else {
            HashMap<String, String> pVariables = new HashMap<String, String>();
            pVariables.put("PaidUser", Boolean.toString(newCredit > 0));
            AnalyticsTracker.logEvent("UserPayingType", pVariables);
            pref.edit().putBoolean(KEY_UserPaidType, newCredit > 0).commit();
        }
    }

    // Moves the credit stored locally for the first TEL sub-account into the asset store.
    public static void upgrade(Context context) {
        // The same package-named private preferences file that recordUserPaidTypeFlurry writes.
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        try {
            // Without an account or any TEL sub-account the method returns early, but the finally
            // block still runs.
            HSLionAccount lionAccount = HSEngineTiger.getInstance().getProvMgr().getLionAccount();
            if (lionAccount == null)
                return;
            ArrayList telSubAccounts = lionAccount.getSubAccounts(HSLionAccount.SubAccountType.TEL);
            if (telSubAccounts == null || telSubAccounts.isEmpty())
                return;
            // The key is KEY_CREDIT plus the formatted private id built from the app id and the
            // first TEL sub-account's name; the value defaults to 0 when absent.
            float credit = pref.getFloat(KEY_CREDIT + Utils.getFormattedPrivateId(AppIdConfig.appId.get(), ((HSLionAccount.ILionSubAccount) telSubAccounts.get(0)).getAccountName()), 0);
            Logger.d("VirtualCurrencyMgr", "upgrade(), credit = " + credit);
            // Only a positive balance is written, as a basic/credits item owned by the main id
            // with the amount as text, for example 12.5 becomes "12.5".
            if (credit > 0) {
                ArrayList<AssetItem> assetItems = new ArrayList();
                AssetItem assetItem = new AssetItem(ASSET_GROUP_NAME, lionAccount.getMainId(), ASSET_ITEM_NAME, String.valueOf(credit), 0L, false, 0L, Double.valueOf(0.0));
                assetItems.add(assetItem);
                AssetDataManager.createInstance(context).saveAssets(assetItems);
            }
        } finally {
            // Runs on every exit, including early returns and exceptions; the credit key itself is
            // left in place.
            pref.edit().remove(KEY_USER_ID).commit();
        }
    }

    /**
     * Adding the same listener twice has no effect.
     */
    public void addListener(IVirtualCurrencyListener listener) {
        synchronized (listeners) {
            if (!listeners.contains(listener))
                listeners.add(listener);
        }
    }

    /**
     * Returns 0 when the asset manager has no credits item; otherwise it parses the stored amount
     * text as a float.
     */
    public float getCredit() {
        AssetItem item = AssetManager.getInstance().fetchAssetItem(ASSET_GROUP_NAME, ASSET_ITEM_NAME);
        if (item == null)
            return 0;
        return Float.valueOf(item.getAmount());
    }

    public boolean handlePushInfo(Intent intent) {
        // Hands the intent's extras to the asset manager and returns its answer.
        return AssetManager.getInstance().handleResult(intent.getExtras());
    }

    public void purchase(String productId) {
        // A purchase with no promotion payload.
        purchase(productId, null);
    }

    /**
     * For BuyOneGetOne (activity id from config) and LuckyDraw (fixed id) it builds
     * {"promotion":{"client_activity_ids":[id]}}. A null or other fromWhere, or a JSON error,
     * falls back to a plain purchase. The result comes back through the constructor's asset
     * listener.
     */
    public void purchase(String productId, TeleFundPurchaseActivity.FromWhere fromWhere) {
        JSONObject jsonObject = null;
        JSONArray jsonArray;
        JSONObject jsonObjectPromotion;
        if (fromWhere == TeleFundPurchaseActivity.FromWhere.FromWhere_BuyOneGetOne) {
            try {
                jsonArray = new JSONArray();
                String activityID = ConfigReader.getString("Application", "Promotion", "Buy1Get1", "FromGoogleVoiceNotFreeAlert", "ActivityID");
                jsonArray.put(activityID);
                jsonObjectPromotion = new JSONObject();
                jsonObjectPromotion.put("client_activity_ids", jsonArray);
                jsonObject = new JSONObject();
                jsonObject.put("promotion", jsonObjectPromotion);
                Logger.d("VirtualCurrencyMgr", "jsonObject =" + jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (fromWhere == TeleFundPurchaseActivity.FromWhere.FromWhere_LuckyDraw) {
            try {
                jsonArray = new JSONArray();
                String activityID = "telefund_iap_buy_luckydraw";
                jsonArray.put(activityID);
                jsonObjectPromotion = new JSONObject();
                jsonObjectPromotion.put("client_activity_ids", jsonArray);
                jsonObject = new JSONObject();
                jsonObject.put("promotion", jsonObjectPromotion);
                Logger.d("VirtualCurrencyMgr", "Lucky draw jsonObject =" + jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (jsonObject == null)
            AssetManager.getInstance().purchaseProduct(productId);
        else
            AssetManager.getInstance().purchaseProduct(productId, jsonObject);
    }

    public void refreshCredit() {
        Logger.d("VirtualCurrencyMgr", "refreshCredit()");
        // The outcome arrives through onAssetGroupRefreshSucceeded or onAssetGroupRefreshFailed on
        // the registered listener.
        AssetManager.getInstance().refreshAssetGroup(ASSET_GROUP_NAME);
    }

    public void removeListener(IVirtualCurrencyListener listener) {
        synchronized (listeners) {
            // Removing a listener that is not registered changes nothing.
            listeners.remove(listener);
        }
    }

    public enum EarnCreditType {
        EarnCreditTypePaid, EarnCreditTypeFree, EarnCreditTypeNone
    }

    /**
     * Both callbacks run inside the synchronized fan-out loops in notifyCreditChanges and
     * notifyPurchaseResult.
     */
    public interface IVirtualCurrencyListener {
        void onCreditUpdated(float newCredit);

        void onPurchaseResult(boolean success, String productId, double rewardMoney, int errorCode);
    }

    public enum VendorShowType {
        VendorShowType_Unknown, VendorShowType_Video, VendorShowType_OfferWall
    }
}
