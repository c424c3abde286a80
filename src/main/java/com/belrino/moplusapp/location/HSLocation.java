/*
 * Obtains device locations and reports them through an HSLocationListener. The constructor runs
 * the Play services check and, when it passes, builds a LocationRequest from the interval,
 * priority and displacement constants plus a LocationClient that is given this object twice.
 * startLocation stores the listener, then either starts that client and requests updates from a
 * background thread that waits for it, or falls back to HSLocationOlderAPI; it also arms a Timer
 * that reports a timeout and calls stopLocation. Updates reach onLocationChanged, which stores the
 * location before calling onLocationSuccess, and stopLocation releases the client, the older-API
 * listener and the timer.
 */
package com.belrino.moplusapp.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.c;
import com.google.android.gms.common.d;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.tormerio.sync.Logger;

import java.util.Timer;
import java.util.TimerTask;

public class HSLocation implements c,d,LocationListener {

	public static final int PRIORITY_HIGH_ACCURACY = 100;
	public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;
	public static final int PRIORITY_NO_POWER = 105;
	/**
	 * onConnectionFailed turns these codes into text, and MSG_SUCCESS is also the value the Play
	 * services check is compared against.
	 */
	public static final int MSG_SUCCESS = 0;
	public static final int MSG_SERVICE_MISSING = 1;
	public static final int MSG_SERVICE_VERSION_UPDATE_REQUIRED = 2;
	public static final int MSG_SERVICE_DISABLED = 3;
	public static final int MSG_SIGN_IN_REQUIRED = 4;
	public static final int MSG_INVALID_ACCOUNT = 5;
	public static final int MSG_RESOLUTION_REQUIRED = 6;
	public static final int MSG_NETWORK_ERROR = 7;
	public static final int MSG_INTERNAL_ERROR = 8;
	public static final int MSG_SERVICE_INVALID = 9;
	public static final int MSG_DEVELOPER_ERROR = 10;
	public static final int MSG_LICENSE_CHECK_FAILED = 11;
	public static final int MSG_UNKNOWN = -1;

	private static final long UPDATE_INTERVAL_IN_MILLISECONDS = 5000;
	private static final long FAST_INTERVAL_CEILING_IN_MILLISECONDS = 1000;
	/**
	 * Static and not final, so setSmallestDisplacement changes it for every instance, and
	 * startLocation passes it to the older API.
	 */
	private static float SMALLEST_DISPLACEMENT_METERS = 100f;

	LocationRequest mLocationRequest;
    /**
     * Volatile so the polling thread in updateLocation sees the null that stopLocation writes on
     * the handler's thread.
     */
    volatile LocationClient mLocationClient;
    HSLocationListener mIHSLocationListener;
    /**
     * Created with no looper argument, so it is bound to the constructing thread; the update
     * request and the timeout callback are posted to it.
     */
    Handler mHandler;
    private Context mContext;
    /**
     * Last location from onLocationChanged; getLocation returns null until the first update
     * arrives.
     */
    private Location location;

    /**
     * Written only by isGooglePlayServiceAvailable, which the constructor calls; startLocation
     * reads it to pick a path.
     */
    private boolean googlePlayServicesAvailable;

    private HSLocationOlderAPI olderAPI;
    
    private Timer locationTimeoutManager;
    /**
     * 50000 ms by default; a value of 0 or less makes startLocation skip the timer.
     */
    private long location_Timeout_in_Milliseconds = 50000;

    public HSLocation(Context ctx) {
        mContext = ctx;
        mHandler = new Handler();
        Logger.log("init==================================111");
        // When this check fails, no request or client is built, so the setters that test
        // mLocationRequest do nothing.
        if (isGooglePlayServiceAvailable()) {

            mLocationRequest = LocationRequest.a();
            mLocationRequest.a(UPDATE_INTERVAL_IN_MILLISECONDS);
            mLocationRequest.b(FAST_INTERVAL_CEILING_IN_MILLISECONDS);
            mLocationRequest.a(PRIORITY_HIGH_ACCURACY);
            mLocationRequest.a(SMALLEST_DISPLACEMENT_METERS);

            mLocationClient = new LocationClient(mContext, this, this);
        }
    }

    /**
     * Creates a new client when none exists, such as after stopLocation has cleared it.
     */
    private void updateLocation() {
        if(mLocationClient == null)
            mLocationClient = new LocationClient(mContext, this, this);
        if (!mLocationClient.d()) {
            mLocationClient.b();
            Logger.log("client connecting .... ");
        }

        // wait for the client to connect, then request updates on the handler's thread
        new Thread(new Runnable() {
            @Override
            public void run() {

                // Polls d() every 100 ms and also stops once stopLocation has cleared the client;
                // an interrupt is only printed and the loop goes on.
                while(mLocationClient != null && !mLocationClient.d()){
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try{
                            // Checked again because stopLocation may run between the end of the
                            // loop and this posted runnable.
                            if(mLocationClient != null && mLocationClient.d()) {
                                mLocationClient.requestLocationUpdates(mLocationRequest, HSLocation.this);
                            }
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                    }
                });
                Logger.log("Request Location Update ....");
            }
        }).start();

    }

    /**
     * Tries the network, GPS and passive providers in that order and keeps the first non-null
     * result; it returns null when all are empty and never writes the location field, so
     * getLocation is unaffected.
     */
    public Location getLastKnownLocation() {
        LocationManager locationManager = (LocationManager) mContext
                .getSystemService(Context.LOCATION_SERVICE);

        Location location = locationManager
                .getLastKnownLocation(locationManager.NETWORK_PROVIDER);


        if(location==null){
            location = locationManager.getLastKnownLocation(
                    locationManager.GPS_PROVIDER);
        }

        if(location== null){
            location = locationManager.getLastKnownLocation(
                    locationManager.PASSIVE_PROVIDER);
        }

        //try to use google location api
        if(mLocationClient != null && mLocationClient.d()){
            // When the client is set and d() is true, its non-null result replaces whatever the
            // providers returned.
            Location clientLocation = mLocationClient.a();
            if (clientLocation != null)
                location = clientLocation;
        }

        return location;
    }

    public Location getLocation() {
        return location;
    }

    public boolean isGooglePlayServiceAvailable() {
        // Stores the result as a side effect, and startLocation relies on that stored flag.
        googlePlayServicesAvailable = GooglePlayServicesUtil.a(mContext) == MSG_SUCCESS;
        return googlePlayServicesAvailable;
    }

    /**
     * True when either the GPS or the network provider is enabled; the passive provider is not
     * checked.
     */
    public boolean isLocationEnabled() {
        boolean enable = false;
        LocationManager locationManager = (LocationManager) mContext
                .getSystemService(Context.LOCATION_SERVICE);

        // Getting GPS status
        boolean isGPSEnabled = locationManager
                .isProviderEnabled(LocationManager.GPS_PROVIDER);

        // Getting network status
        boolean isNetworkEnabled = locationManager
                .isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        if (isNetworkEnabled || isGPSEnabled)
            enable = true;
        else
            enable = false;

        return enable;
    }

	@Override
	public void onConnected(Bundle arg0) {
		Logger.log("Client connected.");
	}

	@Override
	public void onDisconnected() {
		Logger.log("Client onDisconnected.");
	}

	@Override
	public void onConnectionFailed(ConnectionResult arg0) {
		Logger.log("onConnectionFailed.");
		String errorStr = "Unknown error";
		// Codes outside 0 to 11 keep "Unknown error", and the text always goes to the listener, so
		// startLocation must have set one.
		switch (arg0.a()) {
		case MSG_SUCCESS:
			errorStr = "Success";
			break;
		case MSG_SERVICE_MISSING:
			errorStr = "Service missing";
			break;
		case MSG_SERVICE_VERSION_UPDATE_REQUIRED:
			errorStr = "Service version update required";
			break;
		case MSG_SERVICE_DISABLED:
			errorStr = "Service disabled";
			break;
		case MSG_SIGN_IN_REQUIRED:
			errorStr = "Sign in required";
			break;
		case MSG_INVALID_ACCOUNT:
			errorStr = "Invalid account";
			break;
		case MSG_RESOLUTION_REQUIRED:
			errorStr = "Resolution required";
			break;
		case MSG_NETWORK_ERROR:
			errorStr = "Network error";
			break;
		case MSG_INTERNAL_ERROR:
			errorStr = "Internal error";
			break;
		case MSG_SERVICE_INVALID:
			errorStr = "Service invalid";
			break;
		case MSG_DEVELOPER_ERROR:
			errorStr = "Developer error";
			break;
		case MSG_LICENSE_CHECK_FAILED:
			errorStr = "License check failed";
			break;
		default:
			break;
		}
		mIHSLocationListener.onLocationFailed(this, errorStr);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onLocationChanged(Location arg0) {
		Logger.log("Client onLocationChanged.");
        // The location is stored before onLocationSuccess, so the listener can read it through
        // getLocation.
        if(arg0 == null){
            Logger.log("Client onLocationChanged.Location is null.");
            mIHSLocationListener.onLocationFailed(this, "location is null");
        }else{
            setLocation(arg0);
            mIHSLocationListener.onLocationSuccess(this);
        }
	}

	/**
	 * Converts seconds to milliseconds; with no request built the call is ignored.
	 */
	public void setFastestInterval(int seconds) {
		if (mLocationRequest != null)
			mLocationRequest.b(seconds * 1000);
	}

	public void setInterval(int seconds) {
		if (mLocationRequest != null)
			mLocationRequest.a((long) (seconds * 1000));
	}

	public void setLocation(Location location) {
		this.location = location;
	}

	/**
	 * Read only when startLocation arms the timer, so a change applies from the next start; 30
	 * seconds gives 30000 ms.
	 */
	public void setLocationTimeout(int seconds) {
		location_Timeout_in_Milliseconds = seconds * 1000;
	}

	public void setPriority(int priority) {
		if (mLocationRequest != null)
			mLocationRequest.a(priority);
	}

	/**
	 * Also updates the shared static value that the older API receives.
	 */
	public void setSmallestDisplacement(float meters) {
		SMALLEST_DISPLACEMENT_METERS = meters;
		if (mLocationRequest != null)
			mLocationRequest.a(meters);
	}

	/**
	 * The timer is cancelled only by stopLocation or a later startLocation, so after a success the
	 * caller must call stopLocation to keep the timeout from firing.
	 */
	public void startLocation(HSLocationListener listener) {

		mIHSLocationListener = listener;

        if(googlePlayServicesAvailable){
            Logger.log("googlePlayServicesAvailable: true. use new location api");
            updateLocation();
        }else{
            Logger.log("use old location api");
            olderAPI  = new HSLocationOlderAPI(this);
            olderAPI.updateLocation(mContext, 1000,
                    SMALLEST_DISPLACEMENT_METERS, mIHSLocationListener);
        }

        // Cancels any earlier timer so that repeated starts leave a single pending timeout.
        if (locationTimeoutManager != null) {
            locationTimeoutManager.cancel();
            locationTimeoutManager.purge();
            locationTimeoutManager = null;
        }

        if (location_Timeout_in_Milliseconds > 0) {
            locationTimeoutManager = new Timer();
            locationTimeoutManager.schedule(new TimerTask() {

                @Override
                public void run() {
                    // The task runs on the Timer's own thread, so it posts to the handler to run
                    // the failure callback and stopLocation on the handler's thread.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mIHSLocationListener.onLocationFailed(HSLocation.this, "Location Time out");
                            stopLocation();
                        }
                    });
                }

            }, location_Timeout_in_Milliseconds);
        }
	}

	public void stopLocation() {
		// 断开连接的时候停止更新
	    if (mLocationClient != null) {
	      // Updates are removed only when d() reports true, but c() is called on any client that
	      // is set.
	      if (mLocationClient.d())
	        mLocationClient.removeLocationUpdates(this);
	      mLocationClient.c();
	    }
        // Clearing the client makes the next updateLocation build a new one; every step checks for
        // null, so repeated calls do nothing more.
        mLocationClient = null;

        //remove old api
        if(olderAPI !=  null){
            olderAPI.removeLocationListener();
            olderAPI = null;
        }

        if (locationTimeoutManager != null) {
            locationTimeoutManager.cancel();
            locationTimeoutManager.purge();
            locationTimeoutManager = null;
        }
	}
}
