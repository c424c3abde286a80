/*
 * Carries prepared text to the gvoice work thread, where run hands it to the owning runnable's
 * sendMessage.
 */
package com.belrino.tiger.xmpp;

class SendContentRunnable implements Runnable {

	final String finalSendContent;

	final GVoiceMessageSendingRunnable runnable;

	SendContentRunnable(GVoiceMessageSendingRunnable runnable, String finalSendContent) {
		this.runnable = runnable;
		this.finalSendContent = finalSendContent;
	}

	@Override
	public void run() {
		runnable.sendMessage(this.finalSendContent);
	}
}
