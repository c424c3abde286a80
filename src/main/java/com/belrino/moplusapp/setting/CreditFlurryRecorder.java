/*
 * Static helpers that each log one analytics event through FlurryRecorder. Each call builds a new
 * recorder, adds one or two name/value pairs under a single event name and commits it, so nothing
 * is shared between calls.
 */
package com.belrino.moplusapp.setting;

import com.belrino.tiger.utils.FlurryRecorder;

public class CreditFlurryRecorder {
	
	/**
	 * The caller's string is passed unchanged as the "From" value.
	 */
	public static void recordGetCreditsViewed(String from) {
		FlurryRecorder flurryRecorder = new FlurryRecorder();
		flurryRecorder.addFlurry("GetCredits_Viewed", "From", from);
		flurryRecorder.commit();
	}
	
	public static void recordGetCreditsEntered(String from) {
		FlurryRecorder flurryRecorder = new FlurryRecorder();
		flurryRecorder.addFlurry("GetCredits_Entered", "From", from);
		flurryRecorder.commit();
	}
	
	public static void recordPurchaseCreditsViewed(String from) {
		FlurryRecorder flurryRecorder = new FlurryRecorder();
		flurryRecorder.addFlurry("PurchaseCredits_Viewed", "From", from);
		flurryRecorder.commit();
	}
	
	/**
	 * The type string is recorded under "Type" for the "PurchaseCredits_Chosed" event.
	 */
	public static void recordPurchaseCreditsChosed(String type) {
		FlurryRecorder flurryRecorder = new FlurryRecorder();
		flurryRecorder.addFlurry("PurchaseCredits_Chosed", "Type", type);
		flurryRecorder.commit();
	}
	
	public static void recordPurchaseCreditsSucceed(String type) {
		FlurryRecorder flurryRecorder = new FlurryRecorder();
		flurryRecorder.addFlurry("PurchaseCredits_Succeed", "Type", type);
		flurryRecorder.commit();
	}
	
	/**
	 * Both pairs are added under the same event name before a single commit.
	 */
	public static void recordLuckyDrawListViewed(String from, String userPayingType) {
		FlurryRecorder flurryRecorder = new FlurryRecorder();
		flurryRecorder.addFlurry("LuckyDraw_List_Viewed", "From", from);
		flurryRecorder.addFlurry("LuckyDraw_List_Viewed", "UserPayingType", userPayingType);
		flurryRecorder.commit();
	}
	
	public static void recordLuckyDraw_Bonus_Viewed(String userPayingType) {
		FlurryRecorder flurryRecorder = new FlurryRecorder();
		flurryRecorder.addFlurry("LuckyDraw_Bonus_Viewed", "UserPayingType", userPayingType);
		flurryRecorder.commit();
	}
	
	/**
	 * The level and the paying type go under "Level" and "UserPayingType" for this event, with one
	 * commit.
	 */
	public static void recordLuckyDraw_BtnWithoutBonus_Clicked(String level, String userPayingType) {
		FlurryRecorder flurryRecorder = new FlurryRecorder();
		flurryRecorder.addFlurry("LuckyDraw_BtnWithoutBonus_Clicked", "Level", level);
		flurryRecorder.addFlurry("LuckyDraw_BtnWithoutBonus_Clicked", "UserPayingType", userPayingType);
		flurryRecorder.commit();
	}
	
	public static void recordLuckyDraw_BtnWithBonus_Clicked(String level, String userPayingType) {
		FlurryRecorder flurryRecorder = new FlurryRecorder();
		flurryRecorder.addFlurry("LuckyDraw_BtnWithBonus_Clicked", "Level", level);
		flurryRecorder.addFlurry("LuckyDraw_BtnWithBonus_Clicked", "UserPayingType", userPayingType);
		flurryRecorder.commit();
	}
	
	public static void recordLuckyDraw_Success_Viewed(String level, String userPayingType) {
		FlurryRecorder flurryRecorder = new FlurryRecorder();
		flurryRecorder.addFlurry("LuckyDraw_Success_Viewed", "Level", level);
		flurryRecorder.addFlurry("LuckyDraw_Success_Viewed", "UserPayingType", userPayingType);
		flurryRecorder.commit();
	}
	
	/**
	 * Records a single pair, the paying type, under "UserType_Check".
	 */
	public static void recordUserPayingTypeFlurry(String userPayingType) {
		FlurryRecorder flurryRecorder = new FlurryRecorder();
		flurryRecorder.addFlurry("UserType_Check", "UserPayingType", userPayingType);
		flurryRecorder.commit();
	}
}
