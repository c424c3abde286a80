/*
 * Runs on the work thread and passes a registration event to SipRegister.handleRegistrationEvent;
 * any exception from the handling is printed and logged instead of propagating out of run.
 */
package com.belrino.tiger.sip;

import com.tormerio.sync.Logger;

import org.doubango.ngn.events.NgnEventArgs;
import org.doubango.ngn.events.NgnRegistrationEventArgs;

class RegistrationEventTask implements Runnable {
	final NgnEventArgs eventArgs;
	final SipEventListener listener;

	RegistrationEventTask(SipEventListener listener, NgnEventArgs eventArgs) {
		this.listener = listener;
		this.eventArgs = eventArgs;
	}

	@Override
	public void run() {
		try{
		listener.sipRegister.handleRegistrationEvent((NgnRegistrationEventArgs) eventArgs);
		}catch(Exception e){
			e.printStackTrace();
			Logger.error("getNetworkInterfaces is null");
		}
	}

}
