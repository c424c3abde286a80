/*
 * Mutable counters carried in each what-100 message of the invite loop; sendBackgroundSms updates
 * them to pick retries and delays.
 */
package com.belrino.tiger.xmpp;

class BkgroundSmsSendingState {
	public int sendingIndexOfInterval;
	public int retryCount;

	final GVoiceSmsSender sender;

	BkgroundSmsSendingState(GVoiceSmsSender sender) {
		this.sender = sender;
	}

	@Override
	public String toString() {
		return " sending index of interval = " + sendingIndexOfInterval + ", retry count = " + retryCount;
	}

}
