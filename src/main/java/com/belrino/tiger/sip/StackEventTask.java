/*
 * Runs on the work thread and passes a stack event to SipRegister.handleStackEvent;
 * SipEventListener posts this task only for NgnStackEventArgs, so the cast holds.
 */
package com.belrino.tiger.sip;

import org.doubango.ngn.events.NgnEventArgs;
import org.doubango.ngn.events.NgnStackEventArgs;

class StackEventTask implements Runnable {
	final NgnEventArgs eventArgs;
	final SipEventListener listener;

	StackEventTask(SipEventListener listener, NgnEventArgs eventArgs) {
		this.listener = listener;
		this.eventArgs = eventArgs;
	}

	@Override
	public void run() {
		listener.sipRegister.handleStackEvent((NgnStackEventArgs) eventArgs);
	}

}
