package com.torroza.ads;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.webkit.WebView;

import com.mobile.ads.core.AdManager;
import com.torroza.ads.core.Bootstrap;
import com.torroza.ads.core.DebugTools;
import com.torroza.ads.core.LogSettings;
import com.mobile.ads.core.Logger;
import com.torroza.ads.ReportUtils;
import com.torroza.ads.setup.ActivitySetup;

import java.util.GregorianCalendar;
import java.util.Hashtable;

import org.torroza.sourcekit.mraid.MRAIDView;

/**
 * Holds the global SDK parameters and the key value data.
 */
public class TorrozaAdManager {
	
	/** 
	 * Indicates whether TorrozaAdManager has been initialized or not.
	 */
    private static Boolean initialized = false;
    
    /*
     *  Global 
     */
    private static Boolean allowJsPopups;
    
    public static LocationProvider getLocationProvider() {
		return locationProvider;
	}

	/**
     * Whether test mode is enabled.
     */
    private static boolean testMode = false;
    
    /**
     * Indicates if test mode is enabled.
     * 
     * @return <code>true</code> if enabled.
     */
	public static boolean isTestMode() {
		return testMode;
	}

	/**
	 * Indicates if debug mode is enabled.
	 * 
	 * @return <code>true</code> if enabled.
	 */
	public static boolean isDebugMode() {
		return debugMode;
	}

	/** 
     * Whether debug mode is enabled.
     */
    private static boolean debugMode = false;
	
	/** 
	 * The DCN; init fails if it is not set.
	 */
	private static String dcn = null;
	
	/** 
	 * The mediation URL; init fails if it is not set.
	 */
	private static String mediationUrl = null;
	
	public static void setMediationUrl(String mediationUrl) {
		TorrozaAdManager.mediationUrl = mediationUrl;
	}
	
	/**
	 * Retrieve the mediation URL.
	 * 
	 * @return A mediation URL.
	 */
	public static String getMediationUrl() {
		return mediationUrl;
	}

	private static Boolean facebookIdPermitted;
	
	public static boolean getFacebookIdPermitted(){
		return facebookIdPermitted != null && facebookIdPermitted;
	}

	public static void setDcn(String dcn) {
		TorrozaAdManager.dcn = dcn;
	}

	public static String getDcn() {
		return dcn;
	}
	
	/** Optional param that holds a unique device ID */
	private static String deviceId;

	public static void setDeviceId(String deviceId) {
		TorrozaAdManager.deviceId = deviceId;
	}
	
	public static String getDeviceId() {
		return deviceId;
	}

	private static String appId;
	
	public static void setAppId(String appId) {
		TorrozaAdManager.appId = appId;
	}
	
	public static String getAppId() {
		return appId;
	}

	private static String appName;
	
	public static void setAppName(String name) {
		TorrozaAdManager.appName = name;
	}
	
	public static String getAppName() {
		return appName;
	}
	
	private static int adSlot = -1;
	
	public static int getAdSlot(){
		return adSlot;				
	}
	
	public static boolean isLoggingEnabled()
	{
		return LogSettings.enabled;
	}
    
	/**
     * Optional demographics.
     */
    private static GregorianCalendar birthday = null;
    private static String email = null;
    private static Gender gender = null;
    private static Ethnicity ethnicity = null;
    private static MaritalStatus maritalStatus = null;
    private static int age;
    private static String country;
    private static String region;
    private static String city;
	private static String postalCode;

    /**
     * Optional keywords.
     */
    private static String userKeywords = null;
    
    private static String nickname = null;
    private static String firstName= null;
    private static String lastName= null;
    
	public static GregorianCalendar getBirthday() {
		return birthday;
	}

	public static String getCity() {
		return city;
	}

	public static String getRegion() {
		return region;
	}

	public static String getPostalCode() {
		return postalCode;
	}

	public static String getUserKeywords() {
		return userKeywords;
	}

	public static String getEmail() {
		return email;
	}

	public static Ethnicity getEthnicity() {
		return ethnicity;
	}

	public static Gender getGender() {
		return gender;
	}

	public static MaritalStatus getMaritalStatus() {
		return maritalStatus;
	}
	
    public static int getAge() {
		return age;
	}

	public static String getCountry() {
		return country;
	}

	/*
	 * Key/value pairs used for targeting.
	 */
    private static Hashtable targetingParams;

	public static Hashtable getTargetingParams() {
		return targetingParams;
	}    

    public synchronized static Hashtable getKeyValues() {
    	return keyValues;
	}
    private static Hashtable keyValues;
	
    /*
     * Location Providers
     */
    private static LocationProvider locationProvider;

	public static String getNickname() {
		return nickname;
	}

	public static String getFirstName() {
		return firstName;
	}

	public static String getLastName() {
		return lastName;
	}

	private static int logLevel = 9;
	
	public static int getLogLevel() {
		return logLevel;
	}

	/**
	 * Singleton instance of the ad manager.
	 */
	private final static TorrozaAdManager instance = new TorrozaAdManager();
	
	private final static GregorianCalendar calendar = new GregorianCalendar();
	
    private static String [] testDeviceIds;
	
	/**
	 * Do not instantiate TorrozaAdManager; access all of its data and methods statically.
	 */
	private TorrozaAdManager() { }
	
	/**
	 * Returns true if the ad manager has been successfully initialized and false otherwise.
	 */
	public static boolean isInitialized() {
		return initialized;
	}

	/**
	 * Matches case-insensitively. Returns false when no test IDs are set or when Id is null.
	 */
	public static boolean isTestDevice(String Id)
	{
		if(testDeviceIds != null)
		{
			for(String testDevicdId:testDeviceIds)
			{
				if(testDevicdId.equalsIgnoreCase(Id))
					return true;
			}
		}
		return false;
	}
	
	/**
	 * Initializes the ad manager so that we can start using the managed data to issue ad requests. 
	 * @param context The <code>Activity</code> that launched the ad activity.
	 */
	public static synchronized void init(Context context) {
		Logger.debug("TorrozaAdManager", "init");
		final Activity activity = (Activity)context;
		 
		// Runs on every call, before the first-call check below.
		Bootstrap.run();
		
		// Checked on every call, so each init in a debuggable app starts another DebugTools
		// thread.
		if((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
		{
			Logger.info("In Debug mode");
			Thread thread = new Thread(new Runnable() {					
				public void run() {
					DebugTools.start();
				}
			});
			thread.start();
		}
		
		// Only the first call initializes
		if (AdManager.context == null) {
    		
    		// Cache the application context and the screen metrics
    		AdManager.context = context.getApplicationContext();		
    				
    		DisplayMetrics displaymetrics = context.getResources().getDisplayMetrics();
    		
    		AdManager.density = displaymetrics.density;
    		// Orientation-independent sides, e.g. 1080x1920 in either orientation gives long side
    		// 1920 and short side 1080.
    		AdManager.longSidePixels = displaymetrics.widthPixels > displaymetrics.heightPixels ? displaymetrics.widthPixels : displaymetrics.heightPixels;			    		
    		AdManager.shortSidePixels = displaymetrics.widthPixels > displaymetrics.heightPixels ? displaymetrics.heightPixels : displaymetrics.widthPixels;
    		
    		try {
    			String pkgName = context.getPackageName();
    			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(pkgName, PackageManager.GET_META_DATA); 

    			if (ai != null && ai.metaData != null) {
    				// A value set through setDcn() before init wins over the manifest; an empty
    				// manifest value is ignored.
    				if (dcn == null) {
    					String value = ai.metaData.getString("TORROZA_DCN");
    					if (!TextUtils.isEmpty(value)) {
    						dcn = value;
    					}
    				}
    				// A value set through setMediationUrl() before init wins over the manifest; an
    				// empty manifest value is ignored.
    				if (mediationUrl == null) {
    					String value = ai.metaData.getString("TORROZA_MEDIATION_URL");
    					if (!TextUtils.isEmpty(value)) {
    						mediationUrl = value;
    					}
    				}

    				// Flags already set keep their value; otherwise the manifest decides, with the
    				// defaults given here.
    				if (facebookIdPermitted == null) {
    					facebookIdPermitted = ai.metaData.getBoolean("TORROZA_FACEBOOK_ID_PERMITTED", false);
    				}
    				
    				if (allowJsPopups == null) {
    					allowJsPopups = ai.metaData.getBoolean("TORROZA_ALLOW_JS_POPUPS", true);
    				}
    				
    				if (Logger.muted == null) {
    					// The manifest flag enables logging, so muted is its inverse: absent or
    					// false gives muted TRUE.
    					Logger.muted = ai.metaData.getBoolean("TORROZA_LOGGING", false) ? Boolean.FALSE : Boolean.TRUE; 
    				}
    			} else {
    				if (facebookIdPermitted == null) {
    					facebookIdPermitted = false;
    				}
    				
    				if (allowJsPopups == null) {
    					allowJsPopups = true;
    				}
    				
    				if (Logger.muted == null) {
    					Logger.muted = false;
    				}   				
    			}

    			// Reached only when the meta-data lookup succeeds; an exception skips this call
    			// and any defaults not yet set.
    			MRAIDView.setIsJavascriptPromptsAndAlertsAllowed(TorrozaAdManager.allowJsPopups);    			

    		} catch (Exception e) {
            	// Errors while reading the meta-data are ignored
    		}
    		
            // Runs after Logger.muted has been decided from the manifest.
            Logger.configure();

			// Checked after the manifest read, so either setDcn() or TORROZA_DCN satisfies it.
			if(dcn == null)
			{
				
				Logger.error("Did not setDCN via " 
						+ TorrozaAdManager.class.getSimpleName() 
						+ ".setDCN() method");
				
				Logger.error("Unable to find meta-data value for TORROZA_DCN in AndroidManifest.xml");
				throw new IllegalStateException("TorrozaSDK: TORROZA_DCN is not set in AndroidManifest.xml and " 
						+ TorrozaAdManager.class.getSimpleName() + ".setDCN() is not called");
			}

			// Checked after the manifest read, so either setMediationUrl() or TORROZA_MEDIATION_URL
			// satisfies it.
			if(mediationUrl == null)
			{
				Logger.error("Did not set MediationURL via " 
						+ TorrozaAdManager.class.getSimpleName() 
						+ ".setMediationURL() method");
				
				Logger.error("Unable to find meta-data value for TORROZA_MEDIATION_URL in AndroidManifest.xml");
				throw new IllegalStateException("TorrozaSDK: TORROZA_MEDIATION_URL is not set in AndroidManifest.xml and " 
						+ TorrozaAdManager.class.getSimpleName() + ".setMediationURL() is not called");
			}
			
			// -1 is PackageManager.PERMISSION_DENIED.
			if (context.checkCallingOrSelfPermission("android.permission.INTERNET") == -1) {
				Logger.error("No INTERNET permission, could not get ad...");
				throw new IllegalStateException("TorrozaSDK: No INTERNET permission, could not get ad...");
			}
			
				
			// Setup runs off the calling thread, so init returns before it finishes.
			Thread t = new Thread() {
				public void run() {
					Thread.yield();	
					
					ReportUtils.prepare(activity);
					ActivitySetup.load(activity);
					
					// Last step, after report and activity setup have loaded.
					fetchUserAgent(activity);
				}
			};
		    
			t.start();
			initialized = true;
        }			
	} 
	
	/**
	 * Enables or disables test mode.
	 * 
	 * @param isTestMode The new test mode value.
	 */
	public static void setTestMode(boolean isTestMode) {
		TorrozaAdManager.testMode = isTestMode;
	}
	
	/**
	 * Enables or disables debug mode.
	 * 
	 * @param isDebugMode The new debug mode value.
	 */
	public static void setDebugMode(boolean isDebugMode) {
		TorrozaAdManager.debugMode = isDebugMode;
	}
	
	/**
	 * WebView must be created on the UI thread, so the work is posted there from the setup thread.
	 */
	private static synchronized void fetchUserAgent(final Activity activity) {
		activity.runOnUiThread(new Runnable() {

			public void run() {
				WebView webView = new WebView(activity);
				String userAgent = webView.getSettings().getUserAgentString();
				webView.destroy();

				// Wake the threads waiting for the user agent
				synchronized (AdManager.class) {
					AdManager.userAgent = userAgent;
					AdManager.class.notifyAll();
				}
			}
		});
	}
}
