/*
 * Sets up the app process at start. It builds the engine configuration from values read through
 * ConfigReader, the current language and the external storage root, then starts the engine with
 * that configuration. It then hooks listeners into the engine's contact, provisioning and message
 * managers and observers into the event center. A stored preference and whether Lion and GTalk
 * accounts are stored decide once, at start, whether sign-ins trigger the Google product fetch.
 * Later changes of language, remote config or mounted storage rebuild or patch the stored engine
 * config. Activity events reach the registered helpers through the app's own callback list, walked
 * in insertion order by the dispatch methods.
 */
package com.belrino.moplusapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;

import com.tormerio.app.activity.AppContext;
import com.tormerio.app.analytics.AnalyticsTracker;
import com.tormerio.app.info.MarketInfo;
import com.tormerio.app.utils.VersionUtils;
import com.tormerio.commons.config.ConfigReader;
import com.tormerio.commons.notification.EventCenter;
import com.tormerio.commons.notification.EventReceiver;
import com.tormerio.sync.EventData;
import com.tormerio.sync.Logger;
import com.belrino.moplusapp.call.CallNotifier;
import com.belrino.moplusapp.contact.AddGtalkFriendActivity;
import com.belrino.moplusapp.prov.PushMessageAlertActivity;
import com.belrino.moplusapp.setting.VirtualCurrencyMgr;
import com.belrino.moplusapp.ui.GoogleNotFreeMgr;
import com.belrino.moplusapp.utils.ActivityHelper;
import com.belrino.moplusapp.utils.MediaSoundManager;
import com.belrino.moplusapp.utils.NotificationMgr;
import com.belrino.moplusapp.utils.UIConstant;
import com.belrino.moplusapp.utils.WallPaperHolder;
import com.belrino.tiger.api.HSConfigContainer;
import com.belrino.tiger.api.HSEngineTiger;
import com.belrino.tiger.api.IContactMgr.IFriendRequestListener;
import com.belrino.tiger.api.IMessage;
import com.belrino.tiger.api.IMessage.MessageState;
import com.belrino.tiger.api.IMessageContent;
import com.belrino.tiger.api.IMessageMgr.IMessageObserver;
import com.belrino.tiger.api.IPhoneMgr.RouteType;
import com.belrino.tiger.api.HSLionAccount;
import com.belrino.tiger.api.IGTalkAccount;
import com.belrino.tiger.api.IProvMgr.AccountUpdateResult;
import com.belrino.tiger.api.IProvMgr.AuthenticationType;
import com.belrino.tiger.api.IProvMgr.IGtalkAccountListener;
import com.belrino.tiger.api.IProvMgr.IProvListener;
import com.belrino.tiger.api.IProvMgr.VerifyCodeError;
import com.belrino.tiger.prov.GTalkAccount;
import com.belrino.tiger.prov.LionAccount;

import app.config.AppIdConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class BelrinoApplication extends AppContext {

	/**
	 * These are the values written under the alert preference key. Any non-empty value counts as
	 * shown in hasFirstAlertShownPref, so either of these two does.
	 */
	public static final String FIRST_ALERT_TAG_YES = "YES";
    public static final String FIRST_ALERT_TAG_NO = "NO";
	private static final String SHARE_PREF_KEY_GOOGLE_UNAVAILABLE_EARN_CREDIT_ALERT_WAS_SHOWN = "google_unavailable_earn_credit_alert_was_shown";
	/**
	 * Set in onCreate, so getAppInstance returns null if it is called before the application has
	 * been created.
	 */
	private static BelrinoApplication appInstance = null;
	public static final BelrinoApplication getAppInstance() {
		return appInstance;
	}

	/**
	 * Holds com.belrino.moplusapp.ActivityLifecycleCallbacks objects. The dispatch methods cast
	 * the list to that element type, and registerActivityLifecycleCallbacks only accepts that
	 * type. The list only grows, and entries are called in the order they were added.
	 */
	private ArrayList mActivityLifecycleCallbacks = new ArrayList();
	private ActivityHelper activityHelper;
	
	/**
	 * Created in onCreate before the push-message observer is registered, so that observer never
	 * sees it unset.
	 */
	PushMsgProcessor pushMsgProcessor;
	
	/**
	 * Language code of the locale last applied to the web message formats. onConfigurationChanged
	 * compares against it ignoring case.
	 */
	private String currentLanguage;
	
	/**
	 * Media-mount receiver created and registered in registerExtrasStorageChange, and unregistered
	 * in onTerminate.
	 */
	private BroadcastReceiver receiver;
	
	/**
	 * Only status changes cause an action. onMessageCreated returns false, and the other callbacks
	 * do nothing.
	 */
	private IMessageObserver messageObserver = new IMessageObserver(){

		@Override
		public boolean onMessageCreated(IMessage message) {
			return false;
		}
		
		@Override
		public void onMessageReadStateChanged(
				List<Long> localMessageID, int unreadCount) {
		}
		
		@Override
		public void onMessageStatusChanged(long localMessageId,
				boolean isOutgoing, RouteType route, MessageState messageState) {
			Logger.debug("msg id = " + localMessageId + ", is outgoing = " + isOutgoing + ", route type = " + route + ", message state = " + messageState);
			// The sent sound plays only for an outgoing message that has reached SUCCESS. For the
			// SIP_TO_NUMBER route the credit is also refreshed. Incoming, pending or failed
			// updates are only logged.
			if(isOutgoing && MessageState.SUCCESS == messageState){
				MediaSoundManager.getInstance().playSound(MediaSoundManager.SoundType.MESSAGE_SENT_IN_CHAT);
				if(RouteType.SIP_TO_NUMBER == route){
					VirtualCurrencyMgr.getInstance().refreshCredit();
				}
			}
		}
		
		@Override
		public void onMessageDeleted(IMessage message) {
			
		}
		
		@Override
		public void onMessageMediaInfoUpdated(long localId,
				IMessageContent messageContent) {
			
		}

	};

	private IFriendRequestListener friendRequestListener = new IFriendRequestListener(){

		@Override
		public void onFriendRequest(String from) {
			Logger.debug("onFriendRequest(), gmail = " + from + ", should show alert = " + UIConstant.bShouldShowRateAlert);
			// UIConstant.bShouldShowRateAlert gates the add-friend screen: when it is false, the
			// request is only logged and dropped.
			if(!UIConstant.bShouldShowRateAlert){
				return;
			}
			Intent intent = new Intent(BelrinoApplication.this, AddGtalkFriendActivity.class);
			intent.putExtra("from", from);
			// NEW_TASK is required because the activity is started from the application context
			// rather than from an Activity. The sender goes in the "from" extra.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
		
	};

	// The account a kick-off notice names: ProvMgr drops its own before it reports SESSION_INVALID.
	private HSLionAccount lionAccount;

	// Written for an older IProvListener (Lion sign-in/sign-off, GTalk sign-in with a status):
	// mended to the current one, where a Lion sign-in is a successful create or refresh and a GTalk
	// sign-in is an update of the GTalk account, reported to its own listener.
	private IProvListener provListener = new IProvListener(){

		// The kick-off dialog takes its name from the cached lionAccount rather than from the
		// argument. The unbind dialog uses the argument, so for that result the account argument
		// must not be null.
		@Override
		public void onAccountUpdated(HSLionAccount account, AccountUpdateResult result) {
			// The engine drops the account on a kick-off and the sub-account on an unbind: the user
			// is told by a notification and by the dialog over the lock screen.
			if (result == AccountUpdateResult.SESSION_INVALID && lionAccount != null) {
				NotificationMgr.getInstance().updateSignoutNotification();
				startActivity(new Intent(BelrinoApplication.this, PushMessageAlertActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
						.putExtra("activity_dialog_type", "kick_off").putExtra("account_display_name", lionAccount.getDisplayName()));
			} else if (result == AccountUpdateResult.REFRESH_SUCCESS_WITH_SUB_ACCOUNT_UNBOUND) {
				NotificationMgr.getInstance().updateUnbindUserNotification(account.getDisplayName());
				startActivity(new Intent(BelrinoApplication.this, PushMessageAlertActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
						.putExtra("activity_dialog_type", "subaccount_unbind").putExtra("account_display_name", account.getDisplayName()));
			}
			// Refreshed after the alerts on every result. If ProvMgr now holds no account, the
			// cache becomes null, and a second SESSION_INVALID then shows no dialog.
			lionAccount = HSEngineTiger.getInstance().getProvMgr().getLionAccount();
			// Continues on a successful sign-in. Every other result returns early.
			if (result != AccountUpdateResult.CREATE_SUCCESS && result != AccountUpdateResult.REFRESH_SUCCESS) {
			    return;
			}
			
			// Both gates must hold. shouldCheckGoogleNotFree is fixed at start, so a device that
			// failed the start-up check never fetches here, whatever hasFreeFeatures reports.
			if (GoogleNotFreeMgr.getInstance().hasFreeFeatures() && shouldCheckGoogleNotFree) {
                GoogleNotFreeMgr.getInstance().fecthGoogleProducts(false, false);
            }
		}

		// The authentication and verify-code callbacks are left empty; only account updates are
		// acted on.
		@Override
		public void onAuthenticate(ArrayList<AuthenticationType> authenticationTypes) {
		}

		@Override
		public void onVerifyCodeReady(AuthenticationType authenticationType, String verifyCode, String targetAddr) {
		}

		@Override
		public void onVerifyCodeFailed(AuthenticationType authenticationType, VerifyCodeError error) {
		}

	};

	private IGtalkAccountListener gtalkAccountListener = new IGtalkAccountListener(){

		@Override
		public void onAccountUpdated(IGTalkAccount account) {
			// A null account skips the fetch. Otherwise the same two gates as the Lion sign-in
			// path apply.
			if (account != null && GoogleNotFreeMgr.getInstance().hasFreeFeatures() && shouldCheckGoogleNotFree) {
                GoogleNotFreeMgr.getInstance().fecthGoogleProducts(false, false);
            }
		}

	};
	
	/**
	 * Written only in initCheckGoogleNotFree, which runs inside initEngineTiger before onCreate
	 * adds the listeners that read it. After that it never changes.
	 */
	private boolean shouldCheckGoogleNotFree;

	/**
	 * The last container built by getEngineConfig. Each build replaces it with a new object, and
	 * the language and mount handlers work on whatever it holds.
	 */
	HSConfigContainer config;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	
		Locale locale = newConfig.locale;
		String language = locale.getLanguage();
		Logger.verbose("onConfigurationChanged(),locale = " + language);
		// Only the language part of the locale is compared. A switch from en_US to en_GB keeps
		// "en" and leaves the config untouched, while en to fr rewrites the web message formats.
		if (!currentLanguage.equalsIgnoreCase(language)) {
			currentLanguage = language;
			// Writes the formats for the new language into the stored config container.
			setI18nChangeConfig(config, currentLanguage);
		}
	}

	@SuppressLint("NewApi")
    @Override
	public void onCreate() {
		// Order matters here: the language must be known and the engine created with its config
		// before any engine manager is asked to take a listener.
		super.onCreate();

		appInstance = this;
		
		// Must be set before initEngineTiger, because building the config passes it to
		// setI18nChangeConfig, which lower-cases it.
		currentLanguage = Locale.getDefault().getLanguage();

		initEngineTiger();
		
		// The context-taking getInstance calls come before any listener that later calls
		// NotificationMgr.getInstance() with no argument.
		NotificationMgr.getInstance(this);
		CallNotifier.getInstance(this);
		HSEngineTiger.getInstance().getContactMgr().addFriendRequestListener(friendRequestListener);
		HSEngineTiger.getInstance().getProvMgr().addListener(provListener);		
		// Cached right after the listener is added, so a SESSION_INVALID that arrives before any
		// other update can still name the signed-in account.
		lionAccount = HSEngineTiger.getInstance().getProvMgr().getLionAccount();
		HSEngineTiger.getInstance().getProvMgr().addGtalkAccountListener(gtalkAccountListener);
		
		MediaSoundManager.init(this);
		WallPaperHolder.getInstance(this);
		
		activityHelper = new ActivityHelper();
		
        
		registerActivityLifecycleCallbacks(activityHelper);

		registerExtrasStorageChange();

		// Creates the libphonenumber singleton at start, rather than on the first number lookup.
		com.google.i18n.phonenumbers.PhoneNumberUtil.getInstance();

		initVirtualCurrencyMgr();

		GoogleNotFreeMgr.init(this);

		HSEngineTiger.getInstance().getMessageMgr().addMessageObserver(messageObserver);
		
		pushMsgProcessor = new PushMsgProcessor(this);
		
		EventCenter.addObserver("hs.commons.config.CONFIG_CHANGED", new EventReceiver() {

			@Override
			public void onReceive(String event, EventData info) {
				// A remote config change builds a fresh container, which also replaces the config
				// field, and hands it to the engine before the Google price is updated.
				HSEngineTiger.getInstance().getEngineConfigMgr().setConfig(getEngineConfig());
				GoogleNotFreeMgr.getInstance().updateGooglePrice();
			}
		});
		
		Logger.debug("HiTalkApplication", "onCreate() 9");
		EventCenter.addObserver("hs.app.push.MSG_RECEIVED", new EventReceiver() {

			@Override
			public void onReceive(String event, EventData info) {
				Logger.debug("onEventOccurred(): msg received event.");
				// Push events without info are ignored. The content value must be a String,
				// because it is cast before it is handed to the processor.
				if(null != info){
					Logger.debug("onEventOccurred(): content = " + info.get("content"));
					pushMsgProcessor.processPushMsg((String)info.get("content"));
				}
			}

		});
		
		// Session start and end events from the event center map one-to-one onto online and
		// offline reports to the engine's stat manager.
		EventCenter.addObserver("hs.app.session.SESSION_START", new EventReceiver() {
			
			@Override
			public void onReceive(String event, EventData info) {
				HSEngineTiger.getInstance().getStatMgr().reportOnline();
			}
		});
		EventCenter.addObserver("hs.app.session.SESSION_END", new EventReceiver() {
			
			@Override
			public void onReceive(String event, EventData info) {
				HSEngineTiger.getInstance().getStatMgr().reportOffline();
			}
		});
        
        // The session hooks do nothing, and the zone and category maps are new empty maps on each
        // call.
        AnalyticsTracker.setCallback(new AnalyticsTracker.Callback() {
            @Override
            public void onSessionStart(boolean newUser) {
            }

            @Override
            public void onSessionEnd() {
            }

            @Override
            public Map<String, String> getAppSpecificMapForZone(String zoneName) {
                return new HashMap<String, String>();
            }

            @Override
            public Map<String, String> getAppSpecificMapForCategory(String pNumber, String pId) {
                return new HashMap<String, String>();
            }

            @Override
            public Map<String, Long> getAppSpecificMapForCategoryMetrics(String pNumber, String pId) {
                return null;
            }
        });
	}

	@Override
	public void onTerminate() {
		// Undoes the registration made in registerExtrasStorageChange before the application ends.
		unregisterReceiver(receiver);
		super.onTerminate();
	}

	/**
	 * Has the same name as the platform method but takes the app's own callback type. It only
	 * fills the local list, which the dispatch methods below walk.
	 */
	public void registerActivityLifecycleCallbacks(com.belrino.moplusapp.ActivityLifecycleCallbacks callbacks) {
		mActivityLifecycleCallbacks.add(callbacks);
	}

	/**
	 * Each dispatch method forwards one activity event to every registered callback, in insertion
	 * order. The platform does not call these methods; they run only when called.
	 */
	public void dispatchActivityCreated(Activity activity, Bundle savedInstanceState) {
        for (com.belrino.moplusapp.ActivityLifecycleCallbacks activityLifecycleCallbacks : (ArrayList<com.belrino.moplusapp.ActivityLifecycleCallbacks>) mActivityLifecycleCallbacks) {
            activityLifecycleCallbacks.onActivityCreated(activity, savedInstanceState);
        }
    }

    public void dispatchActivityDestroyed(Activity activity) {
        for (com.belrino.moplusapp.ActivityLifecycleCallbacks activityLifecycleCallbacks : (ArrayList<com.belrino.moplusapp.ActivityLifecycleCallbacks>) mActivityLifecycleCallbacks) {
            activityLifecycleCallbacks.onActivityDestroyed(activity);
        }
    }

    public void dispatchActivityPaused(Activity activity) {
        for (com.belrino.moplusapp.ActivityLifecycleCallbacks activityLifecycleCallbacks : (ArrayList<com.belrino.moplusapp.ActivityLifecycleCallbacks>) mActivityLifecycleCallbacks) {
            activityLifecycleCallbacks.onActivityPaused(activity);
        }
    }

    public void dispatchActivityResumed(Activity activity) {
        for (com.belrino.moplusapp.ActivityLifecycleCallbacks activityLifecycleCallbacks : (ArrayList<com.belrino.moplusapp.ActivityLifecycleCallbacks>) mActivityLifecycleCallbacks) {
            activityLifecycleCallbacks.onActivityResumed(activity);
        }
    }

    public void dispatchActivitySaveInstanceState(Activity activity, Bundle outState) {
        for (com.belrino.moplusapp.ActivityLifecycleCallbacks activityLifecycleCallbacks : (ArrayList<com.belrino.moplusapp.ActivityLifecycleCallbacks>) mActivityLifecycleCallbacks) {
            activityLifecycleCallbacks.onActivitySaveInstanceState(activity, outState);
        }
    }

    public void dispatchActivityStarted(Activity activity) {
        for (com.belrino.moplusapp.ActivityLifecycleCallbacks activityLifecycleCallbacks : (ArrayList<com.belrino.moplusapp.ActivityLifecycleCallbacks>) mActivityLifecycleCallbacks) {
            activityLifecycleCallbacks.onActivityStarted(activity);
        }
    }

    public void dispatchActivityStopped(Activity activity) {
        for (com.belrino.moplusapp.ActivityLifecycleCallbacks activityLifecycleCallbacks : (ArrayList<com.belrino.moplusapp.ActivityLifecycleCallbacks>) mActivityLifecycleCallbacks) {
            activityLifecycleCallbacks.onActivityStopped(activity);
        }
    }
    
    /**
     * Stores the new container in config before filling it. As a result, the remote settings,
     * language formats and storage paths all land in the object that the handlers later reuse.
     */
    private HSConfigContainer getEngineConfig() {
		config = new HSConfigContainer();

		// update config read from the remote config
		updateRemoteConfigToEngineConfig(config);

		config.setAppId(AppIdConfig.appId);

		// Application Package Name
		config.setString(HSConfigContainer.HSConfigKey.PACAKGE_NAME, "com.belrino.monkey");

		// Original market
		config.setString(HSConfigContainer.HSConfigKey.ORIGINAL_MARKET, MarketInfo.getOriginalMarket());

		// Cscf proxy URL
		String url = UIConstant.getServerURL("CscfProxy");
		// Relay proxy URL
		String relayUrl = UIConstant.getServerURL("RelayProxy");
		// File proxy URL
		String fileUrl = UIConstant.getServerURL("FileProxy");
		// invite proxy URL
		String inviteUrl = UIConstant.getServerURL("Invitation") + "invite";
		
		config.setString(HSConfigContainer.HSConfigKey.URL_SIP_CSCF_PROXY_SERVER, url);

		config.setString(HSConfigContainer.HSConfigKey.URL_SIP_RELAY_PROXY_SERVER, relayUrl);

		config.setString(HSConfigContainer.HSConfigKey.URL_FILE_PROXY_SERVER, fileUrl);
		
		config.setString(HSConfigContainer.HSConfigKey.URL_INVITE_PROXY_SERVER, inviteUrl);

		// Chat xml tag
		config.setString(HSConfigContainer.HSConfigKey.GTALK_CLIENT_TAG, "BelriNo");
		// GTalk server
		config.setString(HSConfigContainer.HSConfigKey.GTALK_SERVER_HOST, ConfigReader.getString("Application", "GoogleURLs", "XMPPServer", "Host"));
		// The chat server host and port are read from the same GoogleURLs/XMPPServer section; the
		// port is read as an int.
		config.setInt(HSConfigContainer.HSConfigKey.GTALK_SERVER_PORT, ConfigReader.getInt("Application", "GoogleURLs", "XMPPServer", "Port"));

		return config;
	}

	private void initEngineTiger() {
		// Creates the engine singleton with the first config. Every later
		// HSEngineTiger.getInstance() call in this class runs after this point.
		HSEngineTiger.getInstance(this, getEngineConfig());

		// Runs after the engine starts and before onCreate registers the account listeners that
		// read the result.
		initCheckGoogleNotFree();
	}

	private void initCheckGoogleNotFree() {

		// Decides once per process. If the preference is already set, the check is off. Otherwise
		// it is on only when both a Lion and a GTalk account are stored. For example, a device
		// with only a Lion account gets false and has NO written to the preference, so every later
		// start goes straight to off.
		shouldCheckGoogleNotFree = !hasFirstAlertShownPref(this);

		if (hasFirstAlertShownPref(this)) {
			shouldCheckGoogleNotFree = false;
		} else {
			if (LionAccount.hasStoredLionAccount(this) && GTalkAccount.hasStoredGTalkAccount(this)) {
				shouldCheckGoogleNotFree = true;
			} else {
				shouldCheckGoogleNotFree = false;
				setFirstAlertShownPref(this, FIRST_ALERT_TAG_NO);
			}
		}
	}

	private void initVirtualCurrencyMgr() {

		// The upgrade step runs only when VersionUtils reports a version change, and it runs
		// before init.
		if (VersionUtils.isVersionUpgraded()) {
			VirtualCurrencyMgr.upgrade(this);
		}

		// Five top-up product ids, tier1 through tier5 in that order, are passed to the manager at
		// init.
		ArrayList<String> topups = new ArrayList<String>();
		topups.add("com.belrino.moplusapp.pid.refillaccount.tier1");
		topups.add("com.belrino.moplusapp.pid.refillaccount.tier2");
		topups.add("com.belrino.moplusapp.pid.refillaccount.tier3");
		topups.add("com.belrino.moplusapp.pid.refillaccount.tier4");
		topups.add("com.belrino.moplusapp.pid.refillaccount.tier5");
		VirtualCurrencyMgr.init(this, topups);
	}

	// Monitor whether extras storage media in the current mounted
	private void registerExtrasStorageChange() {
		IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
		// MEDIA_MOUNTED broadcasts carry a file: data URI, so a filter without this data scheme
		// would not match them.
		filter.addDataScheme("file");
		receiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				Logger.debug("onReceive() = " + intent.toString());
				String action = intent.getAction();
				// The action check repeats the filter. mountedPath is only logged, because the
				// folders are rebuilt from the storage root, not from this path.
				if (Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
					String mountedPath = intent.getData().getPath();
					Logger.debug("registerExtrasStorageChange(),MEDIA_MOUNTED,mountedPath = " + mountedPath);
					// The paths are rewritten in the engine's current container, and then the
					// stored config field is handed to the engine.
					setMultiMediaFileSavePath(HSEngineTiger.getInstance().getEngineConfigMgr().getConfigContainer());
					HSEngineTiger.getInstance().getEngineConfigMgr().setConfig(config);
				}
			}
		};
		registerReceiver(receiver, filter);
	}

	/**
	 * @Prototype public void updateRemoteConfigToEngineConfig( HSConfigContainer
	 *            config )
	 * @Description update config which read from server config file to
	 *              HSConfigContainer
	 * @Input HSConfigContainer config
	 * @Output None
	 * @Return None
	 */
	public void updateRemoteConfigToEngineConfig(HSConfigContainer config) {
		// Google voice check account url
		config.setString(HSConfigContainer.HSConfigKey.GVOICE_URL_CHECK_ACCOUNT,
				ConfigReader.getString("Application", "GoogleURLs", "APIURLs", "CheckAccount"));
		// Google voice login url
		config.setString(HSConfigContainer.HSConfigKey.GVOICE_URL_LOGIN,
				ConfigReader.getString("Application", "GoogleURLs", "APIURLs", "Login"));
		// Google voice send SMS url
		config.setString(HSConfigContainer.HSConfigKey.GVOICE_URL_SEND_SMS,
				ConfigReader.getString("Application", "GoogleURLs", "APIURLs", "SendSMS"));
		// Google voice fetch SMS url
		config.setString(HSConfigContainer.HSConfigKey.GVOICE_URL_FETCH_SMS,
				ConfigReader.getString("Application", "GoogleURLs", "APIURLs", "FetchSMS"));

		// Number pressed to answer Google voice call
		config.setInt(HSConfigContainer.HSConfigKey.GVOICE_NUMBER_PRESSED_FOR_ANSWER_CALL, ConfigReader
				.getInt("Application", "GoogleVoiceSettings", "NumberPressedForAnsweringGoogleVoice"));
		// Google Voice Message Signature Server Content
		config.setString(HSConfigContainer.HSConfigKey.GVOICE_MESSAGE_SIGNATURE_CONTENT,
				ConfigReader.getString("Application", "MessageSignature", "Content"));
		// Message Signature Sip Content
		config.setString(HSConfigContainer.HSConfigKey.SIP_TO_NUMBER_MESSAGE_SIGNATURE_CONTENT,
				ConfigReader.getString("Application", "MessageSignature", "SipSMSContent"));
		// Message Signature Sip Content with Display Name
		config.setString(HSConfigContainer.HSConfigKey.SIP_TO_NUMBER_MESSAGE_SIGNATURE_CONTENT_WITH_NAME,
				ConfigReader.getString("Application", "MessageSignature", "SipSMSContentWithName"));
		// Google Voice Message Signature Probability
		config.setInt(HSConfigContainer.HSConfigKey.GVOICE_MESSAGE_SIGNATURE_PROBABILITY,
				ConfigReader.getInt("Application", "MessageSignature", "Probability"));
		// Status Signature Server Content
		config.setString(HSConfigContainer.HSConfigKey.GVOICE_MESSAGE_SIGNATURE_SHOW_IN_OTHER_CLIENTS,
				ConfigReader.getString("Application", "StatusSignature", "ShowInOtherClients"));
		// Error codes while the invitation destination is not supported
		config.setIntArray(HSConfigContainer.HSConfigKey.GVOICE_INVITATION_ERROR_CODE_DESTINATION_NOT_SUPPORT,
				ConfigReader.getStringArray("Application", "Invitation", "ViaGoogleVoice", "ErrorCode",
						"DestinationNotSupport"));
		// Code error while invitation is out of SMS send limit
		config.setIntArray(HSConfigContainer.HSConfigKey.GVOICE_INVITATION_ERROR_CODE_SMS_LIMIT,
				ConfigReader.getStringArray("Application", "Invitation", "ViaGoogleVoice", "ErrorCode", "SMSLimit"));
		// Start hours a day for inviting friends constantly
		config.setInt(HSConfigContainer.HSConfigKey.GVOICE_INVITATION_START_HOUR,
				ConfigReader.getInt("Application", "Invitation", "ViaGoogleVoice", "StartHour"));
		// End hours a day for inviting friends constantly
		config.setInt(HSConfigContainer.HSConfigKey.GVOICE_INVITATION_END_HOUR,
				ConfigReader.getInt("Application", "Invitation", "ViaGoogleVoice", "EndHour"));
		// Time Interval for inviting friends constantly
		config.setInt(HSConfigContainer.HSConfigKey.GVOICE_INVITATION_SEND_INTERVAL,
				ConfigReader.getInt("Application", "Invitation", "ViaGoogleVoice", "SendInterval"));
		// Times Limit for continuous inviting friends
		config.setInt(HSConfigContainer.HSConfigKey.GVOICE_INVITATION_CONTINUOUS_SEND_LIMIT,
				ConfigReader.getInt("Application", "Invitation", "ViaGoogleVoice", "ContinuousSendLimit"));
		// Time Interval for continuous inviting friends
		config.setInt(HSConfigContainer.HSConfigKey.GVOICE_INVITATION_CONTINUOUS_SEND_INTERVAL,
				ConfigReader.getInt("Application", "Invitation", "ViaGoogleVoice", "ContinuousSendInterval"));
		// Google Voice credit pattern
		config.setString(HSConfigContainer.HSConfigKey.GVOICE_CREDIT_PATTERN,
				ConfigReader.getString("Application", "GoogleVoiceSettings", "GoogleVoiceCreditRegex"));
		// Google Voice fetch credit url
		config.setString(HSConfigContainer.HSConfigKey.GVOICE_FETCH_CREDIT,
				ConfigReader.getString("Application", "GoogleURLs", "APIURLs", "FetchCredit"));

		// Max invitation limit when invite the E-mail address contacts
		config.setInt(HSConfigContainer.HSConfigKey.EMAIL_INVITATION_BATCH_LIMIT,
				ConfigReader.getInt("Application", "Invitation", "ViaServerEmail", "InvitationLimit"));

		// Uses currentLanguage, so the web message formats follow whatever language was recorded
		// before this build.
		setI18nChangeConfig(config, currentLanguage);

		// Storage paths are set last and take the external storage root as it is at this moment.
		setMultiMediaFileSavePath(config);
	}

	/**
	 * @Prototype private static boolean hasFirstAlertShownPref(Context context)
	 * @Description check first alert shown pref
	 * @Input Context context
	 * @Output None
	 * @Return boolean
	 */
	private static boolean hasFirstAlertShownPref(Context context) {

		// Reads a private preference file named after the package. An absent key reads as "", so
		// only a stored non-empty value, such as YES or NO, makes this return true.
		SharedPreferences sp = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		String key = SHARE_PREF_KEY_GOOGLE_UNAVAILABLE_EARN_CREDIT_ALERT_WAS_SHOWN;
		String value = sp.getString(key, "");

		return !TextUtils.isEmpty(value);
	}

	/**
	 * True only when a Lion account is signed in, the credit is at least the configured
	 * RateSweetPoint, and UIConstant.bShouldShowRateAlert is set. For example, a credit of 4.5
	 * against a sweet point of 5 returns false whatever the flag says.
	 */
	public static boolean shouldShowRateAlert() {
		boolean isShowTime = false;
		// Lion account is signed in
		if (HSEngineTiger.getInstance().getProvMgr().getLionAccount() != null) {

			// credit reaches the configured rate sweet point
			float mCredit = VirtualCurrencyMgr.getInstance().getCredit();
			int ratesweetpoint = ConfigReader.getInt(0,"Application","RateSweetPoint");
			Logger.debug("credit = " + mCredit + ",ratesweetpoint = " + ratesweetpoint);
			// The int sweet point is widened to float for the comparison, so a credit of exactly
			// 5.0 against 5 passes.
			if (mCredit >= ratesweetpoint) {

			    isShowTime = UIConstant.bShouldShowRateAlert;
			}
		}

		return isShowTime;
	}

	private static void setFirstAlertShownPref(Context context, String value) {

		SharedPreferences sp = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		String key = SHARE_PREF_KEY_GOOGLE_UNAVAILABLE_EARN_CREDIT_ALERT_WAS_SHOWN;
		// commit writes synchronously, so the value is stored before initCheckGoogleNotFree
		// returns. The next start then reads it as shown.
		sp.edit().putString(key, value).commit();
	}

	/**
	 * @Prototype private void setI18nChangeConfig(HSConfigContainer config,
	 *            String locale)
	 * @Description set i18n change config to engine
	 * @Input HSConfigContainer config, String locale
	 * @Output None
	 * @Return None
	 */

	@SuppressLint("DefaultLocale")
    private void setI18nChangeConfig(HSConfigContainer config, String locale) {
		// Looks up the language's own WebMessage section by its lower-cased name. For example,
		// "FR" becomes "fr", and if WebMessage has no non-empty fr entry, the Default audio and
		// image formats are used.
		Map<String, Object> configMap = ConfigReader.getMap("Application", "WebMessage", locale.toLowerCase());
		// An empty language also falls back to Default, as does a section that is missing or has
		// no entries.
		if (TextUtils.isEmpty(locale) || (null == configMap || configMap.isEmpty())) {
			// Default config
			Logger.debug("setI18nChangeConfig(),use default config. ");
			config.setStringArray(HSConfigContainer.HSConfigKey.URL_WEB_MESSAGE_AUDIO_FORMAT,
					ConfigReader.getStringArray("Application", "WebMessage", "Default", "Audio"));
			config.setStringArray(HSConfigContainer.HSConfigKey.URL_WEB_MESSAGE_IMAGE_FORMAT,
					ConfigReader.getStringArray("Application", "WebMessage", "Default", "Image"));
		} else {
			Logger.debug("setI18nChangeConfig(), use language config: " + locale);
			config.setStringArray(HSConfigContainer.HSConfigKey.URL_WEB_MESSAGE_AUDIO_FORMAT,
					ConfigReader.getStringArray("Application", "WebMessage", locale.toLowerCase(), "Audio"));
			config.setStringArray(HSConfigContainer.HSConfigKey.URL_WEB_MESSAGE_IMAGE_FORMAT,
					ConfigReader.getStringArray("Application", "WebMessage", locale.toLowerCase(), "Image"));
		}
	}

	/**
	 * All three folders are built from the external storage root at call time, giving paths like
	 * <root>/Belrino/Belrino Audio/ with a trailing slash. Calling this again after a mount picks up
	 * the current root.
	 */
	final void setMultiMediaFileSavePath(HSConfigContainer config) {
		config.setString(HSConfigContainer.HSConfigKey.MESSAGE_AUDIO_FOLDER_PATH, Environment.getExternalStorageDirectory() + "/Belrino/Belrino Audio/");
		config.setString(HSConfigContainer.HSConfigKey.MESSAGE_IMAGE_FOLDER_PATH, Environment.getExternalStorageDirectory() + "/Belrino/Belrino Image/");
		config.setString(HSConfigContainer.HSConfigKey.MESSAGE_CAMERA_FOLDER_PATH, Environment.getExternalStorageDirectory() + "/Belrino/Belrino Camera/");
	}

	/**
	 * Exposes the start-up decision made in initCheckGoogleNotFree; the value does not change
	 * afterwards.
	 */
	public boolean shouldCheckGoogleNotFree() {
	    return shouldCheckGoogleNotFree;
	}

}
