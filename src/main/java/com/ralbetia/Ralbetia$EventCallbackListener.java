package com.ralbetia;

/**
 * Receives the status of install or event results from the app instance.
 */
public interface Ralbetia$EventCallbackListener {
	public void onFinished(Ralbetia$Status status);
}
