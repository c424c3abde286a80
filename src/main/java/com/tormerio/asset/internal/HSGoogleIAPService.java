/*
 * Runs in-app purchases through IabHelper and has each purchase checked by the asset server's buy
 * endpoint. start sets identifiers, creates the helper, begins its setup (restoring purchases when
 * setup succeeds), subscribes to the session-start event, which also restores, and starts a
 * background thread whose Handler runs verification. A purchase is launched through
 * PurchaseActivity; onPurchaseFinished saves a receipt row and posts it to that thread, where
 * verifyProductSync records the server's verdict in the database and the IAP_STATE preferences and
 * consumes SKUs listed in inAppSkus. restorePurchases queries the inventory and sends owned
 * purchases down the same path. start must run before any purchase completes, since consume posts
 * to handler.
 */
package com.tormerio.asset.internal;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.tormerio.account.api.AccountApi;
import com.tormerio.app.utils.AppInstallUtils;
import com.tormerio.asset.AssetDatabase;
import com.tormerio.asset.BillingStore;
import com.tormerio.asset.PurchaseReceipt;
import com.tormerio.asset2.IapCallback;
import com.tormerio.util.SharpLog;
import com.tormerio.commons.config.ConfigReader;
import com.tormerio.commons.connection.http.HttpMethod;
import com.tormerio.commons.connection.request.RequestTask;
import com.tormerio.commons.connection.request.SignedRequest;
import com.tormerio.commons.connection.request.TaskState;
import com.tormerio.commons.notification.EventCenter;
import com.tormerio.commons.notification.EventReceiver;
import com.tormerio.sync.EventData;
import com.tormerio.iap.googleplay.IabHelper;
import com.tormerio.iap.googleplay.IabResult;
import com.tormerio.iap.googleplay.Inventory;
import com.tormerio.iap.googleplay.OnIabSetupFinishedListener;
import com.tormerio.iap.googleplay.Purchase;
import com.tormerio.iap.googleplay.PurchaseActivity;
import com.tormerio.iap.googleplay.QueryInventoryFinishedListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HSGoogleIAPService {

	private static HSGoogleIAPService instance;
	/**
	 * When true, verifyProductSync returns false at once, so queued purchases are neither
	 * verified, recorded nor consumed.
	 */
	public boolean            verifyDisabled = false;
	public IapCallback        listener       = null;
	/**
	 * SKUs bought as "inapp" and consumed after a server verdict; any SKU not listed is treated as
	 * a subscription.
	 */
	ArrayList<String>         inAppSkus      = new ArrayList<String>();
	/**
	 * Static counter raised before each launch, so the first purchase uses 10001, the next 10002.
	 */
	private static int		  requestCode	= 10000;

	private String bundleId;
	/**
	 * Posts onto handlerThread's looper; created once in start.
	 */
	Handler			handler;
	
	/** IAB */
	private final Map<String, Purchase>   skuCache        = new HashMap<String, Purchase>();
	public IabHelper                       billingHelper;
	/**
	 * Last SKU passed to purchase, used to name the SKU on failure because a failed result carries
	 * no purchase.
	 */
	private String                    pendingSku;

	protected Context				  context;
	private final AssetDatabase       dataStore;
	
	private Integer					 appId;	// 应用id
	private String					 mid;	// 用户id
	/**
	 * Restores purchases on each session-start event once start has registered it.
	 */
	private EventReceiver 			eventListener = new EventReceiver() {
		
		@Override
		public void onReceive(String event, EventData hsBundle) {
			SharpLog.logBanner("event:" + event + " hsBundle:" + hsBundle);
			HSGoogleIAPService.this.restorePurchases();
		}
	};
	
	/**
	 * A HandlerThread runs posted work one item at a time, so verifications run in order and off
	 * the caller's thread.
	 */
	private HandlerThread			handlerThread = new HandlerThread("Asset Thread");

	private HSGoogleIAPService(Context context) {
		SharpLog.logLocation("init");
		this.context = context;
		this.dataStore = AssetDatabase.getInstance(context);
	}



	/**
	 * Returns null until createInstance has run.
	 */
	public synchronized static HSGoogleIAPService getSharedInstance() {
		return instance;
	}



	/**
	 * Creates the service on the first call only; later contexts are ignored.
	 */
	public synchronized static HSGoogleIAPService createInstance(Context context) {
		if (instance == null) {
			instance = new HSGoogleIAPService(context);
		}
		return instance;
	}


	/**
	 * Ignored until start has created billingHelper. On success the listener hears of the purchase
	 * before the server verdict arrives; on failure it gets pendingSku and the billing response
	 * code.
	 */
	public void onPurchaseFinished(IabResult result, Purchase purchase) {

		if (this.billingHelper == null) {
			return;
		}

		SharpLog.logLocation("onIabPurchaseFinished result:" + result.getResponse() + "  " + result.getMessage());
		if (result.isSuccess()) {
			// 充值成功
			this.saveUploadState(purchase, true);
			SharpLog.logBanner("onIabPurchaseFinished success");
			// State 0 marks the receipt as still owed a server verdict.
			this.saveTransaction(purchase, 0);
			this.consume(purchase, purchase.getUserInfo());
			final IapCallback listener = this.listener;
			listener.onPurchaseSucceeded(purchase.getSku());
		} else {
			// 充值失败
			SharpLog.logLocation("onIabPurchaseFinished fail responseCode:" + result.getResponse());
			final IapCallback listener = this.listener;
			listener.onPurchaseError(pendingSku, result.getResponse());
		}
	}



	/**
	 * Only subscriptions get a flag, keyed mid_SKU_UPLOAD_TO_IHS_STATE; restorePurchases
	 * re-verifies a subscription while it is true, and a verdict of an accepted 200 or a 400 sets
	 * it false.
	 */
	public void saveUploadState(Purchase purchase, boolean state) {
		if (purchase.getItemType().equalsIgnoreCase("subs")) {
			SharedPreferences sharedPreferences = context.getSharedPreferences("IAP_STATE", 0);
			android.content.SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putBoolean((mid + "_" + purchase.getSku() + "_UPLOAD_TO_IHS_STATE"), state);
			// commit writes synchronously, so the flag is stored before verification is queued.
			editor.commit();
		}
	}



	/**
	 * Calling start again replaces billingHelper with a new one whose setup runs again; a null
	 * skus becomes an empty list, making every SKU a subscription.
	 */
	public void start(Integer appId, String mid, ArrayList<String> skus, String bundleId) {
		SharpLog.logLocation("start");
		this.bundleId = bundleId;
		this.appId = appId;
		this.mid = mid;
		instance.billingHelper = new IabHelper(context);
		this.inAppSkus = skus;
		if (this.inAppSkus == null) {
			this.inAppSkus = new ArrayList<String>();
		}

		try {
			SharpLog.logLocation("iabHelper startSetup");
			// Setup finishes asynchronously; restorePurchases runs only on success, and exceptions
			// thrown here are ignored.
			if (!billingHelper.isSetupDone()) {
				billingHelper.startSetup(new OnIabSetupFinishedListener() {
					@Override
					public void onIabSetupFinished(IabResult response) {
						if (!response.isSuccess()) {
							SharpLog.logLocation("onIabSetupFinished failed:" + response.getMessage());
						} else {
							HSGoogleIAPService.this.restorePurchases();
						}
					}
				});
			}
		} catch (Exception e) {
		}

		EventCenter.addObserver("hs.app.session.SESSION_START", eventListener);
		// A HandlerThread cannot be started twice, so later start calls reuse the running one.
		if (!this.handlerThread.isAlive()) {
			SharpLog.logBanner("start,handlerThread");
			this.handlerThread.start();
			this.handlerThread.setPriority(5);
		}
		
		// getLooper waits until the thread's looper exists, so handler is usable when start
		// returns.
		if (handler == null) {
			handler = new Handler(this.handlerThread.getLooper());
		}
		

	}
	/**
	 * Writes one receipt row; state 1 means the server gave a final verdict. lastVerifyTime is in
	 * seconds, e.g. 12,345,678 ms becomes 12,345. A non-empty mid on the purchase wins over the
	 * service's mid.
	 */
	private void saveTransaction(Purchase purchase, int state) {
		PurchaseReceipt transaction = new PurchaseReceipt();
		transaction.store = BillingStore.GOOGLE;
		transaction.productId = purchase.getSku();
		transaction.receipt = purchase.getReceipt();
		transaction.signature = purchase.getSignature();
		transaction.verified = state;
		transaction.lastVerifyTime = System.currentTimeMillis() / 1000;
		transaction.userInfo = purchase.getUserInfo();
		transaction.mid = TextUtils.isEmpty(purchase.getMid()) ? mid : purchase.getMid();

		dataStore.savePurchase(transaction);
	}



	/**
	 * Does not consume directly; it queues verifyProductSync on the worker thread, which consumes
	 * later depending on the verdict.
	 */
	private void consume(final Purchase purchase, final JSONObject userInfo) {
		SharpLog.logLocation("consume productID:" + purchase.getSku());

		 handler.post(new Runnable() {
			@Override
			public void run() {
				verifyProductSync(purchase, userInfo);
			}
		});

	}



	/**
	 * Returns true only for a 200 reply whose success_type is not NeedRetry; every other path
	 * returns false.
	 */
	final boolean verifyProductSync(final Purchase purchase, final JSONObject userInfo) {
		if (this.verifyDisabled) {
			return false;
		}

		SharpLog.logLocation("verifyProductSync productID:" + purchase.getSku() + " receipt:" + purchase.getReceipt() + " signature:" + purchase.getSignature());
		// Body: {bundle_id, source:"google", receipt:{receipt_data, product_id,
		// receipt_signature}, app_id, mid, platform:"Android", user_info}, with user_info an empty
		// string when userInfo is null.
		Map<String, String> receiptMap = new HashMap<String, String>();
		receiptMap.put("receipt_data", purchase.getReceipt());
		receiptMap.put("product_id", purchase.getSku());
		receiptMap.put("receipt_signature", purchase.getSignature());
		JSONObject receipt = new JSONObject(receiptMap);
		JSONObject postData = new JSONObject();
		try {
			postData.put("bundle_id", bundleId);
			postData.put("source", "google");
			postData.put("receipt", receipt);
			postData.put("app_id", appId);
			postData.put("mid", mid);
			postData.put("platform", "Android");
			postData.put("user_info", userInfo == null ? "" : userInfo);
		} catch (JSONException e2) {
		}
		String urlString = ConfigReader.getString("libAsset", "AssetUrl") + "/asset/v1/buy";
		SharpLog.logLocation("verifyProductSync URL:" + urlString + " postData:" + postData.toString());

		SignedRequest token = new SignedRequest(urlString, HttpMethod.POST, postData);
		RequestTask task = new RequestTask(token);
		SharpLog.logLocation("verifyProductSync urlConnection start" + purchase.getSku());
		// The state is read right after execute, so this method relies on execute having finished
		// the request; it reaches here on the worker thread through consume.
		task.execute();

		SharpLog.logLocation("urlConnection.getStatus():" + task.getState());
		// A state other than FINISHED or FAILED reports nothing and returns false.
		if (task.getState() == TaskState.FINISHED) {
			
			JSONObject response = task.getResult();
			if (response == null) {
				this.listener.onVerifyError(purchase.getSku(), 100);
				return false;
			}	
			
			SharpLog.logLocation("verifyProductSync onConnectionSucceeded recData:" + response.toString());
			Integer print = 0;
			Integer code = 0;
			
			try {
				code = response.getJSONObject("meta").getInt("code");
			} catch (JSONException e) {
				this.listener.onVerifyError(purchase.getSku(), 100);
				return false;
			}
			// 200 is a success unless NeedRetry; 400 records a final rejection; 500 leaves the
			// receipt pending; other codes send no callback.
			if (code == 200) {
				JSONObject data = null;
				String success_type = "";
				try {
					data = response.getJSONObject("data");
					if (response.getJSONObject("meta").has("success_type")) {
						success_type = response.getJSONObject("meta").getString("success_type");
					}
				} catch (JSONException e) {
					this.listener.onVerifyError(purchase.getSku(), 100);
					return false;
				}
				// NeedRetry keeps the receipt pending and reports 201; the upload flag stays set,
				// so a later restore retries a subscription.
				if (success_type.equalsIgnoreCase("NeedRetry")) {
					this.saveTransaction(purchase, 0);
					this.listener.onVerifyError(purchase.getSku(), 201);
				} else {
					this.saveUploadState(purchase, false);
					this.saveTransaction(purchase, 1);
					// pass to others
					this.listener.onVerifySucceeded(purchase.getSku(), data);
					// Only inapp SKUs are consumed so they can be bought again; subscriptions stay
					// owned.
					if (this.inAppSkus.contains(purchase.getSku())) {
						SharpLog.logBanner("充值成功，直接 consume");
						this.billingHelper.consume(purchase);
					}
					return true;
				}
			} else if (code == 400) {
				// A 400 is final: the receipt is stored with state 1 and the flag cleared, so
				// restore does not resend it.
				String error_type = "";
				this.saveUploadState(purchase, false);
				this.saveTransaction(purchase, 1);
				try {
					if (response.getJSONObject("meta").has("error_type")) {
						error_type = response.getJSONObject("meta").getString("error_type");
					}
				} catch (JSONException e) {
					this.listener.onVerifyError(purchase.getSku(), 100);
					return false;
				}
				// Matching ignores case, e.g. error_type "receiptinvalid" gives 401; a missing or
				// unknown type gives 402.
				if (error_type.equalsIgnoreCase("ParamterError")) {
					this.listener.onVerifyError(purchase.getSku(), 400);
				} else if (error_type.equalsIgnoreCase("ReceiptInvalid")) {
					this.listener.onVerifyError(purchase.getSku(), 401);
				} else {
					this.listener.onVerifyError(purchase.getSku(), 402);
				}

				if (this.inAppSkus.contains(purchase.getSku())) {
					SharpLog.logBanner("发票非法，直接 consume");
					this.billingHelper.consume(purchase);
				}
			} else if (code == 500) {
				// A 500 keeps the receipt pending and skips consume, so an inapp purchase stays in
				// the inventory for the next restore.
				this.saveTransaction(purchase, 0);
				this.listener.onVerifyError(purchase.getSku(), 500);
			}


		} else if (task.getState() == TaskState.FAILED) {
			// A transport failure reports 1000 and leaves stored state unchanged.
			SharpLog.logLocation("verifyProductSync onConnectionFailed");
			this.listener.onVerifyError(purchase.getSku(), 1000);
		}

		return false;
	}



	/**
	 * Defaults to true, so a subscription with no stored flag is re-verified during restore.
	 */
	public boolean isUploaded(String sku) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("IAP_STATE", 0);
		return sharedPreferences.getBoolean((mid + "_" + sku + "_UPLOAD_TO_IHS_STATE"), true);
	}



	/**
	 * Does nothing and reports nothing when com.android.vending is not installed. Errors: -1014
	 * before start, -1012 while setup is unfinished, -1013 while another async billing call runs.
	 */
	public void purchase(String sku, JSONObject userInfo) {
		if (AppInstallUtils.isAppInstalled2("com.android.vending")) {
			if (this.billingHelper == null) {
				this.listener.onPurchaseError(sku, -1014);
				return;
			}

			if (!this.billingHelper.isSetupDone()) {
				this.listener.onPurchaseError(sku, -1012);
				return;
			}

			if (this.billingHelper.isAsyncInProgress()) {
				this.listener.onPurchaseError(sku, -1013);
				return;
			}

			SharpLog.logLocation(sku + "start purchase");

			this.pendingSku = sku;

			String itemType = "subs";
			if (this.inAppSkus != null && this.inAppSkus.contains(sku)) {
				itemType = "inapp";
			}
			
			requestCode++;
			
			Intent intent = new Intent(context, PurchaseActivity.class);
			// NEW_TASK is needed because the context need not be an Activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("sku", sku);
			intent.putExtra("itemType", itemType);
			intent.putExtra("requestCode", requestCode);
			
			JSONObject purchaseExtraData = new JSONObject();
			
			try {
				// This mid comes from the signed-in account, not from the service's mid field.
				purchaseExtraData.put("mid", AccountApi.getInstance().getAccount().getMid());
				purchaseExtraData.put("user_info", userInfo);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			intent.putExtra("extraData", purchaseExtraData.toString());
				
			context.startActivity(intent);

		}
	}
	
	
	
	/**
	 * Same -1014, -1012 and -1013 guards as purchase, reported through onError.
	 */
	public void restorePurchases() {

		if (this.billingHelper == null) {
			this.listener.onError(-1014);
			return;
		}

		if (!this.billingHelper.isSetupDone()) {
			this.listener.onError(-1012);
			return;
		}

		if (this.billingHelper.isAsyncInProgress()) {
			this.listener.onError(-1013);
			return;
		}

		SharpLog.logStackTrace("restore");

		this.billingHelper.queryInventoryAsync(new QueryInventoryFinishedListener() {
			@Override
			public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
				// Have we been disposed of in the meantime? If so, quit.
				if (HSGoogleIAPService.this.billingHelper == null) {
					return;
				}

				if (result.isSuccess()) {
					List<Purchase> list = inventory.getAllPurchases();
					SharpLog.logLocation("onQuery Inventory Finished success, list.size:" + list.size());
					for (int i = 0; i < list.size(); i++) {
						Purchase purchase = (Purchase) list.get(i);
						// Owned inapp SKUs are always re-verified; subscriptions only while
						// isUploaded is true, so one the server already answered is skipped.
						if (HSGoogleIAPService.this.inAppSkus.contains(purchase.getSku())) {
							HSGoogleIAPService.this.saveTransaction(purchase, 0);
							HSGoogleIAPService.this.consume(purchase, purchase.getUserInfo()); 
						} else {
							if (HSGoogleIAPService.this.isUploaded(purchase.getSku())) {
								SharpLog.logLocation("needVerified: i=" + i + " list.get(i).getSku():" + purchase.getSku());
								HSGoogleIAPService.this.saveTransaction(purchase, 0);
								HSGoogleIAPService.this.consume(purchase, purchase.getUserInfo());
							}
						}
					}
					SharpLog.logStackTrace("onIAPProductsRestoreSucceeded");
					// Fires after the loop has queued the verifications, not after they finish.
					HSGoogleIAPService.this.listener.onRestoreFinished();
				} else {
					SharpLog.logLocation("onQueryInventoryFinished fail");
					// A failed inventory query reports -1008.
					HSGoogleIAPService.this.listener.onError(-1008);
				}
			}
		});
	}
}
