/*
 * Wraps one binding to the billing service. startSetup must have connected before any other call,
 * because service stays null until onServiceConnected. A purchase is split across two calls:
 * launchPurchaseFlow stores the request code, listener and item type, and handleActivityResult
 * uses them and clears the listener. Inventory queries run on a new thread and page through
 * results. consume runs on the caller's thread. asyncInProgress is raised when each async
 * operation starts and lowered on each of its end paths; the helper never checks it, but callers
 * can read it.
 */
package com.tormerio.iap.googleplay;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;

import com.tormerio.util.SharpLog;
import com.vending.billing.service.BillingService;
import com.vending.billing.service.BillingServiceStub;

import java.util.ArrayList;

import org.json.JSONException;

/**
 * Talks to Google Play's in-app billing service (API version 3) for HSGoogleIAPService and
 * PurchaseActivity. Results carry the service's response codes (0 is success, 1 user cancelled,
 * 7 item already owned...) or the helper's own negative codes.
 */
public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    /**
     * Negative so they never clash with the service's own codes, which are zero or greater.
     */
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_UNKNOWN_ERROR = -1008;

    private static final int API_VERSION = 3;

    /**
     * Keeps the application context rather than the one passed in, so the binding is not tied to
     * an Activity's lifetime.
     */
    private Context context;
    /**
     * Null before the connection arrives and again after a disconnect.
     */
    private BillingService service;
    private ServiceConnection serviceConn;
    private boolean setupDone = false;
    private boolean asyncInProgress = false;

    /**
     * These three describe the single pending purchase; a later launch overwrites them, so only
     * the latest purchase gets an answer.
     */
    private int requestCode;
    private String purchasingItemType;
    private OnIabPurchaseFinishedListener purchaseListener;

    public IabHelper(Context ctx) {
        context = ctx.getApplicationContext();
    }

    public boolean isSetupDone() {
        return setupDone;
    }

    /**
     * Synchronized because the inventory worker thread lowers the flag while the main thread may
     * read it.
     */
    public synchronized boolean isAsyncInProgress() {
        return asyncInProgress;
    }

    private synchronized void flagStartAsync() {
        asyncInProgress = true;
    }

    private synchronized void flagEndAsync() {
        asyncInProgress = false;
    }

    /**
     * Binds Play's billing service and checks that it supports API 3 for in-app items. The
     * listener hears once, on the main thread.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        serviceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                service = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = BillingServiceStub.asInterface(binder);
                try {
                    // Only "inapp" support is checked here; subscriptions are not checked before
                    // queryInventoryAsync asks for them.
                    int response = service.isBillingSupported(API_VERSION, context.getPackageName(), "inapp");
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        listener.onIabSetupFinished(new IabResult(response, "Error checking for billing v3 support."));
                        return;
                    }
                } catch (RemoteException e) {
                    listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing."));
                    return;
                }
                // Set only on this success path; a later disconnect does not clear it.
                setupDone = true;
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        };
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // When binding fails the listener is told at once with code 3. When it succeeds, the
        // answer waits for onServiceConnected.
        if (!context.bindService(serviceIntent, serviceConn, Context.BIND_AUTO_CREATE)) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        }
    }

    /**
     * Asks the service for a buy intent and shows it; the answer arrives in act's onActivityResult,
     * which hands it to handleActivityResult. A service that refuses at once answers the listener
     * here with its response code.
     */
    public void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        // Raised before the remote call. Each failure path below lowers it, while a launched
        // purchase keeps it raised until handleActivityResult.
        flagStartAsync();
        try {
            Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, itemType, extraData);
            // Bundle.getInt gives 0 for a missing key, so a bundle without a code is read as
            // success.
            int response = buyIntentBundle.getInt("RESPONSE_CODE");
            if (response != BILLING_RESPONSE_RESULT_OK) {
                SharpLog.logLocation("Unable to buy item, Error response: " + response);
                flagEndAsync();
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // Stored only once the service has accepted, so a refusal leaves an earlier pending
            // purchase untouched.
            this.requestCode = requestCode;
            purchaseListener = listener;
            purchasingItemType = itemType;
            // The trailing zeros are the flags mask, flag values and extra flags, so the intent is
            // sent unchanged.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (SendIntentException e) {
            flagEndAsync();
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        } catch (RemoteException e) {
            flagEndAsync();
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
        }
    }

    /**
     * Returns false when the result is not for the purchase this helper launched.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Because the listener is cleared once it has answered, a second result with the same
        // request code returns false.
        if (requestCode != this.requestCode || purchaseListener == null) {
            return false;
        }
        flagEndAsync();
        OnIabPurchaseFinishedListener listener = purchaseListener;
        // Cleared before any callback, so a listener that starts a new purchase is not wiped out
        // afterwards.
        purchaseListener = null;
        if (data == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
            return true;
        }
        // A missing RESPONSE_CODE counts as 0, so only resultCode and the two data strings decide
        // success.
        int responseCode = data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
        // For example, RESULT_OK with RESPONSE_CODE 7 reaches the branch below with code 7, while
        // RESULT_CANCELED gives -1005 whatever the response code is.
        if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
            if (purchaseData == null || dataSignature == null) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_ERROR, "IAB returned null purchaseData or dataSignature"), null);
                return true;
            }
            Purchase purchase;
            try {
                purchase = new Purchase(purchasingItemType, purchaseData, dataSignature);
            } catch (JSONException e) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
                return true;
            }
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        } else if (resultCode == Activity.RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(responseCode, "Problem purchashing item."), null);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
        } else {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response."), null);
        }
        return true;
    }

    /**
     * Reads owned in-app items and subscriptions on a worker thread; the listener hears on the
     * main thread.
     */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        final Handler handler = new Handler(Looper.getMainLooper());
        flagStartAsync();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Stays a success unless a step below replaces it with that step's failure.
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                final Inventory inventory = new Inventory();
                try {
                    // Subscriptions are asked for only when in-app items succeeded; if "subs"
                    // fails, the inventory still holds the in-app purchases.
                    int response = queryPurchases(inventory, "inapp");
                    if (response == BILLING_RESPONSE_RESULT_OK) {
                        response = queryPurchases(inventory, "subs");
                    }
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        result = new IabResult(response, "Error refreshing inventory (querying owned items).");
                    }
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
                }
                // Lowered on the worker thread before posting, so isAsyncInProgress can already
                // read false before the listener runs.
                flagEndAsync();
                final IabResult finalResult = result;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryInventoryFinished(finalResult, inventory);
                    }
                });
            }
        }).start();
    }

    private int queryPurchases(Inventory inventory, String itemType) throws RemoteException, JSONException {
        String continueToken = null;
        do {
            // The first call passes a null token. Each page's token fetches the next, so two pages
            // take two calls.
            Bundle ownedItems = service.getPurchases(API_VERSION, context.getPackageName(), itemType, continueToken);
            int response = ownedItems.getInt("RESPONSE_CODE");
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return response;
            }
            ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // Pairs the i-th purchase with the i-th signature, so the two lists are taken to have
            // the same length.
            for (int i = 0; i < purchaseDataList.size(); i++) {
                inventory.addPurchase(new Purchase(itemType, purchaseDataList.get(i), signatureList.get(i)));
            }
            // getString gives null when there is no token, and TextUtils.isEmpty treats both null
            // and "" as the last page.
            continueToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
        } while (!TextUtils.isEmpty(continueToken));
        return BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * Uses up an in-app purchase so it can be bought again. Failures are only logged.
     */
    public void consume(Purchase purchase) {
        String token = purchase.getToken();
        if (TextUtils.isEmpty(token)) {
            SharpLog.logLocation("Can't consume " + purchase.getSku() + ". No token.");
            return;
        }
        try {
            // A blocking remote call on the caller's thread. Neither the purchase nor any listener
            // is told of the outcome.
            int response = service.consumePurchase(API_VERSION, context.getPackageName(), token);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                SharpLog.logLocation("Error consuming sku " + purchase.getSku() + ": " + response);
            }
        } catch (RemoteException e) {
            SharpLog.logLocation("Remote exception while consuming " + purchase.getSku());
        }
    }
}
