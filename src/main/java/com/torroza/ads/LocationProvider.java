package com.torroza.ads;

import android.location.Location;

/**
 * Supplies the current location to the TorrozaAdManager.
 *
 * @see android.location.LocationListener 
 */
public interface LocationProvider {
	
	/**
	 * Retrieves the most current location.
	 *  
	 * @return The current location. 
	 */
	public Location getLocation();
}
