/*
 * Runs on the work thread and passes a dialog timeout event to SipRegister; the cast holds because
 * SipEventListener posts this task only for MediaSessionDialogEventArgs.
 */
package com.belrino.tiger.sip;

import org.doubango.ngn.events.MediaSessionDialogEventArgs;
import org.doubango.ngn.events.NgnEventArgs;

class DialogEventTask implements Runnable {
	final NgnEventArgs eventArgs;
	final SipEventListener listener;

	DialogEventTask(SipEventListener listener, NgnEventArgs eventArgs) {
		this.listener = listener;
		this.eventArgs = eventArgs;
	}

	@Override
	public void run() {
		listener.sipRegister.handleDialogEvent((MediaSessionDialogEventArgs) eventArgs);
	}

}
