/*
 * Account interface exposing a user level, number, SMS token, credit and forward numbers, together
 * with profile fields and photo loading. Refresh calls update the data, and refreshGVoiceInfo
 * reports through a listener.
 */
package com.belrino.tiger.api;

import android.widget.ImageView;

import java.util.ArrayList;

public interface IGTalkAccount {
    public enum UserLevel {
        UNKNOWN_LEVEL,
        GTALK_CALL_MSG,            // 没有GVoice号的用户
        GTALK_AND_GVOICE_CALL,     // 有GVoice号但没保存短信验证码的用户
        GTALK_AND_GVOICE_CALL_MSG, // 有GVoice号且保存了短信验证码的用户
    }

    /**
     * onUserLevelUpdate gets both the old and the new level, so a listener can compare them
     * without keeping its own copy.
     */
    public interface IGvoiceInfoListener {
        public void onUserLevelUpdate(UserLevel oldLevel, UserLevel newLevel);
        public void onForwardNumberUpdate();
    }

	// gvoice info
	public UserLevel getUserLevel();
	String           getGvoiceNumber();
	String           getSmsToken();
	/**
	 * Credit is a float, and refreshCredit is a separate call that takes no listener.
	 */
	float            getCredit();
	void             refreshCredit();

	public interface IGvoiceForwardNumber {
        String getNumber();
        String getName();
        String getType();
    }
	ArrayList<IGvoiceForwardNumber> getGvoiceForwardNumbers();
	void refreshGVoiceInfo(IGvoiceInfoListener listener);

	// user info
    String getGmail();
    String getStatusMessage();
    void setStatusMessage(String statusMessage);
    String getFormattedName();

	void loadPhoto(ImageView imageView);
}
