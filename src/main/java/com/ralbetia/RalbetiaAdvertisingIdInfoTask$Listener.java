package com.ralbetia;

import java.util.HashMap;

/**
 * Receives a map with keys idfa and limitAdTrackingEnabled, on the UI thread.
 */
public interface RalbetiaAdvertisingIdInfoTask$Listener {
	public void onPostExecute(HashMap<String, String> result);
}
