/*
 * Restarts the invite-sending loop whenever the invite alarm broadcast arrives, then re-arms the
 * same alarm to fire again. It shares its sender's phone context for the alarm.
 */
package com.belrino.tiger.xmpp;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tormerio.sync.Logger;

class InviteStartReceiver extends BroadcastReceiver {

	final GVoiceSmsSender sender;

	InviteStartReceiver(GVoiceSmsSender sender) {
		this.sender = sender;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.debug("onReceive(), action = " + intent.getAction());
		// This literal must match GVoiceSmsSender's INVITE_START_ACTION, or neither the start nor
		// the re-arm happens.
		if (intent.getAction().equals("com.belrino.tiger.xmpp.INVITE_START_EVENT")) {
			this.sender.startSendingInviteSms();
			// repeat 24h
			AlarmManager alarmManager = (AlarmManager)this.sender.phone.getContext().getSystemService(Context.ALARM_SERVICE);
			Intent inviteIntent = new Intent("com.belrino.tiger.xmpp.INVITE_START_EVENT");
			PendingIntent pendingIntent = PendingIntent.getBroadcast(this.sender.phone.getContext(), 0, inviteIntent, PendingIntent.FLAG_CANCEL_CURRENT);
			// The next alarm is set 86,400,000 ms (24 h) after this delivery, not at the
			// configured start hour, so any delay in delivery shifts later starts.
			alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 24*60*60*1000, pendingIntent);
		}
	}
}
