/*
 * Decides, once per install, whether to show a first alert when Google calling is not free, and
 * remembers the outcome in shared preferences. The app must call init before getInstance returns
 * anything other than null. Every entry point (fecthGoogleProducts, updateGooglePrice, check) ends
 * in check, which reads the stored tag. An empty tag runs showFirstAlert, which picks a config
 * section from the account type and writes YES or NO. A YES tag sends later checks on to
 * BuyOneGetOne, and a NO tag makes them do nothing.
 */
package com.belrino.moplusapp.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.tormerio.app.activity.AppContext;
import com.tormerio.commons.config.ConfigReader;
import com.tormerio.sync.Logger;
import com.belrino.tiger.api.HSEngineTiger;
import com.belrino.tiger.api.HSLionAccount;
import com.belrino.tiger.api.IGTalkAccount;

public class GoogleNotFreeMgr {
	
	/**
	 * Preference key whose value is empty until the first alert is decided, then "YES" or "NO". It
	 * is stored in the preferences file named after the app package.
	 */
	private final static String SHARE_PREF_KEY_GOOGLE_UNAVAILABLE_EARN_CREDIT_ALERT_WAS_SHOWN = "google_unavailable_earn_credit_alert_was_shown";
	
	private static final String FIRST_ALERT_TAG_YES = "YES";
	private static final String FIRST_ALERT_TAG_NO = "NO";
	
	/**
	 * Stays null until init runs, so callers of getInstance before that get null.
	 */
	private static GoogleNotFreeMgr instance = null;
	
	private Context context = null;
	
	private GoogleNotFreeMgr( Context context ){
		this.context = context;
	}
	
	public static GoogleNotFreeMgr getInstance(){
		return instance;
	}
	
	/**
	 * Maps the GTalk user level to the config section name. GTALK_CALL_MSG and any level not
	 * listed fall through to "GtalkUser".
	 */
	private String getUserTypeString( IGTalkAccount gtAccount ){
		String userType;
		switch ( gtAccount.getUserLevel() ) {
		case GTALK_CALL_MSG:
		default:
			userType = "GtalkUser";
			break;
		case GTALK_AND_GVOICE_CALL:
			userType = "FreeCallUser";
			break;
		case GTALK_AND_GVOICE_CALL_MSG:
			userType = "FreeTextUser";
			break;
		}
		
		return userType;
	}
	
	/**
	 * Only the first call's context is kept. Later calls return the existing instance and ignore
	 * their argument.
	 */
	public static GoogleNotFreeMgr init( Context context ){
		if( instance == null ){
			instance = new GoogleNotFreeMgr( context );
		}
		
		return instance;
	}
	
	private void setFirstAlertTag( String tag ){
		// Uses the same preferences file that check reads, so the tag written here is what check
		// sees next time.
		SharedPreferences sp = context.getSharedPreferences( AppContext.getContext().getPackageName(), Context.MODE_PRIVATE );
		sp.edit().putString(SHARE_PREF_KEY_GOOGLE_UNAVAILABLE_EARN_CREDIT_ALERT_WAS_SHOWN, tag).commit();
	}
	
	/**
	 * Show first alert according to the account type.
	 * After show alert called, it should not be called.
	 * Use set tag to remember.
	 */
	private void showFirstAlert(){
		// With no Lion account, it returns before writing any tag, so the next check tries the
		// first alert again.
		HSLionAccount lionAccount = HSEngineTiger.getInstance().getProvMgr().getLionAccount();
		if( lionAccount == null ){
			return;
		}
		
		boolean isEnabled = false;
		String alertContent = null;
		
		IGTalkAccount gtAccount = HSEngineTiger.getInstance().getProvMgr().getGTalkAccount();
		// A Google sub-account with a GTalk account wins over TEL when both are present.
		if( lionAccount.hasSubAccount( HSLionAccount.SubAccountType.GOOGLE ) 
				&& gtAccount != null ){
			String userType = getUserTypeString( gtAccount );
			
			isEnabled = ConfigReader.getBoolean( 
					"Application", "AlertContents", "FirstAlertWhenGoogleNotFree", userType, "Show" );
			
			alertContent = ConfigReader.getString( 
					"Application", "AlertContents", "FirstAlertWhenGoogleNotFree", userType, "AlertContent" );
		}else if( lionAccount.hasSubAccount( HSLionAccount.SubAccountType.TEL ) ){
			isEnabled = ConfigReader.getBoolean( 
					"Application", "AlertContents", "FirstAlertWhenGoogleNotFree", "PhoneOnlyUser", "Show" );
			
			alertContent = ConfigReader.getString( 
					"Application", "AlertContents", "FirstAlertWhenGoogleNotFree", "PhoneOnlyUser", "AlertContent" );
		}else{
			// With neither sub-account, it stores NO below, so no later check shows the alert or
			// reaches BuyOneGetOne.
			isEnabled = false;
		}
		
		if( !isEnabled ){
			setFirstAlertTag( FIRST_ALERT_TAG_NO );
		}else{
			// If enabled but the config has no text, no tag is written, so the tag stays empty and
			// the next check retries.
			if( alertContent != null ){
				setFirstAlertTag( FIRST_ALERT_TAG_YES );
				
				Intent intent = new Intent( AppContext.getContext(), GoogleNotFreeActivity.class );
				intent.putExtra( "AlertContent", alertContent );
				// NEW_TASK lets the activity start from a context that may not be an Activity.
				intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
				context.startActivity( intent );
			}
		}
	}
	
	/**
	 * Google's free calls and texts come with a signed-in GTalk account.
	 */
	public boolean hasFreeFeatures(){
		return HSEngineTiger.getInstance().getProvMgr().getGTalkAccount() != null;
	}
	
	/**
	 * Run on sign-in: whether Google is still free is the check below. Its only caller passes
	 * false for both flags, which choose nothing here.
	 */
	public void fecthGoogleProducts( boolean arg0, boolean arg1 ){
		check();
	}
	
	/**
	 * Run when the config changes: the alert texts are read from it again by the check.
	 */
	public void updateGooglePrice(){
		check();
	}
	
	public void check(){
		Logger.info( "check whether should show google not free activity" );
		
		SharedPreferences sp = context.getSharedPreferences( AppContext.getContext().getPackageName(), Context.MODE_PRIVATE );
		String tag = sp.getString( SHARE_PREF_KEY_GOOGLE_UNAVAILABLE_EARN_CREDIT_ALERT_WAS_SHOWN, "" );
		
		// A stored "NO" matches neither branch, so the check ends silently.
		if( tag.isEmpty() ){
			//First time check
			Logger.info( "first time check google not free, pref value is empty, should show first alert" );
			showFirstAlert();
		}else if( tag.equals( FIRST_ALERT_TAG_YES ) ){
			BuyOneGetOne.getInstance().check( context );
		}
	}
	
}
