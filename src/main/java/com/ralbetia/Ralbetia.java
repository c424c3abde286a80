package com.ralbetia;

import android.app.Activity;
import android.content.Context;

import java.util.Map;

/**
 * Provides methods for registering the app and for showing ads.
 */
public class Ralbetia {

	/**
	 * Shared by fetch, show and finishWithStatus. Each call replaces it, so only the most recent
	 * caller is notified.
	 */
	static Ralbetia.RalbetiaListener listener;
	/**
	 * While true, fetchInterstitialAd and showInterstitialAd return at once and never call their
	 * listener. Every completion path sets it back to false.
	 */
	public static Boolean interstitialLoadingStarted = false;
	/* package */ static void finishWithStatus(Ralbetia.Status status) {
		if (getRewardThread() != null) {
			getRewardThread().onAdFinished();
		}
		RalbetiaInterstitial.reset();
		if (listener != null) {
			listener.onFinished(status);
		}
	}
	
	private static AppInstance appInstance;
	private static RewardThread rewardThread;
	
	/* package */ static synchronized void startAppInstance(Context context) {
		appInstance = new AppInstance(context);
        appInstance.start();
        appInstance.waitUntilReady();
	}
	
	private static synchronized RewardThread getRewardThread() {
		return rewardThread;
	}
	
	/* package */ static synchronized AppInstance getAppInstance() {
		return appInstance;
	}

	/**
	 * Fetches an interstitial ad.
	 *
	 * This method is used to retrieve an interstitial ad to be shown at a later time.
	 * If the ad is successfully retrieved, it will be cached for 10 minutes.
     *
	 * @param placement placement id
	 * @param listener	RalbetiaListener used to process the fetch callback
	*/
	public static void fetchInterstitialAd(String placement, Ralbetia.RalbetiaListener listener) {
		fetchInterstitialAd(placement, null, listener);
	}

	/**
	 * Fetches an interstitial ad.
	 *
	 * This method is used to retrieve an interstitial ad to be shown at a later time.
	 * If the ad is successfully retrieved, it will be cached for 10 minutes.
     *
	 * @param placement placement id
     * @param userOptions additional options sent with the request
	 * @param ralbetiaListener	RalbetiaListener used to process the fetch callback
	 */
	@SuppressWarnings({ "rawtypes", "deprecation" })
	public static void fetchInterstitialAd(String placement, Map userOptions, Ralbetia.RalbetiaListener ralbetiaListener) {
		// A request made while another is in flight is dropped silently, and its listener is never
		// called.
		if (interstitialLoadingStarted == false) {
			interstitialLoadingStarted = true;
			listener = ralbetiaListener;
			// The listener is called directly on this path and the next, so ralbetiaListener must not
			// be null.
			if (RalbetiaDeviceInfo.getPublisherId() == null) {
				listener.onFinished(Ralbetia.Status.AppNotRegistered);
				interstitialLoadingStarted = false;
			}
			else if (RalbetiaInterstitial.isAvailable()) {
				listener.onFinished(Ralbetia.Status.OK);
				interstitialLoadingStarted = false;
			}
			else  {
				// Sends action "fetch"; showInterstitialAd sends no action.
				RalbetiaInterstitial.fetch(placement, "fetch", userOptions, new RalbetiaInterstitial.Listener() {
					@Override
					public void onFinished(Ralbetia.Status status) {
						// The flag is cleared before notifying, so the listener can start another
						// request.
						interstitialLoadingStarted = false;
						if (listener != null) {
							listener.onFinished(status);
						}
					}
				});
			}
		}
	}

	/**
	 * Register app.
	 *
	 * @param context	application context
	 * @param publisherId publisher id
	 */
	public static void registerApp(Context context, String publisherId) {
		Ralbetia.registerApp(context, publisherId, null, null);
	}

	/**
	 * Register app with customer user id.
	 *
	 * @param context  	application context
	 * @param publisherId publisher id
	 * @param customerUserId customer user id string
	 */
	public static void registerApp(Context context, String publisherId, String customerUserId) {
		Ralbetia.registerApp(context, publisherId, customerUserId, null);
	}

    /**
     * Register app with customer user id and a listener.
     *
     * @param context  	application context
     * @param publisherId publisher id
     * @param customerUserId customer user id string
     * @param ralbetiaListener listener notified with the install result
     */
	public static void registerApp(final Context context, String publisherId, String customerUserId, final Ralbetia.RalbetiaListener ralbetiaListener) {
		RalbetiaDeviceInfo.initialize(context, publisherId, customerUserId, new RalbetiaDeviceInfo.Listener() {
		    @Override
		    public void onFinished() {
		        // A new instance and install event happen only when none is running. Repeat
		        // registration otherwise only reinitializes device info.
		        if (Ralbetia.getAppInstance() == null || !Ralbetia.getAppInstance().isAlive()) {
		            Ralbetia.startAppInstance(context);
		            AppInstance appInstance = Ralbetia.getAppInstance(); 
		            if (ralbetiaListener != null) {
		                // The callback is set before the event is sent, so the install result
		                // reaches the listener.
		                appInstance.setInstallCallback(new Ralbetia.EventCallbackListener() {
							@Override
							public void onFinished(Ralbetia.Status status) {
								ralbetiaListener.onFinished(status);
							}
						});
		            }
		            // false marks a free install; registerPaidApp sends true.
		            appInstance.sendEvent("__install__", false);
		        }
		    }
		});
	}

	/**
     * Register install.
     *
     * @param context  	application context
     * @param referrerInfo referral information
     */
	public static void registerInstall(final Context context, final String referrerInfo) {
	    RalbetiaDeviceInfo.initialize(context, null, null, new RalbetiaDeviceInfo.Listener() {
			@Override
			public void onFinished() {
				// Unlike registerApp, this always starts a new instance and replaces any running
				// one.
				Ralbetia.startAppInstance(context);
				AppInstance appInstance = Ralbetia.getAppInstance(); 
				appInstance.registerInstall(referrerInfo);
			}
		});
	}

	/**
	 * Send an event.
	 *
	 * @param context application context
	 * @param eventName	event name
	 */
	public static void registerEvent(Context context, final String eventName) {
		// Does nothing before an app instance exists, that is, before registration.
		final AppInstance appInstance = Ralbetia.getAppInstance();
		if (appInstance != null) {
			RalbetiaDeviceInfo.initialize(context, null, null, new RalbetiaDeviceInfo.Listener() {
				@Override
				public void onFinished() {
					appInstance.registerEvent(eventName);
				}		
			});
		}
	}

	/**
	 * Register app when user installs a paid app, with a listener.
	 *
     * @param context  	application context
	 * @param publisherId publisher id
	 * @param ralbetiaListener listener notified with the install result
	 */
	public static void registerPaidApp(final Context context, String publisherId, final Ralbetia.RalbetiaListener ralbetiaListener) {
		RalbetiaDeviceInfo.initialize(context, publisherId, null, new RalbetiaDeviceInfo.Listener() {
			@Override
			public void onFinished() {
				if (Ralbetia.getAppInstance() == null || !Ralbetia.getAppInstance().isAlive()) {
					Ralbetia.startAppInstance(context);
					AppInstance appInstance = Ralbetia.getAppInstance(); 
					if (ralbetiaListener != null) {
						appInstance.setInstallCallback(new Ralbetia.EventCallbackListener() {
							@Override
							public void onFinished(Ralbetia.Status status) {
								ralbetiaListener.onFinished(status);
							}
						});
					}
					appInstance.sendEvent("__install__", true);
				}
			}
		});
	}
	
	/**
	 * Register app when user installs a paid app.
	 *
     * @param context  	application context
	 * @param publisherId publisher id
	 */
	public static void registerPaidApp(Context context, String publisherId) {
		Ralbetia.registerPaidApp(context, publisherId, null);
	}
	
	/**
     * Sets the client type.
	 */
	public static void setClientType(String type) {
	    RalbetiaDeviceInfo.setClientType(type);
	}
	
	/**
     * Sets the event callback listener.
	 */
	public static void setEventCallback(Ralbetia.EventCallbackListener eventCallback) {
		// Ignored until an app instance exists.
		if (Ralbetia.getAppInstance() != null) {
			Ralbetia.getAppInstance().setEventCallback(eventCallback);
		}
	}
	
	/**
	 * Set reward listener. Only takes effect once the app is registered and
	 * no reward thread is running yet.
	 */
	public static void setRewardListener(Ralbetia.RewardListener rewardListener) {
		// A new thread is created only when none exists or the previous one has ended. Otherwise
		// the listener passed here is ignored.
		if (RalbetiaDeviceInfo.getPublisherId() != null && (getRewardThread() == null || !getRewardThread().isAlive())) {
			rewardThread = new RewardThread();
			rewardThread.start();
			rewardThread.setListener(rewardListener);
		}
	}

	/**
	 * Shows ads.
	 *
	 * @param placement placement id
	 */
	public static void showAds(Activity activity, String placement, Ralbetia.RalbetiaListener listener) {
		showAds(activity, placement, null, listener);
	}

	/**
	 * Shows ads.
	 *
	 * @param placement placement id
     * @param userOptions additional options
	 */
	public static void showAds(Activity activity, String placement, Map userOptions, Ralbetia.RalbetiaListener ralbetiaListener) {
		listener = ralbetiaListener;
		// ralbetiaListener must not be null when the app is unregistered.
		if (RalbetiaDeviceInfo.getPublisherId() == null) {
			listener.onFinished(Ralbetia.Status.AppNotRegistered);
		}
		else {
			RalbetiaActivity.launch(activity, placement, userOptions);
		}
	}

	/**
	 * Shows an interstitial ad.
	 *
	 * @param placement placement id
	 */
	public static void showInterstitialAd(final Activity activity, final String placement, final Ralbetia.RalbetiaListener listener) {
		showInterstitialAd(activity, placement, null, listener);
	}

	/**
	 * Shows an interstitial ad, fetching it first if none is cached.
	 *
	 * @param placement placement id
	 * @param userOptions additional options
	 */
	@SuppressWarnings({ "rawtypes", "deprecation" })
	public static void showInterstitialAd(final Activity activity, final String placement, Map userOptions, Ralbetia.RalbetiaListener ralbetiaListener) {
		if (interstitialLoadingStarted == false) {
			interstitialLoadingStarted = true;
			listener = ralbetiaListener;
			if (RalbetiaDeviceInfo.getPublisherId() == null) {
				listener.onFinished(Ralbetia.Status.AppNotRegistered);
				interstitialLoadingStarted = false;
			}
			else if (RalbetiaInterstitial.isAvailable()) {
				// A cached ad is shown directly, and no listener callback comes from this branch.
				RalbetiaInterstitial.show(activity);
				interstitialLoadingStarted = false;
			}
			else {
				RalbetiaInterstitial.fetch(placement, null, userOptions, new RalbetiaInterstitial.Listener() {
					@Override
					public void onFinished(Ralbetia.Status status) {
						interstitialLoadingStarted = false;
						// On success the ad is shown and the listener is not called here; any
						// other status is passed to the listener.
						if (status == Ralbetia.Status.OK) {
							RalbetiaInterstitial.show(activity);
						}
						else if (listener != null) {
							listener.onFinished(status);
						}
					}
				});
			}
		}
	}

	/**
	 * Obtains the user identifier assigned to a user app.
	 *
	 * @return	user identifier string
	 */
	public static String userId() {
        RalbetiaDeviceInfo instance = RalbetiaDeviceInfo.getInstance();
        // null until device info has been initialized.
        return (instance == null) ? null : instance.getUserId();
	}

	/**
	 * Returns the version of the client software
	 *
	 * @return	version string
	 */
	public static String version() {
		return "3.0";
	}

	/**
	 * Receives request outcomes; Ralbetia keeps one shared instance, replaced per call.
	 */
	public interface RalbetiaListener {
		/**
		 * Callback method when a request completes.
		 *
		 * @param status	status indicating outcome of the request
		 */
		public void onFinished(Ralbetia.Status status);
	}

	/**
	 * Receives the status of install or event results from the app instance.
	 */
	public interface EventCallbackListener {
		public void onFinished(Ralbetia.Status status);
	}

	/**
	 * Receives reward notifications from the reward thread once it is set.
	 */
	public interface RewardListener {
		/**
		 * Callback method for reward notifications.
		 *
		 * @param rewardStr	String containing reward information
		 * @param rewardIndex	reward index
		 */
		public void onFinished(String rewardStr, int rewardIndex);
	}

	/**
	 * Outcome of a request (the file of this type was missing; written from its uses).
	 */
	public enum Status {
		OK, AppNotRegistered, NotAvailable
	}
}
