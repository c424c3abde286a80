/*
 * Runs phone-number verification for creating or binding an account. It either sends a
 * verification SMS itself or opens the messaging app for an MMS, then hands the number and code to
 * MMSAuthenResultChecker, whose success callback calls provMgr.create or provMgr.bind. Callbacks
 * from the provisioning manager and the XMPP status observer are moved onto the UI thread and
 * turned into managed dialogs keyed by the DIALOG_ constants, shown through safeShowDialog.
 * isBackEnabled is cleared while progress is up and set again on a send failure or a timeout, and
 * formattedNumber is shared by the send receiver, the wrong-number dialog and the create/bind
 * call.
 */
package com.belrino.moplusapp.prov;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.tormerio.app.analytics.AnalyticsTracker;
import com.tormerio.sync.Logger;
import com.belrino.moplusapp.R;
import com.belrino.moplusapp.prov.MMSAuthenResultChecker.IMMSAuthenResultLister;
import com.belrino.moplusapp.prov.MMSAuthenResultChecker.MMSAuthenResult;
import com.belrino.moplusapp.ui.BaseActivity;
import com.belrino.moplusapp.utils.UIConstant;
import com.belrino.tiger.api.HSEngineTiger;
import com.belrino.tiger.api.HSLionAccount;
import com.belrino.tiger.api.HSLionAccount.ILionSubAccount;
import com.belrino.tiger.api.HSLionAccount.SubAccountType;
import com.belrino.tiger.api.IContactMgr;
import com.belrino.tiger.api.IPhoneMgr;
import com.belrino.tiger.api.IPhoneMgr.IOnlineStatusObserver;
import com.belrino.tiger.api.IPhoneMgr.OnlineStatus;
import com.belrino.tiger.api.IPhoneMgr.PhoneType;
import com.belrino.tiger.api.IProvMgr;
import com.belrino.tiger.api.IProvMgr.AccountUpdateResult;
import com.belrino.tiger.api.IProvMgr.AuthenticationType;
import com.belrino.tiger.api.IProvMgr.IProvListener;
import com.belrino.tiger.api.IProvMgr.VerifyCodeError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Acts as the dialog host for the dialogs' buttons, for the checker's result, for XMPP online
 * status and for provisioning events. All four roles report back to this same instance, so
 * subclasses inherit the whole flow.
 */
public class ProvBaseActivity extends BaseActivity implements OnClickListener,IMMSAuthenResultLister,IOnlineStatusObserver,IProvListener {
    protected static final int POLL_RETRY_TIME = 2;
	protected static final int POLL_START_TAG = -2;
	/**
	 * Bundle keys that carry the target address, the verification code and the progress message
	 * resource id from the callers of showDialog into onPrepareDialog.
	 */
	private static final String EXTRA_KEY_TARGETADDR = "targetaddr";
    private static final String EXTRA_KEY_VERIFYCODE = "verifycode";
    private static final String EXTRA_KEY_PROGRESS_MESSAGE = "progress_message";
    
    /**
     * Managed dialog ids. Each id is built once by onCreateDialog and reused until removeDialog
     * drops it; then the next show builds it again.
     */
    protected static final int DIALOG_PROGRESS                    = 100;
    protected static final int DIALOG_BELRINO_SERVICE_UNAVAILABLE  = 101;
    protected static final int DIALOG_SIP_NO_NETWORK              = 102;
    protected static final int DIALOG_GMAIL_ACCOUNT_DISABLED      = 103;
    protected static final int DIALOG_GMAIL_INVALID_SECOND_FACTOR = 104;
	protected static final int DIALOG_GMAIL_NAME_OR_PASSWORD_WRONG= 105;
    protected static final int DIALOG_GMAIL_WEB_LOGIN_REQUIRED    = 106;
    protected static final int DIALOG_GMAIL_NO_NETWORK            = 107;
    protected static final int DIALOG_GMAIL_SERVICE_UNAVAILABLE   = 108;
    
    protected static final int DIALOG_BIND_GOOGLE_ACCOUNT_HAS_MONEY            = 110;
    protected static final int DIALOG_VERIFY_GMAIL_ACCOUNT                      = 111;
       
    protected static final int DIALOG_VERIFICATION_ERROR                        = 112;
    protected static final int DIALOG_VERIFICATION_TIMEOUT                      = 113;
    protected static final int DIALOG_UPSMS_HINT                                = 114;
    protected static final int DIALOG_UPMMS_HINT                                = 115;
    protected static final int DIALOG_UP_VERIFICATION_WRONG_NUMBER              = 116;
    
    protected static final String KEY_PREF_POLL_TIMES        = "key_poll_times";
    protected static final String NAME_PREF_POLL             = "poll_pref";
    private static final String TROUBLE_SHOOT_URL          = "http://support.google.com/mail?p=client_login"; 
    
    /**
     * Number being verified. The SMS receiver may rewrite it to plus-prefixed form, and the
     * success path passes it to create or bind.
     */
    protected String formattedNumber;
    private View textEntryView;
    protected HSEngineTiger engine;
    public IProvMgr provMgr;
    public IPhoneMgr phoneMgr;
    protected IContactMgr contactMgr;
    protected boolean isVisible;
    protected boolean needShowMMSSpinner;
    /**
     * While false, onKeyDown consumes KEYCODE_BACK. It is set true in onCreate, so back works
     * until a send or a progress display clears it.
     */
    private boolean isBackEnabled;
    
    /**
     * Sends message to phoneNumber as a text, with progress showing and back disabled. The
     * sent-status broadcast then either starts MMSAuthenResultChecker polling or ends the wait and
     * shows a hint or an alert.
     */
    final void sendSMS(final String phoneNumber, final String message)
    {
        Logger.log("phoneNumber:"+phoneNumber+",message:"+message);
        // The sent PendingIntent fires the broadcast action "SMS_SENT", which is the same action
        // the receiver below is registered for. No delivery intent is requested.
        PendingIntent sentPI = PendingIntent.getBroadcast(this, 0,new Intent("SMS_SENT"), 0);        
        Logger.log("SMS Service", "SMS SEND CALLED");       
        // Only one receiver is kept. The previous one is unregistered before it is replaced, so a
        // second send does not leave two receivers both reacting to "SMS_SENT".
        if(smsBroadcastReceiver != null)
            unregisterReceiver(smsBroadcastReceiver);
        smsBroadcastReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) 
        {
        	// getResultCode carries the SMS send status that the platform attached when it fired
        	// the sent PendingIntent.
        	switch (getResultCode()){
            case Activity.RESULT_OK:
            	Logger.d("phone no", "is:"+formattedNumber+",message is:"+message);
            	// On a successful send, polling starts with formattedNumber and the sent text as
            	// the code, and this activity gets both callbacks. The progress dialog stays up
            	// until onCheckFinished.
            	MMSAuthenResultChecker.getInstance().start(formattedNumber, message, ProvBaseActivity.this, ProvBaseActivity.this);
                break;
            // Any non-OK send status ends the wait. Progress is removed and back is re-enabled
            // before deciding which message to show.
            default:
            	runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						 dismissProgress();
						 enableBackKey();
					}
				});
            	
            	// Both numbers are brought to a leading-plus form before comparing. For example,
            	// 8613800000000 becomes +8613800000000, while a number that already starts with
            	// "+" is left as is.
            	if(!formattedNumber.startsWith("+"))
            		formattedNumber = replaceLeadingPlusSign(formattedNumber);
            	
            	String localNumber = phoneMgr.getPhoneNumber();
            	
            	if(!phoneMgr.getPhoneNumber().startsWith("+"))
            		localNumber = replaceLeadingPlusSign(phoneMgr.getPhoneNumber());
            	
            	// If the number being verified matches the device's own number, the SMS hint
            	// dialog is offered again with the original phoneNumber and message so the user
            	// can retry. Otherwise an alert built from up_verification_dialog_content with
            	// formattedNumber is shown.
            	if(PhoneNumberUtils.compare(formattedNumber,localNumber ))
            	{
            		runOnUiThread(new Runnable() { 
    					@Override
    					public void run() {
    						Bundle hintArgs = new Bundle();
    						hintArgs.putString(EXTRA_KEY_TARGETADDR, phoneNumber);
    						hintArgs.putString(EXTRA_KEY_VERIFYCODE, message);
    						// ignoreVisible is true because this runs from a broadcast that may
    						// arrive while the activity is stopped.
    						safeShowDialog(DIALOG_UPSMS_HINT, hintArgs, true);
    						return;
    					}
    				});
            	}
            	else{
            		runOnUiThread(new Runnable() {
					
						@Override
						public void run() {
							AlertDialog.Builder builder = new AlertDialog.Builder(ProvBaseActivity.this); 
      						builder.setMessage(String.format(ProvBaseActivity.this.getString(R.string.up_verification_dialog_content),formattedNumber)).setTitle(R.string.up_verification_dialog_title)
      						.setPositiveButton(android.R.string.ok, null).create().show();
							
						}
					});
            	}
                break;
            }
        }
        };               
        // The receiver is registered before the send so that a quick sent broadcast is not missed.
        registerReceiver(smsBroadcastReceiver, new IntentFilter("SMS_SENT"));
        SmsManager sms = SmsManager.getDefault();
        // displayProgress also disables back, but it does so later on the UI thread. This direct
        // call takes effect at once.
        displayProgress(R.string.progress_send_verification_sms);
        disableBackKey();
       	sms.sendTextMessage(phoneNumber, null, message,sentPI, null);        		
    
    }   	
    
   
    
    public void enableBackKey() 
    {
        isBackEnabled = true;
    }
    
    public void disableBackKey() 
    {
        isBackEnabled = false;
    }
     
	/**
	 * removeDialog, rather than dismiss, discards the managed instance. The next DIALOG_PROGRESS
	 * show therefore goes through onCreateDialog again with a fresh ProgressDialog.
	 */
	public void dismissProgress() {
		runOnUiThread(new Runnable() {
					
			@Override
			public void run() {
				ProvBaseActivity.this.removeDialog(DIALOG_PROGRESS);
			}
		});		
		
	}
	
	@Override
    public void onClick(DialogInterface dialog, int which) 
    {
		// Default listener for the single-button alerts here; it only closes the dialog.
		dialog.dismiss();
    }
	
	@Override
    public void onAccountUpdated(HSLionAccount lionAccount,  AccountUpdateResult result) 
    {
        Logger.log("onAccountUpdate : " + result.name());
        runOnUiThread(new AccountUpdateRunnable.Base(this, result));
    }
	
	/**
	 * Starts the package's launch activity with CLEAR_TOP, so if it is already in the task, the
	 * activities above it are finished.
	 */
	public void relaunch()  
    {
   	  Intent i = getPackageManager().getLaunchIntentForPackage( getPackageName() );
   	  i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
   	  startActivity(i);
    }
	
	final void clearBulletinBoardData()
	{
		 // Runs on the UI thread. The bulletin version is reset to 0 first, then the board is
		 // cleared synchronously within the same runnable.
		 runOnUiThread(new Runnable() 
	        {
	            @Override
	            public void run() 
	            {
	            	engine.getContactMgr().setBulletinVersion(0);
	                // IProvMgr has no clearBulletinBoardData: the board data is the UI's
	                // BulletinBoardProvider, which BulletinClearRunnable clears.
	                new BulletinClearRunnable(ProvBaseActivity.this).run();
	            }
	      });                                                             
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        Logger.log(ProvBaseActivity.class.getSimpleName() + ": should show rate alert? " + UIConstant.bShouldShowRateAlert);
        
        // The engine managers are read once here. Every other method uses engine, contactMgr,
        // provMgr and phoneMgr without null checks, so they depend on onCreate having run.
        super.onCreate(savedInstanceState);
        isBackEnabled = true;
        engine = HSEngineTiger.getInstance();
        contactMgr = engine.getContactMgr();
        provMgr = engine.getProvMgr();
        phoneMgr = engine.getPhoneMgr();
        
    }
	
	@Override  
    protected  void onDestroy() 
    {
		super.onDestroy();
		// Stops any running poll and detaches this activity from the status and provisioning
		// callbacks, so none of them reaches a destroyed activity.
		MMSAuthenResultChecker.getInstance().stop();
		phoneMgr.removeStatusObserver(PhoneType.XMPP_PHONE, this);
        provMgr.removeListener(this);
        
        // Releases the last SMS receiver created by sendSMS, if any.
        if(smsBroadcastReceiver != null)
           unregisterReceiver(smsBroadcastReceiver); 
    }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Swallow the back key while it is disabled
		return keyCode == KeyEvent.KEYCODE_BACK && !isBackEnabled ? true : super.onKeyDown(keyCode, event);
	}
	
	@Override
    protected void onNewIntent(Intent intent) 
    {
        super.onNewIntent(intent);
        
        // The intent is replaced only when it carries extras. The no-extras relaunch made by
        // onCheckFinished therefore keeps the earlier getIntent contents.
        Bundle extras = intent.getExtras();
        if (extras != null) 
        {
            setIntent(intent);
        }
    }
	
	/**
	 * Builds a dialog the first time an id is shown. The two UP hint dialogs and the progress
	 * dialog return early, so they do not get the cancel listener added at the end. The hints are
	 * bare styled dialogs whose content is set in onPrepareDialog.
	 */
	@Override
    protected Dialog onCreateDialog(final int type) {
        Dialog dialog = null;
        switch (type) 
        {
            
            case DIALOG_UPMMS_HINT:
            {
            	return new Dialog(ProvBaseActivity.this, R.style.Custom_Dialog_UPtips);
            }
            case DIALOG_UPSMS_HINT: {
            	return new Dialog(ProvBaseActivity.this, R.style.Custom_Dialog_UPtips);
            }
            case DIALOG_VERIFICATION_ERROR:
            {
            		dialog = new AlertDialog.Builder(this)
            		.setTitle(R.string.verification_error_title)
            		.setMessage(R.string.verification_error_mesage)
                    .setPositiveButton(android.R.string.ok, null)
                   .create();
            }
            	break;
            case DIALOG_VERIFICATION_TIMEOUT:
            {                	
            	dialog = new AlertDialog.Builder(this)
        		.setMessage(R.string.verification_timeout_mesage)
                .setPositiveButton(android.R.string.ok, null)
               .create();
            }	
            	break;
            case DIALOG_UP_VERIFICATION_WRONG_NUMBER:
            {
            	// The empty message is a placeholder. onPrepareDialog(int, Dialog) sets the real
            	// text with formattedNumber each time the dialog is shown.
            	dialog =new AlertDialog.Builder(this).setMessage("").setTitle(R.string.up_verify_wrong_number_dialog_title)
        		.setPositiveButton(android.R.string.ok, null).create();
            	
            }
            break;
            case DIALOG_BELRINO_SERVICE_UNAVAILABLE:
            {
            	dialog = new AlertDialog.Builder(this)
                .setMessage(R.string.belrino_has_been_maintained)
                .setPositiveButton(android.R.string.ok, (OnClickListener)this)
                .create();
            }
            break;
            
            case DIALOG_PROGRESS: 
            {
            	// Not cancelable by back or by an outside touch; only dismissProgress removes it.
            	// The default text is replaced when a message id is passed in args.
            	ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.messages_loading));
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);    
                return dialog;
            }
           
            case DIALOG_SIP_NO_NETWORK:
                dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.unable_to_connect)
                .setMessage(R.string.check_your_gprs_and_wifi)
                .setPositiveButton(android.R.string.ok, (OnClickListener)this)
                .create();
                break;
                
            case DIALOG_GMAIL_ACCOUNT_DISABLED:     
                dialog = new AlertDialog.Builder(this)
                .setMessage(R.string.bind_gmail_account_disabled)
                .setPositiveButton(R.string.ok, (OnClickListener)this)
                .create();
                break;
            case DIALOG_GMAIL_INVALID_SECOND_FACTOR:
                dialog = new AlertDialog.Builder(this)
                .setMessage(R.string.please_login_gamil_with_browser)
                .setPositiveButton(R.string.ok, (OnClickListener)this)
                .create();
                break;
            case DIALOG_GMAIL_NAME_OR_PASSWORD_WRONG:
            {
                dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.bind_gmail_dialog_title)
                .setMessage(R.string.bind_gmail_name_or_password_wrong)
                .setPositiveButton(R.string.ok, (OnClickListener)this)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() 
                {
                        public void onClick(DialogInterface bindDialog, int which) 
                        {
                            bindDialog.dismiss();
                        }
                }).create();
            }
            break;
            case DIALOG_GMAIL_WEB_LOGIN_REQUIRED:
                dialog = new AlertDialog.Builder(this)
                .setMessage(R.string.please_login_gamil_with_browser2)
                .setPositiveButton(R.string.ok, (OnClickListener)this)
                .create();
            break;
            case DIALOG_GMAIL_NO_NETWORK:
                dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.gmail_no_network)
                .setMessage(R.string.gmail_no_network_msg)
                .setPositiveButton(R.string.ok, (OnClickListener)this)
                .create();
            break;
            case DIALOG_GMAIL_SERVICE_UNAVAILABLE:
                dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.gmail_unavailable)
                .setMessage(R.string.gmail_unavailable_msg)
                .setPositiveButton(R.string.ok, (OnClickListener)this)
                .create();
            break;            
            
            case DIALOG_BIND_GOOGLE_ACCOUNT_HAS_MONEY:
                dialog =  new AlertDialog.Builder(this).setMessage(R.string.bind_promo_google_account_has_credit).setPositiveButton(android.R.string.ok, (OnClickListener)this).create();
                break;
            case DIALOG_VERIFY_GMAIL_ACCOUNT:
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept in a field because onPrepareDialog(int, Dialog) later
                // fills its bind_gmail_pass_tip label.
                textEntryView = factory.inflate(R.layout.alert_dialog_text_entry, null);
                
                EditText passwordEdit = (EditText) textEntryView.findViewById(R.id.bind_gmail_password);
                
                dialog = new AlertDialog.Builder(this)
                    .setView(textEntryView)
                    .setPositiveButton(R.string.verify, (OnClickListener)this)
                    .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() 
                    {
                        public void onClick(DialogInterface bindDialog, int which) 
                        {
                            bindDialog.dismiss();
                        }
                    }).create();
                break;
            default:
                break;
           
        }
        
        // Every dialog that reaches this point is dismissed when it is cancelled.
        if (null != dialog) {
            dialog.setOnCancelListener(new OnCancelListener() 
            {
                @Override
                public void onCancel(DialogInterface mDialog) 
                {
                    mDialog.dismiss();
                }
            });
        }
        
        
        return dialog;
    }
	
	
	
	/**
	 * Called on every show, with args being the bundle given to showDialog, or null when none was
	 * given.
	 */
	@Override
    protected void onPrepareDialog(int id, final Dialog dialog, final Bundle args) 
    {
        super.onPrepareDialog(id, dialog, null);
        
        switch(id)
        {
            case DIALOG_PROGRESS: 
            {
                // With null args, for example from displayProgress(), the message stays whatever
                // the dialog last had, which is messages_loading on a freshly built dialog.
                if (null != args) 
                {
                    ((ProgressDialog)dialog).setMessage(getString(args.getInt(EXTRA_KEY_PROGRESS_MESSAGE)));
                }
                
                break;
            }
            // The content view is rebuilt on every show, so the button listeners capture this
            // show's args. args must be non-null here; these dialogs are only shown with a
            // bundle carrying the target address and verification code.
            case DIALOG_UPSMS_HINT:
            {
            	LayoutInflater inflater =LayoutInflater.from(this);
            	final View view = inflater.inflate(R.layout.sms_to_verify_dialog, null);
            	
            	dialog.setContentView(view);
            	Button btnSend = (Button) view.findViewById(R.id.btnSMSVerifySend);            	
            	btnSend.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) 
					{
						// Resends through sendSMS with this show's address and code, then closes
						// the hint.
						sendSMS(args.getString(EXTRA_KEY_TARGETADDR),args.getString(EXTRA_KEY_VERIFYCODE));						
		                dialog.dismiss();                
					}
				});
            	
            	Button btnCancel = (Button)view.findViewById(R.id.btnSMSVerifyCancel);
            	btnCancel.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) 
					{					
						dialog.dismiss();						
					}
				});
            	break;
            }
            case DIALOG_UPMMS_HINT:
            {
            	LayoutInflater inflater =LayoutInflater.from(this);
            	final View view = inflater.inflate(R.layout.sms_to_verify_dialog, null);
            	
            	dialog.setContentView(view);
            	Button btnSend = (Button) view.findViewById(R.id.btnSMSVerifySend);            	
            	btnSend.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) 
					{
						// Marks that the user chose the MMS route, so the success path in
						// onCheckFinished shows the success toast.
						needShowMMSSpinner = true;
						// Polling starts before the messaging app opens, so the check runs while
						// the user sends the MMS.
						MMSAuthenResultChecker.getInstance().start(args.getString(EXTRA_KEY_TARGETADDR), args.getString(EXTRA_KEY_VERIFYCODE), ProvBaseActivity.this, ProvBaseActivity.this);

						// The mmsto URI addresses the target, and the sms_body extra pre-fills
						// content_to_send formatted with the code.
						Uri smsToUri = Uri.parse("mmsto:"+args.getString(EXTRA_KEY_TARGETADDR));
				     	Intent intent = new Intent(android.content.Intent.ACTION_SENDTO, smsToUri);
				     	intent.putExtra("sms_body",getString(R.string.content_to_send, args.getString(EXTRA_KEY_VERIFYCODE)));
				     	try
				     	{
				     	    ProvBaseActivity.this.startActivity(intent);
				     	}
				     	catch (ActivityNotFoundException ex) {
				     	  // If no app handles the intent, the failure is only logged. The poll
				     	  // started above is still running and ends through onCheckFinished.
				     	  Logger.d("no sms app is installed on phone");
				     	}
						
						
		                dialog.dismiss();
		                
		               
					}
				});
            	
            	Button btnCancel = (Button)view.findViewById(R.id.btnSMSVerifyCancel);
            	btnCancel.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) 
					{					
						dialog.dismiss();
					}
				});
            	break;
            }
            
        }
    }
    
    /**
     * The single receiver currently registered by sendSMS, or null before the first send.
     */
    BroadcastReceiver smsBroadcastReceiver;
   
	public void safeShowDialog(int id) {
		safeShowDialog(id, false);
	}
	
	public void safeShowDialog(int id, boolean ignoreVisible)
	{
		// Shows nothing while finishing. It also shows nothing while stopped unless ignoreVisible
		// is true. For example, a call with ignoreVisible false after onStop is dropped.
		if(!this.isFinishing() && (ignoreVisible || isVisible))
			showDialog(id);
	}
	
	public void safeShowDialog(int id, Bundle args)
	{
		safeShowDialog(id, args, false);
	}
	
	public void safeShowDialog(int id, Bundle args, boolean ignoreVisible)
	{
		if(!this.isFinishing() && (ignoreVisible || isVisible))		
			showDialog(id, args);
	}
	
	protected void requestFocus(){
	}
	
	/**
	 * Must be callable from any thread. The resource id travels in the bundle to onPrepareDialog,
	 * and ignoreVisible true lets progress appear even while stopped.
	 */
	public void displayProgress(final int resourceId) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Bundle args = new Bundle();
				args.putInt(EXTRA_KEY_PROGRESS_MESSAGE,
						resourceId);
				safeShowDialog(DIALOG_PROGRESS,args, true);
				disableBackKey();
			}
		});
	}
	
	/**
	 * Shows progress with its current message and, unlike the int overload, leaves the back key
	 * state unchanged.
	 */
	protected void displayProgress() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				safeShowDialog(DIALOG_PROGRESS, true);
			}
		});
	}
	
	
	@Override
    protected void onStart() 
    {
        super.onStart();
        // isVisible covers onStart through onStop, which is the window safeShowDialog uses when
        // ignoreVisible is false.
        isVisible = true;
    }
	
	@Override
    protected void onResume() { super.onResume(); }
    
    @Override
    protected void onPause() { super.onPause(); } 
           
    @Override
    protected void onStop() 
    {
        super.onStop();
        isVisible = false;
    }
    
    @Override 	
	protected void onPrepareDialog(int id, Dialog dialog) 
	{
		  switch (id) 
		  {
	            case DIALOG_VERIFY_GMAIL_ACCOUNT: 
	            {
	                    // Expects the account to have at least one GOOGLE sub-account; the first
	                    // one's name fills the tip label.
	                    HSLionAccount lionAccount = provMgr.getLionAccount();
	                    final ILionSubAccount gmailAccount = lionAccount.getSubAccounts(SubAccountType.GOOGLE).get(0);
	                    ((TextView)textEntryView.findViewById(R.id.bind_gmail_pass_tip)).setText(gmailAccount.getAccountName());
	                    break;
	            }
	            case ProvBaseActivity.DIALOG_UP_VERIFICATION_WRONG_NUMBER:
	            {
	            	((AlertDialog)dialog).setMessage(getString(R.string.up_verify_wrong_number_dialog_content, formattedNumber));
	            	break;
	            }
		  }                                                                            
	}
    
    /**
     * SUCCESS relaunches this activity on top, registers for provisioning events, then creates or
     * binds the TEL sub-account with the checker's code. TIME_OUT only restores back and removes
     * progress, and any other result does nothing here.
     */
    @Override
    public void onCheckFinished(MMSAuthenResult result) {
    	switch (result) 
    	{
    		case SUCCESS:
    		{
		    	Logger.log("MMS onCheckFinished("+result+")");	   
		    	
		    	Map<String,String> map =new HashMap();
		        // "Login" when no account exists yet and "Bind" otherwise, which is the same test
		        // that picks create or bind below.
		        map.put("From", ((HSEngineTiger.getInstance().getProvMgr().getLionAccount() == null) ?"Login":"Bind"));
                map.put("MsgType", "ManualMMS");
                AnalyticsTracker.logEvent("Login_UpVerify_MessageSend",map);
                
                Logger.log("Login_UpVerify_MessageSend = " + map.toString());
		    	
		    	// CLEAR_TOP together with SINGLE_TOP reuses an existing instance of this class,
		    	// which receives the intent in onNewIntent instead of being created again.
		    	Intent intent = new Intent(this, this.getClass());
            	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            	intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            	this.startActivity(intent);        
            	// The listener is added before create or bind, so the onAccountUpdated and
            	// verify-code callbacks that follow reach this activity.
            	provMgr.addListener(this);
            	if (provMgr.getLionAccount() == null) 
                {
                    provMgr.create(SubAccountType.TEL, formattedNumber, 
                    		AuthenticationType.UP_MMS, MMSAuthenResultChecker.getInstance().getVerifyCode());
                } 
                else 
                {
                    provMgr.bind(SubAccountType.TEL, formattedNumber, 
                    		AuthenticationType.UP_MMS, MMSAuthenResultChecker.getInstance().getVerifyCode());
                }
                   
		        runOnUiThread(new Runnable() {
					
					@Override
					public void run() 
					{
							// Progress stays up while create or bind runs; the toast appears only
							// when the MMS route set needShowMMSSpinner.
							ProvBaseActivity.this.displayProgress();
							if(ProvBaseActivity.this.needShowMMSSpinner)
								Toast.makeText(ProvBaseActivity.this, R.string.mms_verification_success_tip_text, Toast.LENGTH_LONG).show();
					}
				});
                
		    	break;
    		}
    		case TIME_OUT:
            {
        		Logger.log("MMS onCheckFinished("+result+")");	        	
            	enableBackKey();
        		dismissProgress();
        		break;
            }
    	}  	
    }
    
    @Override
    public void onStatusChanged(final OnlineStatus newStatus,
                    final OnlineStatus oldStatus,
                    final int reason) 
    {
        
        Logger.log("onStatusChanged() newStatus:" + newStatus + ", oldStatus="
                       + oldStatus + ", reason" + reason);
        // Only OFFLINE transitions produce dialogs. Reason 7 shows account disabled, 9 invalid
        // second factor, 2 wrong name or password, 8 web login required, 10 no network and 1
        // service unavailable. Any other reason, or any non-OFFLINE status, shows nothing.
        runOnUiThread(new Runnable() 
        {
            @Override
            public void run() 
            {
                if (OnlineStatus.OFFLINE == newStatus) 
                {
                    // Map the disconnect reason code to the matching dialog
                    switch (reason) 
                    {
                        case 7:
                            // ignoreVisible is true so the dialog still appears when the status
                            // changes while the activity is stopped.
                            safeShowDialog(DIALOG_GMAIL_ACCOUNT_DISABLED, true);
                        break;
                        
                        case 9:
                            safeShowDialog(DIALOG_GMAIL_INVALID_SECOND_FACTOR, true);
                        break;
                        
                        case 2:
                            safeShowDialog(DIALOG_GMAIL_NAME_OR_PASSWORD_WRONG, true);
                        break;
                        
                        case 8:
                            safeShowDialog(DIALOG_GMAIL_WEB_LOGIN_REQUIRED, true);

                        break;
                        case 10:
                            safeShowDialog(DIALOG_GMAIL_NO_NETWORK, true);
                        break;                   
                        
                        case 1:
                            safeShowDialog(DIALOG_GMAIL_SERVICE_UNAVAILABLE, true);
                        break;                                        
                        default:
                        break;
                        
                    }
                }
            }
        });
    }
    
    @Override
    public void onAuthenticate(ArrayList phoneNumberList)
    {
       
    }
    
	@Override
	public void onVerifyCodeReady(final AuthenticationType type, final String verifyCode,
			final String targetAddr) {
		
		Logger.log("onVerifyCodeReady(" + type + "," + verifyCode + "," + targetAddr + ")");
	        // Acts only when both the code and the address are non-empty and the type is not SMS.
	        // Of the remaining types, UP_MMS and UP_SMS open their hint dialogs and the rest are
	        // ignored.
	        if(!TextUtils.isEmpty(verifyCode) && ! TextUtils.isEmpty(targetAddr) && ! type.equals(AuthenticationType.SMS)){
	            runOnUiThread(new Runnable() 
	            {
	                public void run() 
	                {
	                	// This bundle becomes args in onPrepareDialog, where the hint's send
	                	// button reads the address and code from it.
	                	final Bundle bundle = new Bundle();
	                    bundle.putString(EXTRA_KEY_TARGETADDR, targetAddr);
	                    bundle.putString(EXTRA_KEY_VERIFYCODE, verifyCode);	                     	                            
	                    			    
	                    switch (type) 
	                    {
                        case UP_MMS:
                            safeShowDialog(DIALOG_UPMMS_HINT, bundle, true);
                            break;
                        case UP_SMS:
                            safeShowDialog(DIALOG_UPSMS_HINT, bundle, true);
                            break;
                        default:
                            break;
	                    }
	                }
	            });
	        }				   
	}
	
	/**
	 * error must be non-null, since a switch on a null enum throws.
	 */
	@Override
	public void onVerifyCodeFailed(AuthenticationType type,
			final VerifyCodeError error) 
	{
			Logger.log("onVerifyCodeFailed(" + type + "," + error + ")");	       	        
	        // The switch that stood here named ADDR_ERROR, TIMEOUT and SERVER_ERROR, which this
	        // VerifyCodeError lacks; VerifyCodeErrorRunnable handles the constants it has.
	        runOnUiThread(new VerifyCodeErrorRunnable(this, error));
	}
	

	
	/**
	 * Puts a number that lacks it into the international form with a leading plus sign, so that
	 * both numbers compared after an upstream SMS are written alike. Example: 16505551234 gives
	 * +16505551234. (android.telephony.PhoneNumberUtils has no such method.)
	 */
	static String replaceLeadingPlusSign(String number) {
		// Adds the sign unconditionally, so callers test startsWith("+") first, as sendSMS does;
		// otherwise +86138 would become ++86138.
		return "+" + number;
	}
}
