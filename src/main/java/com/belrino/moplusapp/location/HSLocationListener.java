/*
 * Callbacks through which HSLocation reports a stored location or a failure message.
 */
package com.belrino.moplusapp.location;

public interface HSLocationListener {
	public void onLocationSuccess(HSLocation aHSLocation);
	public void onLocationFailed(HSLocation aHSLocation, String aFailedMessage);
}
