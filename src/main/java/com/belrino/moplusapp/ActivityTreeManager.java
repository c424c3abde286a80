/*
 * Maps each activity to the screen its back action should return to, and performs that return. The
 * static table is keyed by an activity's simple class name and is filled once when the class
 * loads. backSuperActivity reads the table to launch the parent and then always finishes the
 * current activity. setBackTo rewrites an entry at runtime, and because the table is static, that
 * override holds for every later instance of the class.
 */
package com.belrino.moplusapp;

import android.app.Activity;
import android.content.Intent;

import com.tormerio.sync.Logger;
import com.belrino.moplusapp.call.CallActivity;
import com.belrino.moplusapp.call.CallContactInfoActivity;
import com.belrino.moplusapp.call.CallContactListActivity;
import com.belrino.moplusapp.call.KeypadDialerActivity;
import com.belrino.moplusapp.calllog.CallLogActivity;
import com.belrino.moplusapp.contact.ContactInfoActivity;
import com.belrino.moplusapp.contact.ContactListActivity;
import com.belrino.moplusapp.favorite.FavContactInfoActivity;
import com.belrino.moplusapp.favorite.FavContactListActivity;
import com.belrino.moplusapp.favorite.FavoritesActivity;
import com.belrino.moplusapp.invite.AddFriendActivity;
import com.belrino.moplusapp.invite.InviteActivity;
import com.belrino.moplusapp.message.ChatContactInfoActivity;
import com.belrino.moplusapp.message.MessageThreadActivity;
import com.belrino.moplusapp.message.MsgContactListActivity;
import com.belrino.moplusapp.message.MultiMediaChatActivity;
import com.belrino.moplusapp.message.SendMessageActivity;
import com.belrino.moplusapp.setting.GmailAccountActivity;
import com.belrino.moplusapp.setting.SettingActivity;
import com.belrino.moplusapp.setting.WallPaperActivity;
import com.belrino.moplusapp.ui.MainActivity;

import java.util.TreeMap;

public class ActivityTreeManager {
	/**
	 * Keys are simple names, not full class names, so two activities with the same simple name in
	 * different packages would share one entry. Values are the Class objects to launch.
	 */
	public static TreeMap activityTree = null;

	static {
		// Entries form chains that back presses walk one step at a time: back from
		// CallContactInfoActivity leads to CallContactListActivity, then to CallActivity.
		// CallActivity and MainActivity are not keys, so back from them only finishes the
		// activity.
		activityTree = new TreeMap();
		// main activity
		activityTree.put(FavoritesActivity.class.getSimpleName(),
				MainActivity.class);
		activityTree.put(CallLogActivity.class.getSimpleName(),
				MainActivity.class);
		activityTree.put(MessageThreadActivity.class.getSimpleName(),
				MainActivity.class);
		activityTree.put(KeypadDialerActivity.class.getSimpleName(),
				MainActivity.class);
		activityTree.put(SettingActivity.class.getSimpleName(),
				MainActivity.class);
		activityTree.put(ContactListActivity.class.getSimpleName(),
				MainActivity.class);
		activityTree.put(AddFriendActivity.class.getSimpleName(),
				MainActivity.class);
		//invite activity
		activityTree.put(InviteActivity.class.getSimpleName(),
				AddFriendActivity.class);
		//contact activity
		activityTree.put(ContactInfoActivity.class.getSimpleName(),
				ContactListActivity.class);
		//favorites activity
		activityTree.put(FavContactListActivity.class.getSimpleName(),
				FavoritesActivity.class);
		activityTree.put(FavContactInfoActivity.class.getSimpleName(),
				FavoritesActivity.class);

		//send message activity
		activityTree.put(MsgContactListActivity.class.getSimpleName(),
				SendMessageActivity.class);

		//chat  activity
		activityTree.put(ChatContactInfoActivity.class.getSimpleName(),
				MultiMediaChatActivity.class);

		//call activity
		activityTree.put(CallContactListActivity.class.getSimpleName(),
				CallActivity.class);
		
		activityTree.put(CallContactInfoActivity.class.getSimpleName(),
				CallContactListActivity.class);

		//message thread activity
		activityTree.put(SendMessageActivity.class.getSimpleName(),
				MessageThreadActivity.class);
		activityTree.put(MultiMediaChatActivity.class.getSimpleName(),
				MessageThreadActivity.class);
				
		//setting activity
		activityTree.put(WallPaperActivity.class.getSimpleName(),
				SettingActivity.class);
		activityTree.put(GmailAccountActivity.class.getSimpleName(),
				SettingActivity.class);
				
		
	}

	public static void backSuperActivity(Activity currentActivity) {
		long b = System.currentTimeMillis();
		if (activityTree == null) {

		}

		// An activity missing from the table launches nothing and is only finished below.
		if (activityTree.containsKey(currentActivity.getClass()
				.getSimpleName())) {
			Class superClass = (Class) activityTree.get(currentActivity
					.getClass().getSimpleName());

			Intent intent = new Intent(currentActivity, superClass);
			// CLEAR_TOP brings forward an instance of the parent that is already in the task and
			// removes the activities above it, instead of stacking another copy.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			currentActivity.startActivity(intent);

			Logger.log("belrino", currentActivity.getClass().getSimpleName()
					+ " back press," + "启动" + superClass);
		}

		// Runs whether or not a parent was launched, so the current screen always leaves the back
		// stack.
		currentActivity.finish();

		Logger.log("belrino", "按back执行时间"
				+ (System.currentTimeMillis() - b));
	}

	/**
	 * Adds or replaces the entry for this activity's class, so a later backSuperActivity from any
	 * instance of that class returns to back2Class.
	 */
	public static void setBackTo(Activity activity, Class back2Class) {
		activityTree.put(activity.getClass().getSimpleName(), back2Class);
	}
}
