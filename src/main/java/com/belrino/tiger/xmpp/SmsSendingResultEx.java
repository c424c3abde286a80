/*
 * Pairs a send outcome with the server's error code, which stays 0 when there is none.
 */
package com.belrino.tiger.xmpp;

class SmsSendingResultEx {
	public SmsSendingResult result;
	public int code;

	final GVoiceSmsSender sender;

	SmsSendingResultEx(GVoiceSmsSender sender) {
		this.sender = sender;
	}

	@Override
	public String toString() {
		return " result = " + result+ ", code = " + code;
	}
}
