/*
 * Forwards SIP service events to SipRegister by posting one task per event on the phone's work
 * thread, so their handling runs in sequence there with login and logout messages.
 */
package com.belrino.tiger.sip;

import org.doubango.ngn.events.MediaSessionDialogEventArgs;
import org.doubango.ngn.events.NgnEventArgs;
import org.doubango.ngn.events.NgnRegistrationEventArgs;
import org.doubango.ngn.events.NgnStackEventArgs;
import org.doubango.ngn.services.INgnSipService.ISipEventListener;

class SipEventListener implements ISipEventListener {
	final SipRegister sipRegister;

	SipEventListener(SipRegister sipRegister) {
		this.sipRegister = sipRegister;
	}

	@Override
	public void onSipEvent(final String action, NgnEventArgs args) {
		if (args == null) {
			return;
		}

		// Each action is posted only when args has the matching type, which lets each task cast
		// without checking; all other actions are ignored.
		if (action.equals(NgnRegistrationEventArgs.ACTION_REGISTRATION_EVENT)) {
			if (args instanceof NgnRegistrationEventArgs) {
				sipRegister.sipPhone.getWorkThreadHandler().post(
						new RegistrationEventTask(this, args));
			}
		} else if (action.equals(NgnStackEventArgs.ACTION_STACK_EVENT)) {
			if (args instanceof NgnStackEventArgs) {
				sipRegister.sipPhone.getWorkThreadHandler().post(
						new StackEventTask(this, args));
			}
		} else if (action.equals(MediaSessionDialogEventArgs.ACTION_DIALOG_TIMEOUT_EVENT)) {
			if (args instanceof MediaSessionDialogEventArgs) {
				sipRegister.sipPhone.getWorkThreadHandler().post(new DialogEventTask(this, args));
			}
		}
	}

}
