package com.ralbetia;

import android.content.Context;
import android.os.AsyncTask;

import java.util.HashMap;

/**
 * Obtains the Android Advertising ID and posts the results back to the UI thread.
 */
public class RalbetiaAdvertisingIdInfoTask extends AsyncTask<String, Void, HashMap> {

	private Context context;

	private RalbetiaAdvertisingIdInfoTask.Listener listener;
	
	/**
	 * Create a new RalbetiaAdvertisingIdInfoTask
	 * @param context Application or Activity context
	 * @param listener A listener to be notified on the UI thread.
	 */
	public RalbetiaAdvertisingIdInfoTask(Context context, RalbetiaAdvertisingIdInfoTask.Listener listener) {
		this.listener = listener;
		this.context = context;
	}

	@Override
	protected HashMap<String, String> doInBackground(String... params) {

		HashMap<String, String> r = new HashMap<String, String>(); 
		String idfa = null;
		// Defaults to "y", so any failed lookup reports ad tracking as limited.
		String limitAdTracking = "y";

		try {
			
			// The class is found by name through reflection. If it is absent or a call fails, the
			// exception is caught and the defaults stay.
			Class advertisingIdClientClass = Class.forName("com.google.android.gms.ads.b.a");
			Object advertisingIdInfo = advertisingIdClientClass.getDeclaredMethod("getAdvertisingIdInfo", new Class[] {Context.class}).invoke(null, this.context);
			if (advertisingIdInfo != null) {
				Class advertisingIdInfoClass = advertisingIdInfo.getClass();
				idfa = (String) advertisingIdInfoClass.getMethod("getId").invoke(advertisingIdInfo);
				limitAdTracking = ((Boolean) advertisingIdInfoClass.getMethod("isLimitAdTrackingEnabled").invoke(advertisingIdInfo)) ? "y" : "n";
			}
		}
		catch (Exception e) {
			limitAdTracking = "y";
		}
		r.put("idfa", idfa);
		r.put("limitAdTrackingEnabled", limitAdTracking);
		return r;
	}
	
	@Override
	protected void onPostExecute(HashMap result) {
	    if (listener != null) {
		    listener.onPostExecute(result);
	    }
	}

	/**
	 * Receives a map with keys idfa and limitAdTrackingEnabled, on the UI thread.
	 */
	public interface Listener {
		public void onPostExecute(HashMap<String, String> result);
	}
}
