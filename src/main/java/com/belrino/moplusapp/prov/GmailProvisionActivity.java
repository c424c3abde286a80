/*
 * Drives a Google account login screen. The user enters an address and password, and doLogin locks
 * the form and starts an XMPP phone login. Once the phone connects, onStatusChanged registers this
 * activity with the provisioning manager and creates or binds a Google sub-account.
 * onAccountUpdated then either calls onLoginSuccess, which hands off to the next screen, or
 * restores the form, while going offline reports the reason through onLoginFailed. The intent
 * extras previous_activity and previous_function decide which screens follow, whether skip is
 * offered, and whether analytics events are labelled Login or Bind.
 */
package com.belrino.moplusapp.prov;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tormerio.app.analytics.AnalyticsTracker;
import com.tormerio.sync.Logger;
import com.belrino.moplusapp.R;
import com.belrino.moplusapp.invite.InformActivity;
import com.belrino.moplusapp.ui.MainActivity;
import com.belrino.moplusapp.utils.CommonUtils;
import com.belrino.moplusapp.utils.UIConstant.PreviousFunction;
import com.belrino.moplusapp.utils.UIUtils;
import com.belrino.tiger.api.HSLionAccount;
import com.belrino.tiger.api.HSLionAccount.SubAccountType;
import com.belrino.tiger.api.IGTalkAccount;
import com.belrino.tiger.api.IGTalkAccount.UserLevel;
import com.belrino.tiger.api.IPhoneMgr;
import com.belrino.tiger.api.IPhoneMgr.OnlineStatus;
import com.belrino.tiger.api.IPhoneMgr.PhoneType;
import com.belrino.tiger.api.IProvMgr;
import com.belrino.tiger.api.IProvMgr.AccountUpdateResult;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

@SuppressLint("HandlerLeak")
public class GmailProvisionActivity extends ProvBaseActivity implements
		View.OnClickListener, View.OnFocusChangeListener, IPhoneMgr.IOnlineStatusObserver,
		IProvMgr.IGtalkAccountListener {

	/**
	 * Normalised address from the last doLogin call; onStatusChanged reuses it to create or bind
	 * the sub-account, and it stays null until doLogin has run.
	 */
	private String gmail;

	/**
	 * Trimmed password captured by doLogin and passed straight to the phone login.
	 */
	private String passwd;

	private EditText et_passwd;

	Button bt_login;

	/**
	 * Its visibility serves as the in-progress flag: doLogin, back and skip all do nothing while
	 * it is visible.
	 */
	ProgressBar pb_connecting;

	/**
	 * Underline image of the address field, switched between normal and disabled backgrounds by
	 * onFocusChange.
	 */
	private ImageView iv_gmail_footer;

	private ImageView iv_passwd_footer;

	private ImageView iv_gmail_clear;

	private ImageView iv_passwd_clear;

	EditText et_gmail;

	@Override
	protected void onCreate(Bundle arg0) {
		
		super.onCreate(arg0);

		setContentView( R.layout.belrino_xmpp_login);
		// Views are bound first because fetchSystemGmail's callback writes into et_gmail.
		initView();

		fetchSystemGmail();
		
		// Connection results arrive through onStatusChanged; onDestroy removes this registration.
		phoneMgr.addStatusObserver(PhoneType.XMPP_PHONE, this);

	}

	@SuppressLint("NewApi")
	private void fetchSystemGmail() {
		

		// On platforms older than this check allows, the field is not prefilled.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			AccountManager accountManager = AccountManager.get(this);
			
			String[] features =new String[]{"service_mail"};
			// No handler is passed, so AccountManager runs the callback on the main thread and it
			// may set the field text directly.
			accountManager.getAccountsByTypeAndFeatures("com.google", features, new AccountManagerCallback<Account[]>() {
				@Override
				public void run(AccountManagerFuture<Account[]> future) {
					
					Account[] accounts;
					// getResult throws if the lookup was cancelled or failed; the exception is
					// only logged and the field is left as it is.
					try {
						accounts = future.getResult();
						if(accounts!=null&&accounts.length>0) {
							// When several matching accounts exist, only the first is used.
							et_gmail.setText(accounts[0].name);
							Logger.log("gmail account is "+accounts[0].name);
						}else {
							Logger.log("gamil account is null");
						}
					} catch (Exception e) {
						Logger.log("gamil account get failed:"+e.getMessage());
					}
				}
			}, null);
		}
		
	}

	private void initView() {
		
		iv_gmail_clear = (ImageView) findViewById(R.id.iv_belrino_xmpp_gmail_clear);
		iv_gmail_clear.setOnClickListener(this);

		iv_passwd_clear = (ImageView) findViewById(R.id.iv_belrino_xmpp_passwd_clear);
		iv_passwd_clear.setOnClickListener(this);

		et_gmail = (EditText) findViewById(R.id.et_belrino_xmpp_gmail);
		et_gmail.setOnFocusChangeListener(this);
		// Each field gets its own watcher bound to its own clear icon.
		et_gmail.addTextChangedListener(new GmailProvTextWatcher(this,
				et_gmail, iv_gmail_clear));

		iv_gmail_footer = (ImageView) findViewById(R.id.iv_belrino_xmpp_gmail_footer);

		et_passwd = (EditText) findViewById(R.id.et_belrino_xmpp_passwd);
		et_passwd.setOnFocusChangeListener(this);
		et_passwd.addTextChangedListener(new GmailProvTextWatcher(this,
				et_passwd, iv_passwd_clear));

		iv_passwd_footer = (ImageView) findViewById(R.id.iv_belrino_xmpp_password_footer);

		bt_login = (Button) findViewById(R.id.bt_belrino_xmpp_login);
		bt_login.setOnClickListener(this);

		pb_connecting = (ProgressBar) findViewById(R.id.bt_belrino_xmpp_connecting);

		// The skip entry is only offered when coming from the congratulation screen
		TextView tvSkip = (TextView) findViewById(R.id.belrino_fragment_header_right_operation);
		String lastActivity = CongratulationActivity.class.getSimpleName();
		String previousActivity = getIntent().getStringExtra(
				"previous_activity");
		// getStringExtra returns null when the extra is absent, and equals then gives false, so
		// skip stays hidden.
		if (lastActivity.equals(previousActivity)) {
			tvSkip.setVisibility(View.VISIBLE);
			tvSkip.setOnClickListener(this);
		} else {
			tvSkip.setVisibility(View.INVISIBLE);
		}

		TextView tvTittle = (TextView) findViewById(R.id.belrino_fragment_header_title);
		tvTittle.setText(R.string.login_header);

	}

	

	/**
	 * Chooses the screen that follows a successful login from previous_function: only PROVISION or
	 * SETTING continue onward, and any other value, including a missing extra, just closes. With
	 * Gmail contacts present, InformActivity comes next. Otherwise, in this package, a user at the
	 * GTALK_AND_GVOICE_CALL_MSG level whose Lion account lacks a TEL sub-account goes to
	 * ConfirmNumberActivity, and everyone else goes through startOrPassSignatureUI. Every path
	 * calls finish.
	 */
	private void onGoogleNotFreeBtNextClicked() {
		
		Logger.log("onBtNextClicked()");

		PreviousFunction previousFunction = (PreviousFunction) getIntent()
				.getSerializableExtra("previous_function");

		if (PreviousFunction.PROVISION.equals(previousFunction)
				|| PreviousFunction.SETTING.equals(previousFunction)) {

			if (!contactMgr.getGmailContacts().isEmpty()) {
				Intent intent = new Intent(GmailProvisionActivity.this,
						InformActivity.class);
				intent.putExtra("previous_function",
						getIntent().getSerializableExtra(
								"previous_function"));
				startActivity(intent);
				finish();
			} else {
				String pName = getPackageName();
				// Under any other package name the user-level check is skipped and the signature
				// step follows directly.
				if (pName.equals("com.belrino.moplusapp")) {
					IGTalkAccount gTalkAccount = provMgr.getGTalkAccount();
					// A missing GTalk account gives a null level, which fails the comparison
					// below.
					UserLevel userLevel = gTalkAccount != null ? gTalkAccount
							.getUserLevel() : null;

					if (userLevel == UserLevel.GTALK_AND_GVOICE_CALL_MSG
							&& provMgr.getLionAccount() != null
							&& !provMgr.getLionAccount().hasSubAccount(
									SubAccountType.TEL)) {
						Intent intent = new Intent(
								GmailProvisionActivity.this,
								ConfirmNumberActivity.class);
						intent.putExtra("previous_function",
								getIntent().getSerializableExtra(
										"previous_function"));
						startActivity(intent);
						finish();
					} else {
						UIUtils.startOrPassSignatureUI(
								GmailProvisionActivity.this,
								(PreviousFunction) getIntent()
										.getSerializableExtra(
												"previous_function"));
						finish();
					}
				} else {
					UIUtils.startOrPassSignatureUI(GmailProvisionActivity.this,
							(PreviousFunction) getIntent()
									.getSerializableExtra(
											"previous_function"));
					finish();
				}
			}
		} else {
			finish();
		}
	}
	

	/**
	 * Restores the button text and hides the progress bar, then maps the reason code to a label
	 * for a Login_GoogleLogIn_Failed event; codes outside 0 to 10 log no Reason at all.
	 */
	final void onLoginFailed(int reason) {
		
		Logger.log("onLoginFailed(" + reason + ") :");

		HashMap<String, String> params = new HashMap<String, String>();
		bt_login.setText(R.string.home_contacts_guide_button_getstarted);
		pb_connecting.setVisibility(View.INVISIBLE);
		switch (reason) {
		// Only code 0 unlocks the fields and button here. Other codes leave them unfocusable and
		// unclickable until requestFocus or the dialog onClick runs, for example on the next
		// onResume.
		case 0:
			params.put("Reason", "normal");
			et_gmail.setFocusableInTouchMode(true);
			et_passwd.setFocusableInTouchMode(true);

			et_passwd.requestFocus();
			et_passwd.setSelection(et_passwd.getText().toString().length());
			bt_login.setClickable(true);
			break;
		case 1:
			params.put("Reason", "CouldNotConnecttoGoogle");
			break;
		case 2:
			params.put("Reason", "IncorrectPassword");
			// The rejected password is cleared before the dialog is shown.
			et_passwd.setText("");
			safeShowDialog(105, true);
			break;
		case 3:
			params.put("Reason", "missing name");
			break;
		case 4:
			params.put("Reason", "missing password");
			break;
		case 5:
			params.put("Reason", "gvoice login fail");
			break;
		case 6:
			params.put("Reason", "malformed user");
			break;
		case 7:
			params.put("Reason", "account disabled");
			break;
		case 8:
			params.put("Reason", "web login required");
			break;
		case 9:
			params.put("Reason", "invalid second factor");
			break;
		case 10:
			params.put("Reason", "NoInternet Connection");
			break;
		default:
			break;
		}
		PreviousFunction previousFunction = (PreviousFunction) getIntent()
				.getSerializableExtra("previous_function");
		// A missing extra, or any value other than PROVISION, is labelled Bind.
		if (previousFunction != null
				&& previousFunction == PreviousFunction.PROVISION) {
			params.put("From", "Login");
		} else {
			params.put("From", "Bind");
		}

		AnalyticsTracker.logEvent(
				"Login_GoogleLogIn_Failed", params);
	}

	/**
	 * When the app is not in the foreground it only closes; otherwise it picks the next screen
	 * first. onGoogleNotFreeBtNextClicked already calls finish on every path, so the call after it
	 * repeats that request.
	 */
	final void onLoginSuccess() {
		
		Logger.log("onLoginSuccess()");
		
		HashMap<String, String> params = new HashMap<String, String>();
		if (!CommonUtils.isAppForeground(this)) {
			finish();
			return;
		} else {
			onGoogleNotFreeBtNextClicked();
			finish();
		}
	}
	

	@Override
	public void onAccountUpdated(final HSLionAccount account,
			AccountUpdateResult updateResult) {
		

		final AccountUpdateResult accountUpdateResult = updateResult;

		// runOnUiThread runs the block at once when already on the main thread and queues it
		// otherwise. The block unregisters the listener that onStatusChanged added and passes only
		// the listed results to the base class.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Later updates reach this screen only after a new connection adds the listener
				// again.
				provMgr.removeListener(GmailProvisionActivity.this);
				switch (accountUpdateResult) {

				case SESSION_INVALID:
				case CREATE_SUCCESS:
				case BIND_SUCCESS:
				case UNBIND_SUCCESS:
				case BIND_GOOGLE_ACCOUNT_HAS_MONEY:
					GmailProvisionActivity.super.onAccountUpdated(account, accountUpdateResult);
					break;
				default:
					break;
				}
			}
		});
		
		Intent intent = getIntent();
		String previousActivityExtra = intent
				.getStringExtra("previous_activity");
		Logger.log("accountUpdateResult = " + accountUpdateResult
				+ ", previous activity extra = " + previousActivityExtra);
		// Entered from the welcome screen, a create or bind success goes to onLoginSuccess.
		// Otherwise only BIND_SUCCESS does.
		if (WelcomeActivity.class.getSimpleName()
				.equals(previousActivityExtra)
				&& (accountUpdateResult == AccountUpdateResult.CREATE_SUCCESS
				|| accountUpdateResult == AccountUpdateResult.BIND_SUCCESS)) {
			// The welcome-screen case goes straight to onLoginSuccess without resetting the button
			// or progress bar.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					onLoginSuccess();
				}
			});
		} else {
			// Every other case first unlocks the button visually. BIND_SUCCESS still counts as
			// success, while any other result, including CREATE_SUCCESS from a screen other than
			// welcome, re-enables the fields through requestFocus.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					bt_login.setText(R.string.home_contacts_guide_button_getstarted);
					pb_connecting.setVisibility(View.INVISIBLE);

					switch (accountUpdateResult) {
					case BIND_SUCCESS:
						// The bind is logged as an account-bind event only during provisioning.
						if (PreviousFunction.PROVISION
								.equals(getIntent()
										.getSerializableExtra(
												"previous_function"))) {
							Map<String, String> map = new HashMap<String, String>();
							map.put("BindAccount", "Google");
							AnalyticsTracker
									.logEvent(
											"Login_AccountBind",
											map);
						}
						onLoginSuccess();
						break;
					default:
						requestFocus();
						break;
					}
				}
			});
		}
	}

	/**
	 * GTalk account changes are only logged here.
	 */
	@Override
	public void onAccountUpdated(IGTalkAccount account) {
		
		Logger.log("onAccountUpdated(IGTalkAccount) account!=null?:"
				+ (account != null));
	}

	@Override
	public void onBackPressed() {
		
		AnalyticsTracker
				.logEvent("Login_GoogleLogIn_Back_Clicked");
		// Back is ignored while a login is running, though the press has already been logged.
		if (pb_connecting.getVisibility() != View.VISIBLE) {
			String lastActivity = getIntent().getStringExtra(
					"previous_activity");
			Logger.log("onBackPressed() - " + lastActivity);
			// Without a previous_activity extra it behaves as a normal back.
			if (lastActivity == null) {
				super.onBackPressed();
			} else {
				// From the congratulation screen, back returns to MainActivity, and the flags
				// reuse an existing instance and clear the screens above it. From the welcome
				// screen it starts WelcomeActivity again. For these and any other name, this
				// screen then closes.
				if (CongratulationActivity.class.getSimpleName().equals(
						lastActivity)) {
					Intent mainNotify = new Intent(this, MainActivity.class);
					mainNotify
							.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
									| Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(mainNotify);
				} else if (WelcomeActivity.class.getSimpleName().equals(
						lastActivity)) {
					startActivity(new Intent(this, WelcomeActivity.class));
				}
				super.onBackPressed();
			}			
		}
		
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		
		// After the base handling, any dialog button unlocks the form with the same steps
		// requestFocus performs.
		super.onClick(dialog, which);

		Logger.log("onClick(DialogInterface, " + which + ")");

		et_gmail.setFocusableInTouchMode(true);
		et_passwd.setFocusableInTouchMode(true);

		et_passwd.requestFocus();
		et_passwd.setSelection(et_passwd.getText().toString().length());
		bt_login.setClickable(true);
	}

	@Override
	public void onClick(View view) {
		

		Logger.log("onClick(View)" + view.getId() + "  "
				+ view.getContentDescription());

		int viewId = view.getId();
		// Each clear icon hides itself and empties its own field.
		if (viewId == R.id.iv_belrino_xmpp_gmail_clear) {
			iv_gmail_clear.setVisibility(View.INVISIBLE);
			et_gmail.setText("");
		} else if (viewId == R.id.iv_belrino_xmpp_passwd_clear) {
			iv_passwd_clear.setVisibility(View.INVISIBLE);
			et_passwd.setText("");
		} else if (viewId == R.id.bt_belrino_xmpp_login) {
			// Logs the press with Button=UI, the counterpart of the Enter-key path in onKeyUp.
			// doLogin itself rejects repeated or empty attempts.
			PreviousFunction previousFunction = (PreviousFunction) getIntent()
					.getSerializableExtra(
							"previous_function");
			HashMap<String, String> params = new HashMap<String, String>();

			if (previousFunction != null
					&& previousFunction == PreviousFunction.PROVISION) {
				params.put("From", "Login");
			} else {
				params.put("From", "Bind");
			}
			params.put("Button", "UI");
			AnalyticsTracker.logEvent(
					"Login_GoogleLogIn_Clicked", params);

			doLogin();
		} else if (viewId == R.id.belrino_fragment_header_right_operation
				&& pb_connecting.getVisibility() != View.VISIBLE) {
			// Skip is honoured only when no login is running; it returns to MainActivity and
			// closes this screen.
			Intent mainNotify = new Intent(this, MainActivity.class);
			mainNotify.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(mainNotify);
			finish();
		}

	}

	@Override
	protected void onDestroy() {
		
		// Undoes the registration from onCreate before the base teardown.
		phoneMgr.removeStatusObserver(PhoneType.XMPP_PHONE, this);
		provMgr.removeGtalkAccountListener(this);
		super.onDestroy();
	}

	private void doLogin() {
		
		Logger.log("doLogin()");
		if (pb_connecting.getVisibility() != View.VISIBLE) {

			gmail = et_gmail.getText().toString().toLowerCase(Locale.ENGLISH)
					.trim();
			passwd = et_passwd.getText().toString().trim();

			// An empty address or password aborts silently and leaves the form unlocked.
			if (TextUtils.isEmpty(gmail)) {
				return;
			}
			if (TextUtils.isEmpty(passwd)) {
				return;
			}

			if (gmail.endsWith("@googlemail.com")) {
				gmail = gmail.replaceFirst("@googlemail.com", "@gmail.com");
			}

			InputMethodManager imm = (InputMethodManager) this
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(et_passwd.getWindowToken(), 0);

			// Locks the credentials while the attempt runs. requestFocus, onLoginFailed code 0 and
			// the dialog onClick undo this.
			et_gmail.setFocusable(false);

			et_passwd.clearFocus();
			et_passwd.setFocusable(false);

			bt_login.setText(R.string.login_connect);
			bt_login.setClickable(false);

			// Marks the attempt as running, which blocks doLogin, back and skip until a failure or
			// account result hides the bar.
			pb_connecting.setVisibility(View.VISIBLE);

			
			// The outcome arrives asynchronously through onStatusChanged.
			phoneMgr.login(gmail, passwd);
		}
	}

	@Override
	public void onFocusChange(View view, boolean hasFocus) {
		

		int viewId = view.getId();

		if (hasFocus) {
			// On gaining focus, the clear icon reflects whether the field has text, and the
			// underline switches to the normal background.
			if (viewId == R.id.et_belrino_xmpp_gmail) {
				if (!TextUtils.isEmpty(et_gmail.getText())) {
					iv_gmail_clear.setVisibility(View.VISIBLE);
				} else {
					iv_gmail_clear.setVisibility(View.INVISIBLE);
				}
				iv_gmail_footer.setBackgroundResource(R.drawable.bg_xmpp_input_normal);
			} else if (viewId == R.id.et_belrino_xmpp_passwd) {
				if (!TextUtils.isEmpty(et_passwd.getText())) {
					iv_passwd_clear.setVisibility(View.VISIBLE);
				} else {
					iv_passwd_clear.setVisibility(View.INVISIBLE);
				}
				iv_passwd_footer.setBackgroundResource(R.drawable.bg_xmpp_input_normal);
			}
		} else {
			if (viewId == R.id.et_belrino_xmpp_gmail) {
				String gmail = et_gmail.getText().toString();
				if (!TextUtils.isEmpty(gmail) && !gmail.contains("@")) {
					gmail += "@gmail.com";
				}
				// setText runs even when nothing changed and fires GmailProvTextWatcher, which
				// keeps the icon hidden because the field no longer has focus.
				et_gmail.setText(gmail);
				iv_gmail_clear.setVisibility(View.INVISIBLE);
				iv_gmail_footer
						.setBackgroundResource(R.drawable.bg_xmpp_input_disable);
			} else if (viewId == R.id.et_belrino_xmpp_passwd) {
				iv_passwd_clear.setVisibility(View.INVISIBLE);
				iv_passwd_footer
						.setBackgroundResource(R.drawable.bg_xmpp_input_disable);
			}
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		

		// Enter submits like the login button, logged with Button=Keyboard; the key event is still
		// passed to the base class.
		if (keyCode == KeyEvent.KEYCODE_ENTER) {
			PreviousFunction previousFunction = (PreviousFunction) getIntent()
					.getSerializableExtra(
							"previous_function");
			HashMap<String, String> params = new HashMap<String, String>();
			if (previousFunction != null
					&& previousFunction == PreviousFunction.PROVISION) {
				params.put("From", "Login");
			} else {
				params.put("From", "Bind");
			}
			params.put("Button", "Keyboard");
			AnalyticsTracker.logEvent(
					"Login_GoogleLogIn_Clicked", params);
			doLogin();
		}

		return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onResume() {
		

		super.onResume();

		// Each resume unlocks the fields and button. A visible progress bar still stops doLogin
		// from starting a second attempt.
		requestFocus();

		HashMap<String, String> params = new HashMap<String, String>();
		PreviousFunction previousFunction = (PreviousFunction) getIntent()
				.getSerializableExtra("previous_function");
		if (previousFunction != null
				&& previousFunction == PreviousFunction.PROVISION) {
			params.put("From", "Login");
		} else {
			params.put("From", "Bind");
		}
		AnalyticsTracker.logEvent(
				"Login_GoogleLogIn_Viewed", params);
	}

	@Override
	public void onStatusChanged(OnlineStatus newStatus, OnlineStatus oldStatus,
			final int reason) {
		

		super.onStatusChanged(newStatus, oldStatus, reason);

		Logger.log("onStatusChanged(), new status = " + newStatus
				+ ", old status=" + oldStatus + ", reason = " + reason);
		// Once connected, this activity listens for provisioning results. It creates a Google
		// sub-account when no Lion account exists yet, or binds one to the existing account, and
		// the result comes back in onAccountUpdated.
		if (newStatus.isConnected()) {
			HSLionAccount lionAccount = provMgr.getLionAccount();
			provMgr.addListener(this);
			if (lionAccount == null) {
				provMgr.create(SubAccountType.GOOGLE, gmail, true);
			} else {
				provMgr.bind(SubAccountType.GOOGLE, gmail, true, false);
			}
		} else if (OnlineStatus.OFFLINE == newStatus) {
			// Only OFFLINE counts as a failure, and other non-connected states are just logged.
			// The reason is handed to onLoginFailed on the main thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					onLoginFailed(reason);
				}
			});
		}
	}

	@Override
	protected void requestFocus() {
		
		// Guards against calls made before initView has bound the views.
		if (et_gmail == null || et_passwd == null || bt_login == null) {
			return;
		}
		et_gmail.setFocusableInTouchMode(true);
		et_passwd.setFocusableInTouchMode(true);
		// Focus goes to the password field with the cursor placed at the end of its text.
		et_passwd.requestFocus();
		et_passwd.setSelection(et_passwd.getText().toString().length());
		bt_login.setClickable(true);
		
	}

}
