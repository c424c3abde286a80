/*
 * Runs the credit purchase screen and shows every step as a dialog over an otherwise empty
 * activity. onCreate reads a FromWhere extra and picks one of three routes: an immediate
 * BuyOneGetOne purchase, the Lucky Draw product dialog (when the config flag is on and the user
 * has not opted out), or a plain list of five products. Each route ends in
 * VirtualCurrencyMgr.purchase, and the result comes back through purchaseListener, which was
 * registered in onCreate. The listener then shows a result alert or the two-page bonus dialog. The
 * alertDialog field holds one alert at a time, and each new alert dismisses the previous one.
 */
package com.belrino.moplusapp.setting;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnKeyListener;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tormerio.app.analytics.AnalyticsTracker;
import com.tormerio.app.activity.base.AppActivity;
import com.tormerio.commons.config.ConfigReader;
import com.tormerio.sync.Logger;
import com.belrino.moplusapp.R;
import com.belrino.moplusapp.ui.BuyOneGetOne;
import com.belrino.moplusapp.ui.BuyOneGetOneFlurryRecorder;
import com.belrino.moplusapp.utils.CommonUtils;
import com.belrino.moplusapp.utils.NotificationMgr;
import com.belrino.moplusapp.utils.UIUtils;
import com.belrino.tiger.utils.Utils;

import java.util.ArrayList;

public class TeleFundPurchaseActivity extends AppActivity {
	
	/**
	 * Tags where the purchase screen was opened from; the caller passes it as the "FromWhere"
	 * intent extra.
	 */
	public static enum FromWhere {
    	FromWhere_LocalNotification,
    	FromWhere_Settings,
    	FromWhere_GetCredits,
    	FromWhere_BuyOneGetOne,
    	FromWhere_LuckyDraw;
    	
    	/**
    	 * Maps each constant to the label used in analytics events, for example FromWhere_Settings
    	 * to "Settings"; "Unknown" is only a fallback branch.
    	 */
    	public String getFlurryDescription() {
    		return this == FromWhere_LocalNotification ? "LocalNotification" :
    					this == FromWhere_Settings ? "Settings" :
    							this == FromWhere_GetCredits ? "GetCredits" :
    								this == FromWhere_BuyOneGetOne ? "BuyOneGetOne" :
    									this == FromWhere_LuckyDraw ? "LuckyDraw" :
    										"Unknown";
    	}
    }
	
	/**
	 * Filled once in onCreate from UserPayingInfoHelper and attached to most Lucky Draw analytics
	 * events.
	 */
	private String userPayingType;
    /**
     * Page selectors for startGetBonusPage: page one shows the balance without the bonus, page two
     * the balance with it.
     */
    private static final int BONUS_PAGE_ONE = 1;
    private static final int BONUS_PAGE_TWO = 2;
	/**
	 * The position in this array is the product's position in both product lists, and it also
	 * picks the dollar label in analytics (index 0 is logged as $2, index 4 as $100). Keep the
	 * order in step with those lists.
	 */
	static String[] productIds = {"com.belrino.moplusapp.pid.refillaccount.tier1", "com.belrino.moplusapp.pid.refillaccount.tier2",
		"com.belrino.moplusapp.pid.refillaccount.tier3", "com.belrino.moplusapp.pid.refillaccount.tier4", "com.belrino.moplusapp.pid.refillaccount.tier5"};
	
	/**
	 * Shared by showAlert, start and the BuyOneGetOne success dialog; each of them dismisses
	 * whatever this field currently shows before replacing it.
	 */
	AlertDialog alertDialog;
	ProgressDialog pdgLoadingDialog;
	LayoutInflater inflater;
	Dialog collectBonusDlg;
	Dialog purchaseDlg;
	/**
	 * Runs on a background HandlerThread started in onCreate; it is used only to delay the switch
	 * between the two bonus pages.
	 */
	Handler workingHandler;
	FromWhere where;
	
	/**
	 * In dp, applied on both sides, so the dialogs are the screen width minus twice this value.
	 */
	private static final int DIALOG_MARGIN_LEFT = 20;
	/**
	 * Applied as raw pixels on both sides of the header image, without conversion from dp.
	 */
	private static final int BORDER_LINE_WIDTH = 5;
	private static final int TITLE_BAR_HEIGHT = 40;
	
	// Get the payment result
	VirtualCurrencyMgr.IVirtualCurrencyListener purchaseListener = new VirtualCurrencyMgr.IVirtualCurrencyListener(){
		
		// Dismisses the progress dialog on every result, then branches on success. A success is
		// logged per product, but a dialog appears only if the app is in the foreground. A failure
		// with errorCode 1 closes the screen without a message, -1 and 3 show the cancel text, and
		// any other code shows the generic failure text.
		@Override
		public void onPurchaseResult(final boolean succeed, String productID, double bonusAmount, int errorCode) {
			// Dismiss progress dialog when the purchase is finished
			if(pdgLoadingDialog != null && pdgLoadingDialog.isShowing()) {
				pdgLoadingDialog.dismiss();
			}
			
			if (succeed) {
				if(productID.equals(productIds[0])){
					AnalyticsTracker.logEvent("GetCredits_Purchase2Dollar_Succeed");
				} else if (productID.equals(productIds[1])) {
					AnalyticsTracker.logEvent("GetCredits_Purchase10Dollar_Succeed");
				} else if(productID.equals(productIds[2])) {
					AnalyticsTracker.logEvent("GetCredits_Purchase20Dollar_Succeed");
				} else if(productID.equals(productIds[3])) {
					AnalyticsTracker.logEvent("GetCredits_Purchase50Dollar_Succeed");
				} else if(productID.equals(productIds[4])){
					AnalyticsTracker.logEvent("GetCredits_Purchase100Dollar_Succeed");
				}
				
				final String title = getString(R.string.dialog_title_purchase_succeed);

				// When the app is in the background, no dialog is shown and the activity stays
				// open after the progress dialog is gone.
				if(CommonUtils.isAppForeground(TeleFundPurchaseActivity.this)){
                	if(where == FromWhere.FromWhere_BuyOneGetOne) {
                		Logger.log("buy one get one success");
                		// Skipped while finishing, because building an AlertDialog on a finishing
                		// activity's window can fail.
                		if(!TeleFundPurchaseActivity.this.isFinishing()) {
                			BuyOneGetOne.getInstance().setNeedShowBulletin(TeleFundPurchaseActivity.this, false);
                			//flurry log
            				BuyOneGetOneFlurryRecorder.recordBuy1Get1_Purchase_Succeed();
            				
            				final String msgPurchaseSucceed = getString(R.string.bone_dialog_content_purchase_succeed);
            				if(alertDialog != null && alertDialog.isShowing()) {
                    			alertDialog.dismiss();
                    		}
                    		// Both confirming and cancelling this dialog replace it, through
                    		// showAlert, with the failure_to_delivercredit alert formatted with
                    		// the current credit. Closing that alert then finishes the activity.
                    		alertDialog = new AlertDialog.Builder(TeleFundPurchaseActivity.this)
                    		.setTitle(title)
                    		.setMessage(msgPurchaseSucceed)
                    		.setPositiveButton(R.string.dialog_button_confirm, new DialogInterface.OnClickListener() {
                    			@Override
                    			public void onClick(DialogInterface dialog, int which) {
                    				final String title = getString(R.string.dialog_title_failure_to_delivercredit);
                    				final String content = String.format(getString(R.string.dialog_content_failure_to_delivercredit), VirtualCurrencyMgr.getInstance().getCredit());
                    				showAlert(title, content);
                    			}
                    		}).setOnCancelListener(new OnCancelListener() {
                                
								@Override
								public void onCancel(DialogInterface arg0) {
									final String title = getString(R.string.dialog_title_failure_to_delivercredit);
                    				final String content = String.format(getString(R.string.dialog_content_failure_to_delivercredit), VirtualCurrencyMgr.getInstance().getCredit());
                    				showAlert(title, content);
								}
							}).create();
                    		alertDialog.show();
                		}
                	} else {
                		NotificationMgr.getInstance().updatePurchaseNotification(title, null);
                		// App is in foreground. Show alert dialog.
                        final String msgPurchaseSucceed;
                		// A bonus of exactly 0 means a plain purchase and a simple alert; any
                		// other value opens bonus page one instead of the alert.
                		if(bonusAmount == 0) {
                			Log.i("TeleFundPurchase", "Purchase succeed " + succeed);
                			final String title1 = getString(R.string.dialog_title_purchase_succeed);
                			msgPurchaseSucceed = String.format(getString(R.string.dialog_content_purchase_succeed), VirtualCurrencyMgr.getInstance().getCredit());
                			// Show the purchase result
                            showAlert(title1, msgPurchaseSucceed);
                		} else {
                			// Hides the Lucky Draw list so the bonus dialog is the only dialog on
                			// screen.
                			if(purchaseDlg != null && purchaseDlg.isShowing()){
                				purchaseDlg.dismiss();
                			}
                			
                			startGetBonusPage(BONUS_PAGE_ONE ,bonusAmount, productID);
                		}
                	}
                }
			}else{
				Log.i("TeleFundPurchase", "Purchase failed " + errorCode);
				if(errorCode == 1) {
					TeleFundPurchaseActivity.this.finish();
				}else{
					final String errMsg;
					switch(errorCode){
					case -1:
					case 3:{
						errMsg = getString(R.string.dialog_content_purchase_cancel);
						
						showAlert("Purchase Failed", errMsg);
						break;
					}
					default:{
						errMsg = getString(R.string.dialog_content_purchase_failed);
						
						showAlert("Purchase Failed", errMsg);
						break;
					}
					}
				}
			}
		}

		@Override
		public void onCreditUpdated(float currentBalance) {}
		
	};
	
	/**
	 * Shows the progress dialog first, so the user cannot tap again until purchaseListener
	 * dismisses it. The first two tiers are bought without a source and logged as "without bonus".
	 * Tiers three to five pass FromWhere_LuckyDraw and are logged as "with bonus". An id outside
	 * productIds starts no purchase and leaves the progress dialog showing.
	 */
	final void doPurchase(String itemId){
    	showProgressDialog();
        Logger.log("onClick(), select product = " + itemId);

    	if(itemId.equals(productIds[0])){
    		VirtualCurrencyMgr.getInstance().purchase(itemId);
    		CreditFlurryRecorder.recordLuckyDraw_BtnWithoutBonus_Clicked("$2", userPayingType);
    		AnalyticsTracker.logEvent("GetCredits_Purchase2Dollar_Clicked");
    	} else if (itemId.equals(productIds[1])) {
    		VirtualCurrencyMgr.getInstance().purchase(itemId);
    		CreditFlurryRecorder.recordLuckyDraw_BtnWithoutBonus_Clicked("$10", userPayingType);
    		AnalyticsTracker.logEvent("GetCredits_Purchase10Dollar_Clicked");
    	} else if(itemId.equals(productIds[2])) {
    		VirtualCurrencyMgr.getInstance().purchase(itemId, FromWhere.FromWhere_LuckyDraw);
    		CreditFlurryRecorder.recordLuckyDraw_BtnWithBonus_Clicked("$20", userPayingType);
    		AnalyticsTracker.logEvent("GetCredits_Purchase20Dollar_Clicked");
    	} else if(itemId.equals(productIds[3])) {
    		VirtualCurrencyMgr.getInstance().purchase(itemId, FromWhere.FromWhere_LuckyDraw);
    		CreditFlurryRecorder.recordLuckyDraw_BtnWithBonus_Clicked("$50", userPayingType);
    		AnalyticsTracker.logEvent("GetCredits_Purchase50Dollar_Clicked");
    	} else if(itemId.equals(productIds[4])){
    		VirtualCurrencyMgr.getInstance().purchase(itemId, FromWhere.FromWhere_LuckyDraw);
    		CreditFlurryRecorder.recordLuckyDraw_BtnWithBonus_Clicked("$100", userPayingType);
    		AnalyticsTracker.logEvent("GetCredits_Purchase100Dollar_Clicked");
    	}
	}
	
	// Purchase the product chosen from the list
	DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			showProgressDialog();
            String itemId = productIds[which];
            VirtualCurrencyMgr.getInstance().purchase(itemId);
            dialog.dismiss();
            Logger.log("onClick(), select product = " + itemId);
            
            if(itemId.equals(productIds[0])){
        		CreditFlurryRecorder.recordPurchaseCreditsChosed("100");
        	} else if (itemId.equals(productIds[1])) {
        		CreditFlurryRecorder.recordPurchaseCreditsChosed("500");
        	} else if(itemId.equals(productIds[2])) {
        		CreditFlurryRecorder.recordPurchaseCreditsChosed("1000");
        	} else if(itemId.equals(productIds[3])) {
        		CreditFlurryRecorder.recordPurchaseCreditsChosed("2500");
        	} 
            
            if(itemId.equals(productIds[4])) {
        		CreditFlurryRecorder.recordPurchaseCreditsChosed("5000");
            }
		}
	};
	
	/**
	 * Picks a text size from the string length minus one. For %.2f output, "12345.67" has length
	 * 8, gives 7 and selects text_size_100. "123456.78" selects text_size_1000 and "1234567.89"
	 * selects text_size_10000. Any shorter or longer string falls back to text_size_10.
	 */
	private void setDigitsTextViewFontSize(TextView textView, String text) {
		switch(text.length() - 1){
		
		case 7:
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_100));
			break;
			
		case 8:
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_1000));
			break;
			
		case 9:
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_10000));
			break;
			
		default:
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_10));
			break;
		}
	}
	
	/**
	 * Does nothing while the activity is finishing. Both the confirm button and a cancel (back
	 * key) close the alert and finish the activity, so every alert shown here ends the purchase
	 * screen.
	 */
	final void showAlert(String title, String content){
		if(!isFinishing()) {
			if(alertDialog != null && alertDialog.isShowing()) {
    			alertDialog.dismiss();
    		}
    		
    		AlertDialog.Builder builder = new AlertDialog.Builder(TeleFundPurchaseActivity.this);
    		builder.setTitle(title);
    		builder.setMessage(content);
    		builder.setPositiveButton(R.string.dialog_button_confirm, new DialogInterface.OnClickListener() {
    			@Override
    			public void onClick(DialogInterface dialog, int which) {
    				// Dismiss alert dialog and return to previous
    				alertDialog.dismiss();
    				TeleFundPurchaseActivity.this.finish();
    			}
    		});
    		builder.setOnCancelListener(new OnCancelListener() {
                
				@Override
				public void onCancel(DialogInterface arg0) {
					alertDialog.dismiss();
    				TeleFundPurchaseActivity.this.finish();
				}
			});
    		alertDialog = builder.create();
    		alertDialog.show();
		}
		
		
	}
	
	/**
	 * Creates a new dialog on each call and stores it in pdgLoadingDialog, replacing the earlier
	 * reference. The dialog cannot be cancelled by the back key or an outside touch. The key
	 * listener also consumes the search key, so nothing can close this dialog except code that
	 * dismisses it.
	 */
	final void showProgressDialog(){
        pdgLoadingDialog = new ProgressDialog(this);
        pdgLoadingDialog.setMessage(getString(R.string.purchase_query_product));
        pdgLoadingDialog.setCanceledOnTouchOutside(false);
        pdgLoadingDialog.setCancelable(false);
        pdgLoadingDialog.setOnKeyListener(new OnKeyListener() {
        	@Override
        	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        		if(keyCode == KeyEvent.KEYCODE_SEARCH) {
        			return true;
        		}
        		return false;
        	}
		});
        
        pdgLoadingDialog.show();
	}
	
    @Override

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        
        // The looper exists only after start(), so getLooper must come after it.
        HandlerThread workingThread = new HandlerThread("workingThread");
        workingThread.start();
        Looper looper = workingThread.getLooper();
        workingHandler = new Handler(looper);
        inflater = getLayoutInflater();
        
        setContentView(R.layout.activity_purchase_credits);

        where = (FromWhere)getIntent().getSerializableExtra("FromWhere");
        
        //flurry log.
        CreditFlurryRecorder.recordPurchaseCreditsViewed(where.getFlurryDescription());
        UserPayingInfoHelper payingHelper = new UserPayingInfoHelper(this);
        userPayingType = payingHelper.getUserPayingType();

        // The BuyOneGetOne route skips every product list and buys productIds[1] directly, showing
        // only the progress dialog.
        if(where == FromWhere.FromWhere_BuyOneGetOne){
        	showProgressDialog();
            VirtualCurrencyMgr.getInstance().purchase(productIds[1],FromWhere.FromWhere_BuyOneGetOne);
        }else if (ConfigReader.getBoolean("Application", "Promotion", "LuckyDraw", "IsEnable")
        		&& !ConfigReader.isOptedOut()) {	
        	startLuckyDrawPage();
        }else {
        	start();
        }
        // Registered after the route has started its dialogs; results are delivered only to this
        // listener until onDestroy removes it.
        VirtualCurrencyMgr.getInstance().addListener(purchaseListener);

    }

    @Override
    protected void onDestroy() {
    	// Every dialog still on screen is dismissed so none outlives the activity's window. The
    	// listener is removed so later purchase results no longer reach this instance.
    	if(purchaseDlg != null && purchaseDlg.isShowing()){
    		purchaseDlg.dismiss();
    	}
    	if(collectBonusDlg != null && collectBonusDlg.isShowing()){
  			collectBonusDlg.dismiss();
  		}
    	if (pdgLoadingDialog != null && pdgLoadingDialog.isShowing()) {
			pdgLoadingDialog.dismiss();
		}
    	if (alertDialog != null && alertDialog.isShowing()) {
			alertDialog.dismiss();
		}
    	VirtualCurrencyMgr.getInstance().removeListener(purchaseListener);
        
    	super.onDestroy();
    }

    
	/**
	 * Show a product list for users to choose
	 */
	public void start() {
		// The five labels must keep the same order as productIds, because the click listener
		// indexes productIds by row.
		String products[] = { getString(R.string.purchase_coin_count_100),
				getString(R.string.purchase_coin_count_500),
				getString(R.string.purchase_coin_count_1000),
				getString(R.string.purchase_coin_count_2500),
				getString(R.string.purchase_coin_count_5000)};
		
		ArrayList<String> data = new ArrayList<String>();
		for (int i = 0; i < products.length; i++) {
			data.add(products[i]);
		}
		
		if(alertDialog != null && alertDialog.isShowing()) {
			alertDialog.dismiss();
		}
		
		Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.credit_purchase_title);
		// A checked item of -1 means no row starts selected; tapping any row starts the purchase
		// at once through listener.
		builder.setSingleChoiceItems(new MyListAdapter(data), -1, listener);
		builder.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Backing out of the list ends the screen without a purchase.
				alertDialog.dismiss();
				TeleFundPurchaseActivity.this.finish();
			}
		});
		alertDialog = builder.create();
		alertDialog.show();
	}
	
	
	/**
	 * Builds a new bonus dialog each time, after dismissing the previous one, and sizes it from
	 * the background image's aspect ratio. The image is decoded with inJustDecodeBounds, so only
	 * its dimensions are read. Page one is not cancelable and moves to page two after a 2-second
	 * wait. Page two can be cancelled and finishes the activity from its OK button.
	 */
	public void startGetBonusPage(final int pageNum, final double bonus, final String productId){
		if(collectBonusDlg != null && collectBonusDlg.isShowing()){
			collectBonusDlg.dismiss();
		}
		
		final View bonusPageView = inflater.inflate(R.layout.dialog_show_credit, null);
        collectBonusDlg = new Dialog(this);
        collectBonusDlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        collectBonusDlg.setContentView(bonusPageView);
        collectBonusDlg.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        
        final BitmapFactory.Options imgOpts = new BitmapFactory.Options();
        imgOpts.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(this.getResources(), R.drawable.lucky_draw_get_bonus, imgOpts);
		
		// Height divided by width, used as the multiplier to get the dialog height from its width.
		final float bonusImgAspectRatio = (float)imgOpts.outHeight / imgOpts.outWidth;
		
		int[] screenSize = new int[2];
		UIUtils.getScreenSizeInPixel(this, screenSize);
		
		final int bonusDlgWidth = screenSize[0] - Utils.dip2px(this, DIALOG_MARGIN_LEFT*2);
		int bonusDlgHeight = (int) (bonusDlgWidth * bonusImgAspectRatio);
		
		// For example, if the screen is 1080x1920 px and the margins total 120 px, the width is
		// 960. With a ratio of 1.5 the height is 1440, which fits. With a ratio of 2.5 the height
		// would be 2400, so it is clamped to 1920 and the width becomes round(1920 / 2.5) = 768,
		// keeping the image proportions.
		if(bonusDlgHeight > screenSize[1]){
			bonusDlgHeight = screenSize[1];
			final int lastWidth = Math.round(bonusDlgHeight / bonusImgAspectRatio);
			collectBonusDlg.getWindow().setLayout(lastWidth, bonusDlgHeight);
		}else{
			collectBonusDlg.getWindow().setLayout(bonusDlgWidth, bonusDlgHeight);
		}
		
		final TextView creditTextView = (TextView)bonusPageView.findViewById(R.id.credit_amout);
		final TextView ConfrimButText = (TextView)bonusPageView.findViewById(R.id.id_collect_bonus_conform);
		final TextView bonusText = (TextView)bonusPageView.findViewById(R.id.bonus_title);
		//  bonus page one
		if(pageNum == BONUS_PAGE_ONE){
			if(productId.equals(productIds[2])) {
				CreditFlurryRecorder.recordLuckyDraw_Success_Viewed("$20", userPayingType);
			} else if(productId.equals(productIds[3])) {
				CreditFlurryRecorder.recordLuckyDraw_Success_Viewed("$50", userPayingType);
			} else if(productId.equals(productIds[4])){
				CreditFlurryRecorder.recordLuckyDraw_Success_Viewed("$100", userPayingType);
			}
			
			// Subtracts the bonus from the current credit so page one shows the balance from
			// before the bonus was added.
			final String creditWithoutBonus = String.format("%.2f", VirtualCurrencyMgr.getInstance().getCredit() - (float)bonus);
			setDigitsTextViewFontSize(creditTextView, creditWithoutBonus);
			creditTextView.setText(creditWithoutBonus);
			
			ConfrimButText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showProgressDialog();
					// The delay runs on the worker thread, but the dialog work must run on the UI
					// thread, so the runnable hops back with runOnUiThread.
					workingHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									pdgLoadingDialog.dismiss();
									startGetBonusPage(BONUS_PAGE_TWO, bonus, productId);
								}
							});
						}
					}, 2000);
				}
			});
			// Prevents the back key from skipping page one; page two keeps the default and can be
			// cancelled.
			collectBonusDlg.setCancelable(false);
		}
		// bonus page two
		if(pageNum == BONUS_PAGE_TWO){
			CreditFlurryRecorder.recordLuckyDraw_Bonus_Viewed(userPayingType);
			final String creditWithBonus = String.format("%.2f",VirtualCurrencyMgr.getInstance().getCredit());
			setDigitsTextViewFontSize(creditTextView, creditWithBonus);
			creditTextView.setText(creditWithBonus);
			
			// The bonus is a double and is concatenated as is, so 50 appears as "50.0".
			bonusText.setText("You get " + bonus + " Bonus Credits");
			bonusPageView.findViewById(R.id.confirm_button_background).setVisibility(View.GONE);
			ConfrimButText.setText(R.string.lucky_draw_bonus_button_ok);
			ConfrimButText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					collectBonusDlg.dismiss();
					if(pdgLoadingDialog != null && pdgLoadingDialog.isShowing()) {
						pdgLoadingDialog.dismiss();
					}
					if(alertDialog != null && alertDialog.isShowing()) {
						alertDialog.dismiss();
					}
					TeleFundPurchaseActivity.this.finish();
				}
			});
		}
		
		// Cancelling only closes the dialogs, unlike the OK button on page two, which also
		// finishes the activity.
		collectBonusDlg.setOnCancelListener(new OnCancelListener() {
            
			@Override
			public void onCancel(DialogInterface arg0) {
				collectBonusDlg.dismiss();
				if(pdgLoadingDialog != null && pdgLoadingDialog.isShowing()) {
					pdgLoadingDialog.dismiss();
				}
				if(alertDialog != null && alertDialog.isShowing()) {
					alertDialog.dismiss();
				}
			}
		});
		collectBonusDlg.show();
	}
	
	/**
	 * Builds the Lucky Draw dialog: a header with two tilted text tips over a five-row product
	 * list. The rows fill the space below the header, and each row starts the matching productIds
	 * purchase through doPurchase.
	 */
	public void startLuckyDrawPage() {
		CreditFlurryRecorder.recordLuckyDrawListViewed(where.getFlurryDescription(), userPayingType);
		// Arguments are coins image number, amount, bonus level and price; the constructor takes
		// amount before bonus_level. Row position must match the productIds index.
		ProductItem products[] = { new ProductItem(1, 100, 0, 1.99f),
				new ProductItem(1, 500, 0, 9.99f),
				new ProductItem(2, 1000, 1, 19.99f),
				new ProductItem(2, 2500, 2, 49.99f),
				new ProductItem(3, 5000, 3, 99.99f)};

		ArrayList<ProductItem> data = new ArrayList<ProductItem>();
		for (int i = 0; i < products.length; i++) {
			data.add(products[i]);
		}

		final View purchaseView = inflater.inflate(R.layout.lucky_draw_purchase, null);
		purchaseDlg = new Dialog(this);

		purchaseDlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		purchaseDlg.setContentView(purchaseView);
		purchaseDlg.getWindow().setBackgroundDrawable(new ColorDrawable(0));

		final BitmapFactory.Options imgOpts = new BitmapFactory.Options();
		imgOpts.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(this.getResources(), R.drawable.lucky_draw_purchase_dlg_bg, imgOpts);
		float purchaseDlgWidthHeightRatio = (float) imgOpts.outHeight / imgOpts.outWidth;

		// Reuses the same options object; inJustDecodeBounds is still true, so outWidth and
		// outHeight are overwritten with the header's size.
		BitmapFactory.decodeResource(this.getResources(), R.drawable.lucky_draw_header, imgOpts);
		float headerImgDlgWidthHeightRatio = (float) imgOpts.outHeight / imgOpts.outWidth;

		//Resizing Dialog
		int[] screenSize = new int[2];
		UIUtils.getScreenSizeInPixel(this, screenSize);

		int purchaseDlgWidth = screenSize[0]
				- Utils.dip2px(this, DIALOG_MARGIN_LEFT*2);
		int purchaseDlgHeight = (int) (purchaseDlgWidth * purchaseDlgWidthHeightRatio);
		// Same clamp as the bonus dialog: if the height exceeds the screen, it becomes the screen
		// height and the width shrinks to keep the ratio.
		if (purchaseDlgHeight > screenSize[1]) {
			purchaseDlgHeight = screenSize[1];
			purchaseDlgWidth = Math.round(purchaseDlgHeight / purchaseDlgWidthHeightRatio);
		}
		purchaseDlg.getWindow().setLayout(purchaseDlgWidth, purchaseDlgHeight);

		// Uses the width after any clamp, so the header stays in proportion with the dialog.
		final int headerImgHeight = (int)(purchaseDlgWidth * headerImgDlgWidthHeightRatio);

		//Resizing header image
		final ImageView headerImage = (ImageView) purchaseView.findViewById(R.id.luckyDrawHeader);
		headerImage.getLayoutParams().height=headerImgHeight;
		headerImage.getLayoutParams().width=purchaseDlgWidth-BORDER_LINE_WIDTH*2;

		// Both angles are -3.8 degrees around the top-left corner, with zero duration and
		// fillAfter, so the tips are drawn at a fixed tilt rather than animated.
		RotateAnimation anim = new RotateAnimation(-3.8f, -3.8f, 0f, 0f);
		anim.setFillAfter(true);
		anim.setDuration(0);
		
		
		final TextView luckyDrawTips = (TextView) purchaseView.findViewById(R.id.luckyDrawPurchaseTips);
		luckyDrawTips.setGravity(Gravity.TOP | Gravity.LEFT);
		
		FrameLayout.LayoutParams linearParams = (FrameLayout.LayoutParams)luckyDrawTips.getLayoutParams();
		// Places the tip at 10% of the dialog width from the left and 18% of the header height
		// from the top, so it moves with the scaled header.
		linearParams.setMargins((int)Math.round(purchaseDlgWidth*0.1), (int)Math.round(headerImgHeight*0.18), 0, 0);
		luckyDrawTips.setLayoutParams(linearParams);
		luckyDrawTips.setAnimation(anim);

		final TextView oneDollarOfferTips = (TextView) purchaseView.findViewById(R.id.oneDollarOfferTips);
		oneDollarOfferTips.setText(Html.fromHtml(getString(R.string.lucky_draw_tip_one_dollar_offer)));
		oneDollarOfferTips.setGravity(Gravity.TOP | Gravity.LEFT);
		
		FrameLayout.LayoutParams linearParams1 = (FrameLayout.LayoutParams)oneDollarOfferTips.getLayoutParams();
		linearParams1.setMargins((int)Math.round(purchaseDlgWidth*0.15), (int)Math.round(headerImgHeight*0.5), 0, 0);
		oneDollarOfferTips.setLayoutParams(linearParams1);
		oneDollarOfferTips.setAnimation(anim);

		purchaseDlg.setOnCancelListener(new OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface arg0) {
				TeleFundPurchaseActivity.this.finish();
			}
		});
		
		//Dismiss the dialog when clicking cross
		final ImageView mClose = (ImageView)purchaseView.findViewById(R.id.close);
		mClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				purchaseDlg.dismiss();
				TeleFundPurchaseActivity.this.finish();
			}
		});
		
		//Placing the items in the List
		
		final int itemHeight = (int) Math.round((purchaseDlgHeight - headerImgHeight - Utils.dip2px(this, TITLE_BAR_HEIGHT))* 1.0 / 5);
		
		ListView listView = (ListView) purchaseView.findViewById(R.id.purchaseListView);
		// Consumes move events so the list cannot scroll; taps still pass through.
		listView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View listView, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_MOVE) {
					return true;
				}
				return false;
			}
		});

		listView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapter, View view,
					int position, long arg3) {
				doPurchase(productIds[position]);
			}
		});

		LuckyDrawListAdapter Adapter = new LuckyDrawListAdapter(data, itemHeight);
		listView.setAdapter(Adapter);

		purchaseDlg.show();
	}

	/**
	 * Display data for one Lucky Draw row: coins and bonus_level select image resources by number,
	 * amount is the credit count shown, and price is the dollar text.
	 */
	class ProductItem{
		int coins;
    	int bonus_level;
    	int amount;
    	float price;
    	
    	ProductItem(int coins, int amount, int bonus_level,float price){
    		this.coins = coins;
    		this.amount = amount;
    		this.bonus_level = bonus_level;
    		this.price = price;
    	}
	}
	
	/**
	 * Inflates a row at the fixed height computed in startLuckyDrawPage. Both a row tap and a tap
	 * on its price call doPurchase for the same position.
	 */
	class LuckyDrawListAdapter extends BaseAdapter{
		private ArrayList products;
		private int itemHeight ;
		LuckyDrawListAdapter(ArrayList products, int itemHeight){
			super();
			this.products = products;
			this.itemHeight = itemHeight;
		}

		@Override
		public int getCount() {
			return products.size();
		}

		@Override
		public Object getItem(int position) {
			return products.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public boolean isEnabled(int position) {
			return true;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			
			final View itemView = inflater.inflate(R.layout.lucky_draw_item, parent, false);
			itemView.getLayoutParams().height=this.itemHeight;
			ProductItem itemData = (ProductItem) this.products.get(position);
		   	int coinImgNum = itemData.coins;
		   	int giftImgNum = itemData.bonus_level;
			int bonusAmount = itemData.amount;
		   	float price = itemData.price;
	   	    
		   	/* Coins image */
		   	final ImageView giftCoinImage = (ImageView) itemView.findViewById(R.id.giftCoins);
		   	// Looks up drawable purchase_coin plus the number at run time, so a matching resource
		   	// must exist for every coins value used.
		   	giftCoinImage.setImageResource(TeleFundPurchaseActivity.this.getResources().getIdentifier("purchase_coin"+coinImgNum, "drawable", TeleFundPurchaseActivity.this.getPackageName()));
		   	
		   	/* Gift image */
		   	final ImageView giftImage = (ImageView) itemView.findViewById(R.id.giftImage);
		   	// Only levels 1 to 3 have a gift image; level 0 shows a transparent image.
		   	if( giftImgNum >= 1 && giftImgNum <=3 ){	   	    
		   	    giftImage.setImageResource(TeleFundPurchaseActivity.this.getResources().getIdentifier("purchase_gift"+giftImgNum, "drawable", TeleFundPurchaseActivity.this.getPackageName()));	
		   	}else{
		   		giftImage.setImageResource(android.R.color.transparent);
		   	}
			
			/* Coin amount */
		   	final TextView textView = (TextView)itemView.findViewById(R.id.coinAmount);
			textView.setText(String.valueOf(bonusAmount));
			
			/* Price */
			final TextView priceView = (TextView) itemView.findViewById(R.id.purchasePrice);
			// String.valueOf on a float, so 1.99f is shown as "$ 1.99".
			priceView.setText("$ " + String.valueOf(price));
			priceView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					doPurchase(productIds[position]);
				}
			});
			
	
			ImageView divLine = (ImageView) itemView.findViewById(R.id.purchaseDivLine);
			// The last row hides its divider line.
			if(position == getCount()-1){
				divLine.setVisibility(View.GONE);
			}
			return itemView;
		}
	}
	/**
	 * Custom list adapter
	 */
	class MyListAdapter extends BaseAdapter {
		private ArrayList productIDs;
		MyListAdapter(ArrayList productIDs) {
			super();

			this.productIDs = productIDs;
		}
		@Override
		public int getCount() {
			return productIDs.size();
		}
		@Override
		public Object getItem(int position) {
			return productIDs.get(position);
		}
		@Override
		public long getItemId(int position) {
			return 0;
		}
		@Override
		public boolean isEnabled(int position) {
			return true;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView textView = new TextView(TeleFundPurchaseActivity.this);
			textView.setPadding(20, 20, 20, 20);
			textView.setTextSize(TypedValue.COMPLEX_UNIT_SP,17);
			textView.setTextColor(Color.BLACK);
			textView.setText((String) productIDs.get(position));
			return textView;
		}
	}

}
