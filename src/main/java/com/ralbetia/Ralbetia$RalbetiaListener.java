package com.ralbetia;

/**
 * Receives request outcomes; Ralbetia keeps one shared instance, replaced per call.
 */
public interface Ralbetia$RalbetiaListener {
	/**
	 * Callback method when a request completes.
	 *
	 * @param status	status indicating outcome of the request
	 */
	public void onFinished(Ralbetia$Status status);
}
