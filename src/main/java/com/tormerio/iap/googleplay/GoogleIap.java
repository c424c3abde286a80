/*
 * Implements the IIapVender purchase API on top of the Google Play in-app billing service, version
 * 3. setup() binds the service, and the connection callback checks support, marks setup done and
 * starts a restore. purchase() starts PurchaseActivity with a fresh request code;
 * startPurchaseFlow launches the buy intent from the activity registered under that code, and
 * handleActivityResult parses the returned purchase. Consumable SKUs go to the credit server
 * before they are consumed, while other items are reported at once. Every outcome reaches
 * listeners through notifyPurchaseFinished.
 */
package com.tormerio.iap.googleplay;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;

import com.tormerio.iap.api.HSIapPurchase;
import com.tormerio.iap.api.HSIapResult;
import com.tormerio.iap.api.IIapVender;
import com.tormerio.iap.googleplay.Product.ProductType;
import com.tormerio.iap.util.CreditClient;
import com.tormerio.iap.util.L;
import com.vending.billing.service.BillingService;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;

/**
 * Helper class to set up Google Play billing, restore consumable products and publish purchase results
 */
public class GoogleIap implements IIapVender {
    public static final int IAB_PRODUCT_TYPE_BOTH = 0;
    public static final int IAB_PRODUCT_TYPE_IN_APP = 1;
    public static final int IAB_PRODUCT_TYPE_SUBSCRIPTION = 2;

    // Response code to determine the status of a response
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    /**
     * Zero means success both in billing service replies and in the HSIapResult given to
     * listeners.
     */
    public static final int IAB_RESPONSE_RESULT_OK = 0;

    public static final String ITEM_TYPE_SUBS = "subs";
    public static final String ITEM_TYPE_INAPP = "inapp";

    // The response for getSkuDetails, including the returning itemlist jsonStr
    public static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
    // Response for getPurchases, including the returning purchase item list
    public static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
    // Response for getPurchases, including the returning purchase data list
    public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    // Response for getPurchases, including the returning data signature list
    public static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";

    // For get SkuDetails
    public static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";
    public static final String GET_SKU_DETAILS_ITEM_TYPE_LIST = "ITEM_TYPE_LIST";

    // Key of the buy intent in the getBuyIntent response
    public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    // The purchase data jsonObjectStr returned from result of buyIntent
    public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    // The signature of the purchase data
    public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";

    // Request code counter for purchase flows
    static private  int requestCodeCounter = 100000;

    // Error base
    public static final int IAB_ERROR_BASE = -1000;
    /**
     * Evaluates to -1007; getResponseDesc maps it to index 7, 'Missing token'.
     */
    public static final int IAB_MISSING_TOKEN = IAB_ERROR_BASE - 7;

    // Keys for the responses from google play
    public static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

    // Billing response codes
    public static final int IAB_USER_CANCELLED = IAB_ERROR_BASE - 5;
    public static final int IAB_UNKNOWN_PURCHASE_RESPONSE = IAB_ERROR_BASE - 6;
    public static final int IAB_SETUP_STATE_WRONG = IAB_ERROR_BASE - 10;
    public static final int IAB_VERIFICATION_FAILED = -1003;
    public static final int IAB_INVALID_CONSUMPTION = IAB_ERROR_BASE -12;
    /**
     * Evaluates to -1009; this is the code of the subscription check in startPurchaseFlow.
     */
    public static final int IAB_SUBSCRIPTIONS_NOT_AVAILABLE = IAB_ERROR_BASE - 9;
    /**
     * Set by the service connection once in-app billing is confirmed, and cleared by dispose().
     * ensureAvailable gates purchase, restore, consume and activity results on it.
     */
    boolean setupDone = false;
    /**
     * Once true, ensureNotDisposed throws and a late service connection is ignored; nothing sets
     * it back.
     */
    boolean disposed = false;
    /**
     * Set only by the connection callback; it stays false when in-app billing itself is
     * unsupported.
     */
    boolean subscriptionsSupported = false;
    /**
     * Guards startPurchaseFlow against overlapping flows. startAsyncOperation sets it;
     * endAsyncOperation clears it on each failure path and in handleActivityResult.
     */
    boolean asyncInProgress = false;


    String asyncOperation = "";

    /**
     * The application context, so the helper holds no Activity; null after dispose().
     */
    Context context;

    // The current purchase item type (inapp or subs) while launch buy flow
    ProductType pendingProductType;

    /**
     * Sent to the credit server with each consumable purchase.
     */
    private String appKey;

    // The item to consume
    ArrayList<String> consumableSkus;

    /**
     * Receives every result; addPurchaseListener adds only from the main thread and skips
     * duplicates.
     */
    ArrayList<IPurchaseListener> purchaseListeners = new ArrayList<IPurchaseListener>();
    /**
     * Maps each listener to a delivery Handler; addPurchaseListener stores null, so results are
     * delivered directly on the notifying thread.
     */
    HashMap listenerHandlers = new HashMap();
    /**
     * Replaced on each purchase() call and passed with the next credit server request, so the
     * latest purchase's processor is used.
     */
    IIapVender.IRequestProcesser requestProcessor = null;
    /*
    Package name reported to the credit server.
    */
    private static String packageNameForServer = null;

    /**
     * Creates the helper; the billing service is bound in setup()
     */
    public GoogleIap(Context ctx) {
        // Taking the application context keeps an Activity passed in from being held by this
        // long-lived helper.
        context = ctx.getApplicationContext();
        L.l("IAB helper created.");
    }

    /**
     * Gets the response code from an intent result
     */
    private int getResponseCodeFromIntent(Intent i) {
        Object respCode = i.getExtras().get(RESPONSE_CODE);
        // A missing code counts as success; in handleActivityResult the purchase data checks that
        // follow then decide the outcome.
        if (respCode == null) {
            L.l("Intent with no response code, assuming OK (known issue)");
            return IAB_RESPONSE_RESULT_OK;
        } else if (respCode instanceof Integer) {
            return ((Integer) respCode).intValue();
        } else if (respCode instanceof Long) {
            // Long codes are narrowed to int; values outside int range wrap.
            return (int) ((Long) respCode).longValue();
        } else {
            L.l("Unexpected type for intent response code.");
            L.l(respCode.getClass().getName());
            // Any other type throws an unchecked exception out to the caller; in the restore
            // thread its catch-all logs it.
            throw new RuntimeException(
                    "Unexpected type for intent response code: " + respCode.getClass().getName());
        }
    }

    /**
     * Gets the response code from a bundle
     */
    private int getResponseCodeFromBundle(Bundle bundle) {
        Object respCode = bundle.get(RESPONSE_CODE);
        // Same rules as getResponseCodeFromIntent, applied to a service reply bundle.
        if (respCode == null) {
            L.l("Bundle with null response code, assuming OK (known issue)");
            return IAB_RESPONSE_RESULT_OK;
        } else if (respCode instanceof Integer) {
            return ((Integer) respCode).intValue();
        } else if (respCode instanceof Long) {
            return (int) ((Long) respCode).longValue();
        } else {
            L.l("Unexpected type for bundle response code.");
            L.l(respCode.getClass().getName());
            throw new RuntimeException(
                    "Unexpected type for bundle response code: " + respCode.getClass().getName());
        }
    }

    // Lets the helper classes reach the private methods
    static int accessQueryOwnedPurchases(GoogleIap iap, Inventory inv, ProductType itemType)
            throws RemoteException {
        return iap.queryOwnedPurchases(inv, itemType);
    }

    /**
     * To query owned items info and some purchase info , including orderId, packageName..
     *
     * @throws android.os.RemoteException
     */
    private int queryOwnedPurchases(Inventory inv, ProductType itemType)
            throws RemoteException {
        int r = 0;
        L.l("Querying owned items, item type: " + itemType);
        L.l("Package name: " + context.getPackageName());
        // Null requests the first page; the service returns a token when more pages follow.
        String continueToken = null;

        do {
            L.l("Calling getPurchases with continuation token: " + continueToken);
            // Each call returns one page of owned items of the given type for this app.
            Bundle ownedItems = billingService.getPurchases(3, context.getPackageName(),
                    itemType.value, continueToken);

            r = getResponseCodeFromBundle(ownedItems);
            // A failed page aborts the query, but purchases added from earlier pages stay in inv.
            if (r != 0) {
                L.l("getPurchases() failed: " + getResponseDesc(r));
                return r;
            }
            if (!ownedItems.containsKey(RESPONSE_INAPP_ITEM_LIST)
                    || !ownedItems.containsKey(RESPONSE_INAPP_PURCHASE_DATA_LIST)
                    || !ownedItems.containsKey(RESPONSE_INAPP_SIGNATURE_LIST)) {
                L.l("Bundle returned from getPurchases() doesn't contain required fields.");

                // -1002 is the 'Bad response received' entry in getResponseDesc.
                return -1002;
            }

            ArrayList<String> ownedSkus = ownedItems.getStringArrayList(
                    RESPONSE_INAPP_ITEM_LIST);
            ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(
                    RESPONSE_INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatureList = ownedItems.getStringArrayList(
                    RESPONSE_INAPP_SIGNATURE_LIST);

            L.l("Owned items ownedSkus.size(): " + ownedSkus.size());
            L.l("Owned items purchaseDataList.size(): " + purchaseDataList.size());
            // The three lists are parallel: index i of each belongs to the same purchase.
            for (int i = 0; i < purchaseDataList.size(); ++i) {
                String purchaseData = purchaseDataList.get(i);
                String signature = signatureList.get(i);
                String sku = ownedSkus.get(i);
                // A purchase whose data fails to parse is dropped by the empty catch, and the rest
                // of the page is still read.
                try {
                    Purchase purchase = new Purchase(itemType, purchaseData, signature);
                    // A purchase with no token is still recorded and only logged; consumePurchase
                    // later skips it.
                    if (TextUtils.isEmpty(purchase.getToken())) {
                        L.l("BUG: empty/null token!");
                        L.l("Purchase data: " + purchaseData);
                    }
                    // Record ownership and token
                    inv.addPurchase(purchase);
                } catch (Exception e) {

                }
            }
            // The loop stops when the reply has no token or an empty one.
            continueToken = ownedItems.getString(INAPP_CONTINUATION_TOKEN);
            L.l("Continuation token: " + continueToken);
        } while (!TextUtils.isEmpty(continueToken));

        // Reached only with r == 0.
        return r;
    }

    /**
     * Ensures that we don't dispose
     */
    private void ensureNotDisposed() {
        if (disposed) {
            throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
        }
    }

    /**
     * To end the async operation
     */
    private void endAsyncOperation(int requestCode) {
        // Clears the busy flag, then removes and finishes the PurchaseActivity stored under this
        // request code; a second call for the same code finds nothing to finish.
        L.l("Ending async operation: " + asyncOperation);
        asyncOperation = "";
        asyncInProgress = false;
        if (PurchaseActivity.getInstance() != null) {
            Activity aInterface = (Activity) PurchaseActivity.getInstance().remove(Integer.valueOf(requestCode));
            if (aInterface != null) {
                aInterface.finish();
            }
        }
    }

    static void accessConsumePurchase(GoogleIap iap, Purchase purchase) {
        iap.consumePurchase(purchase);
    }

    static void accessConsumeAfterPurchase(GoogleIap iap, Purchase purchase, int requestCode) {
        iap.consumeAfterPurchase(purchase, requestCode);
    }

    /**
     * Consumes the in-app product item if it is in the consumable list
     */
    private void consumePurchase(Purchase itemInfo) {

        // Throws IllegalStateException after dispose().
        ensureNotDisposed();
        ensureAvailable("consume");
        boolean productIsConsumable = false;
        // Only in-app items are consumed; other types return with no service call and no result.
        if (itemInfo.getItemType() == ProductType.ITEM_TYPE_INAPP) {
            for (String sku : consumableSkus) {
                // Case-insensitive here, unlike the exact matches in consumeAfterPurchase and the
                // restore loop.
                if (sku.equalsIgnoreCase(itemInfo.getSku())) {
                    productIsConsumable = true;
                    break;
                }
            }
            if (productIsConsumable) {
                try {
                    // Consume token
                    String token = itemInfo.getToken();
                    String sku = itemInfo.getSku();

                    // With no token there is nothing to consume, so the service is not called.
                    if (token == null || token.equals("")) {
                        L.l("Can't consume " + sku + ". No token.");
                        return;
                    }
                    L.l("Consuming sku: " + sku + ", token: " + token);
                    // The response code is only logged; listeners are not told how a consume went.
                    int response = billingService.consumePurchase(3, context.getPackageName(), token);
                    if (response == IAB_RESPONSE_RESULT_OK) {
                        L.l("Successfully consumed sku: " + sku);
                    } else {
                        L.l("Error consuming consuming sku " + sku + ". "
                                + getResponseDesc(response));
                    }
                } catch (Exception e) {
                    L.l("Exception:" + e.getLocalizedMessage());
                }
            }
        }
    }

    /**
     * Sends a consumable purchase to the credit server, otherwise reports it as finished
     */
    private void consumeAfterPurchase(Purchase purchase, int requestCode) {
        // The match is exact and case-sensitive against the list given to setup(), so setup() must
        // have supplied a non-null list.
        boolean productIsConsumable = consumableSkus.contains(purchase.getSku());

        if (productIsConsumable) {
            // The listener result for a consumable comes later, from GoogleIap$3, once the credit
            // server answers.
            buyCreditsFromServer(purchase, requestCode);
        } else {
            // Non-consumables are reported as success at once and are never consumed.
            HSIapResult result = new HSIapResult(IAB_RESPONSE_RESULT_OK, "IAB none Consume Success", requestCode);
            notifyPurchaseFinished(result, purchase);
        }
    }

    /**
     * Check whether GoogleIap setup is done, notifying the listeners if not
     */
    private boolean ensureAvailable(String operation) {

        // Code 3 is 'Billing Unavailable' in getResponseDesc; the result is built without a
        // request code.
        if (!setupDone) {
            IapResult err = new IapResult(3, "IAB unavailable.");
            L.l("Illegal state for operation (" + operation + "): IAB unavailable.");
            notifyPurchaseFinished(err, null);
        }

        return setupDone;
    }

    /**
     * Created in setup(), and it is the binding that dispose() unbinds.
     */
    ServiceConnection serviceConnection;
    /**
     * Null before connection, after disconnection and after dispose().
     */
    BillingService billingService;

    /**
     * Reports the purchase to the credit server
     */
    private void buyCreditsFromServer(final Purchase mPurchase, int requestCode) {
        L.l("BuyCredits FromAcmeServer");
        // Falls back to the app's package if setup() has not set one; the field is static, so all
        // GoogleIap instances share it.
        if (TextUtils.isEmpty(packageNameForServer)) {
            packageNameForServer = context.getPackageName();
        }
        // The purchase data and signature are sent as Google Play returned them; the listener ties
        // the answer to this purchase and request code.
        CreditClient.startBuyCreditsConnection(packageNameForServer, appKey, mPurchase.getAccountID(), mPurchase.getPurchaseData(),
                mPurchase.getSignature(), new GoogleIap$3(this, mPurchase, requestCode), requestProcessor);
    }

    /**
     * Marks an asynchronous operation as started
     */
    private void startAsyncOperation(String operation) {
        this.asyncOperation = operation;
        asyncInProgress = true;
        L.l("Starting async operation: " + operation);
    }

    /**
     * Retrieve the error description for reponse code
     */
    public static String getResponseDesc(int code) {
        // Slash-separated tables read by position: billing service codes 0 to 8, and helper codes
        // from 0 down to -1010.
        String iab_msg = "0:OK/1:User Canceled/2:Unknown/" +
                "3:Billing Unavailable/4:Item unavailable/" +
                "5:Developer Error/6:Error/7:Item Already Owned/" +
                "8:Item not owned";
        String iabhelper_msg = "0:OK/-1001:Remote exception during initialization/" +
                "-1002:Bad response received/" +
                "-1003:Purchase signature verification failed/" +
                "-1004:Send intent failed/" +
                "-1005:User cancelled/" +
                "-1006:Unknown purchase response/" +
                "-1007:Missing token/" +
                "-1008:Unknown error/" +
                "-1009:Subscriptions not available/" +
                "-1010:Invalid consumption attempt";

        String[] iab_msgs = iab_msg.split("/");
        String[] iabhelper_msgs = iabhelper_msg.split("/");
        String rtMsg = "";
        // Helper codes are indexed by their distance below -1000: -1003 gives index 3, 'Purchase
        // signature verification failed'. -1011 gives index 11, past the 11 entries, so it reads
        // '-1011:Unknown IAB Helper Error'.
        if (code <= IAB_ERROR_BASE) {
            int index = IAB_ERROR_BASE - code;
            if (index >= 0 && index < iabhelper_msgs.length) {
                rtMsg = iabhelper_msgs[index];
            } else {
                rtMsg = String.valueOf(code) + ":Unknown IAB Helper Error";
            }
        } else {
            // Codes from -999 to -1 and above 8 have no entry; for example, 9 gives '9:Unknown'.
            if (code < 0 || code >= iab_msgs.length) {
                rtMsg = String.valueOf(code) + ":Unknown";
            } else {
                rtMsg = iab_msgs[code];
            }
        }
        return rtMsg;
    }

    /**
     * Launch the purchase flow for the sku
     */
    void startPurchaseFlow(String sku, ProductType itemType, int requestCode, String extraData) {
        ensureNotDisposed();
        if (asyncInProgress) {
            // -1011 lies past getResponseDesc's table, so it is described as an unknown helper
            // error.
            IapResult result = new IapResult(-1011, "Can not start multiple request", requestCode);
            notifyPurchaseFinished(result, null);
            // This also finishes the PurchaseActivity registered for the rejected request code and
            // clears the in-progress flag.
            endAsyncOperation(requestCode);

            return;
        }
        startAsyncOperation("launchPurchaseFlow");
        IapResult result;
        if (itemType.equals(ITEM_TYPE_SUBS) && !subscriptionsSupported) {
            result = new IapResult(IAB_SUBSCRIPTIONS_NOT_AVAILABLE,
                    "Subscriptions are not available.", requestCode);
            endAsyncOperation(requestCode);
            notifyPurchaseFinished(result, null);
            return;
        }
        try {
            L.l("Constructing buy intent for " + sku + ", item type: " + itemType);
            Bundle buyIntentBundle = billingService.getBuyIntent(3, context.getPackageName(),
                    sku, itemType.value, extraData);

            int response = getResponseCodeFromBundle(buyIntentBundle);
            // A non-OK code ends the flow at once, and the buy intent is never launched.
            if (response != IAB_RESPONSE_RESULT_OK) {
                L.l("Unable to buy item, Error response: " + getResponseDesc(response));
                endAsyncOperation(requestCode);
                result = new IapResult(response, "Unable to buy item", requestCode);
                notifyPurchaseFinished(result, null);
                return;
            }

            PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
            // The buy screen's result returns to the activity stored under this request code; the
            // flow stays in progress until handleActivityResult ends it.
            L.l("Launching buy intent for " + sku + ". Request code: " + requestCode);
            // handleActivityResult reads the type from here when it builds the Purchase.
            pendingProductType = itemType;
            ((Activity) PurchaseActivity.getInstance().get(requestCode)).startIntentSenderForResult(pendingIntent.getIntentSender(),
                    requestCode, new Intent(), Integer.valueOf(0), Integer.valueOf(0),
                    Integer.valueOf(0));
        } catch (IntentSender.SendIntentException e) {
            L.l("SendIntentException while launching purchase flow for sku " + sku);
            e.printStackTrace();
            endAsyncOperation(requestCode);
            result = new IapResult(-1004,"Failed to send intent.", requestCode);
            notifyPurchaseFinished(result, null);
        } catch (Exception e) {
            L.l("Exception while launching purchase flow for sku " + sku);
            e.printStackTrace();
            endAsyncOperation(requestCode);
            result = new IapResult(-1001, "Remote exception while starting purchase flow", requestCode);
            notifyPurchaseFinished(result, null);
        }
    }

    @Override
    public void addPurchaseListener(IPurchaseListener listener) {
        // Listeners added from a background thread are ignored without notice.
        if ((Looper.myLooper() == Looper.getMainLooper() && !purchaseListeners.contains(listener))) {
            purchaseListeners.add(listener);
            // A null handler makes notifyPurchaseFinished call the listener directly.
            listenerHandlers.put(listener, null);
        }
    }

    public void dispose() {
        L.l("Disposing.");
        // Cleared before unbinding, so later ensureAvailable checks fail during and after
        // teardown.
        setupDone = false;
        if (serviceConnection != null) {
            L.l("Unbinding from service.");
            if (context != null) {
                context.unbindService(serviceConnection);
            }
        }
        // After this the instance cannot be used again; ensureNotDisposed throws in setup,
        // consume, startPurchaseFlow and handleActivityResult.
        disposed = true;
        context = null;
        serviceConnection = null;
        billingService = null;
        CreditClient.cancel();
        // With the listeners gone, results that arrive after this point reach no one.
        purchaseListeners.clear();
        listenerHandlers.clear();
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Throws after dispose; a missing setup only notifies listeners with code 3, and
        // processing continues.
        ensureNotDisposed();
        ensureAvailable("handleActivityResult");
        // Ending the flow first means every return below has already finished the PurchaseActivity
        // and cleared the busy flag.
        endAsyncOperation(requestCode);
        IapResult result;
        // A null intent is reported as -1002 with this request code.
        if (data == null) {
            L.l("Null data in IAB activity result.");
            result = new IapResult(-1002, "Null data in IAB result", requestCode);
            notifyPurchaseFinished(result, null);
            return true;
        }
        int responseCode = getResponseCodeFromIntent(data);
        String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
        String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);

        // Success needs both RESULT_OK and a zero billing code; a missing code also counts as
        // zero.
        if (resultCode == Activity.RESULT_OK && responseCode == IAB_RESPONSE_RESULT_OK) {
            L.l("Successful resultcode from purchase activity.");
            if (TextUtils.isEmpty(purchaseData) || TextUtils.isEmpty(dataSignature)) {
                L.l("BUG: either purchaseData or dataSignature is null.");
                result = new IapResult(-1002,
                        "IAB returned null purchaseData or dataSignature", requestCode);
                notifyPurchaseFinished(result, null);
                return true;
            }
            Purchase purchase = null;
            try {
                // Parsing uses the item type saved by startPurchaseFlow when it launched the buy
                // intent.
                purchase = new Purchase(pendingProductType, purchaseData, dataSignature);
                String sku = purchase.getSku();
            } catch (JSONException e) {
                L.l("Failed to parse purchase data.");
                result = new IapResult(-1002, "Failed to parse purchase data.", requestCode);
                notifyPurchaseFinished(result, null);
                return true;
            }
            L.l("success and  requestCode:" + requestCode);
            // The listener result now comes from consumeAfterPurchase: at once for
            // non-consumables, after the server reply for consumables.
            consumeAfterPurchase(purchase, requestCode);

        } else if (resultCode == Activity.RESULT_OK) {
            // result code was OK, but in-app billing response was not OK.
            L.l("Result code was OK but in-app billing response was not OK: " +
                    getResponseDesc(responseCode));
            // The billing service's own code is passed to listeners; for example, 7 reads 'Item
            // Already Owned' in getResponseDesc.
            result = new IapResult(responseCode, "Problem purchashing item.", requestCode);
            notifyPurchaseFinished(result, null);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            L.l("Purchase canceled - Responsecode: " + responseCode + " " + getResponseDesc(responseCode));
            // responseCode is forwarded as reported, not replaced by IAB_USER_CANCELLED.
            result = new IapResult(responseCode, "User canceled.", requestCode);
            notifyPurchaseFinished(result, null);
        } else {
            L.l("Purchase failed. Result code: " + Integer
                    .toString(resultCode)
                    + ". Response: " + getResponseDesc(responseCode));
            // Any other activity result code is reported with the billing code and a generic
            // message.
            result = new IapResult(responseCode, "Unknown purchase response.", requestCode);
            notifyPurchaseFinished(result, null);
        }
        // Always true, so every request code is treated as handled.
        return true;
    }


    @Override
    public void logEnable(boolean isDebug) {
        // The flag is static, so it switches logging for the whole library.
        L.LOG_INFO_ENABLE = isDebug;
    }

    public void notifyPurchaseFinished(final HSIapResult result, final HSIapPurchase purchase) {
        for (IPurchaseListener listener : purchaseListeners) {
            if (listener != null) {
                Handler handler = null;
                if (listenerHandlers.containsKey(listener)) {
                    handler = (Handler) listenerHandlers.get(listener);
                }
                // With a Handler the call is posted and runs later on its looper; without one it
                // runs now, on the reporting thread.
                if (handler != null) {
                    handler.post(new GoogleIap$4(this, listener, result, purchase));
                } else {
                    listener.onPurchaseResult(result, purchase);
                }
            }
        }
    }

    @Override
    public int purchase(String productId, String accountId) {
        // Passes no request processor, so the credit server call for this purchase gets null.
        return purchase(productId, accountId, null);
    }

    @Override
    public int purchase(String productId, String accountId, IRequestProcesser processer) {
        // Returns -1 and notifies listeners with code 3 when setup is not done; otherwise it
        // returns the new request code.
        boolean available = ensureAvailable("launchPurchaseFlow");
        if (!available) {
            return -1;
        }
        this.requestProcessor = processer;
        // Codes start at 100001 and rise by one per purchase across all instances, since the
        // counter is static.
        requestCodeCounter++;
        Intent intent = new Intent(context, PurchaseActivity.class);
        // Required because context is the application context, which can start activities only in
        // a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("sku", productId);
        // Purchases made through this API are always in-app items.
        intent.putExtra("itemType", ProductType.ITEM_TYPE_INAPP);
        intent.putExtra("requestCode", requestCodeCounter);
        intent.putExtra("extraData", accountId);
        context.startActivity(intent);
        // Results for this flow carry the same value as their request code, so callers can match
        // them.
        return requestCodeCounter;
    }

    @Override
    public void removePurchaseListener(IPurchaseListener listener) {
        purchaseListeners.remove(listener);
        listenerHandlers.remove(listener);
    }

    @Override
    public void restore() {
        restore(null);
    }

    @Override
    public void restore(final String accountId) {
        // If setup is not done, listeners get code 3 and no thread starts.
        if (ensureAvailable("restore")) {
            Thread thread = new GoogleIap$2(this, accountId);
            thread.start();
        }

    }

    @Override
    public void setup(final ArrayList consumableSkus, final String appKey, final String packageName) {
        ensureNotDisposed();
        this.appKey = appKey;
        // Must not be null by the time a purchase completes, since consumeAfterPurchase calls
        // contains on it.
        this.consumableSkus = consumableSkus;
        // An empty or null package name falls back to the app's own package.
        if (TextUtils.isEmpty(packageName)) {
            packageNameForServer = context.getPackageName();
        } else {
            packageNameForServer = packageName;
        }
        L.l("packageNameForAcme:" + packageNameForServer);
        // A second setup only refreshes the key, the list and the package name; the service is not
        // bound again.
        if (setupDone) {
            L.l("IAB helper is already set up.");
        } else {
            L.l("Starting in-app billing setup.");
            serviceConnection = new GoogleIap$1(this);

            Intent serviceIntent = new Intent(
                    "com.android.vending.billing.InAppBillingService.BIND");
            // bindService needs an explicit intent, so the package is set.
            serviceIntent.setPackage("com.android.vending");
            // Binds only when some service matches; otherwise setupDone stays false, and every
            // later ensureAvailable reports code 3.
            if (context.getPackageManager().queryIntentServices(serviceIntent, 0) != null
                    && !context.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()) {
                context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                L.l("no service available to handle that Intent. Billing service unavailable on device.");
            }
        }

    }
}
