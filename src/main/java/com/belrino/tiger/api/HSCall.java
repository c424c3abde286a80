/*
 * Defines one call as seen by callers: its lifecycle state, direction, parties, timing, mute and
 * hold, and the actions that move it through the states. When a call ends, getDisconnectCause
 * reports why using one of the integer cause codes below. Handlers passed to register are the
 * listeners for the call, and the EVENT codes name the kinds of change.
 */
package com.belrino.tiger.api;

import android.os.Handler;

import com.belrino.tiger.phone.Phone;

public interface HSCall {

	/**
	 * Disconnect causes are plain ints rather than an enum, so a switch over getDisconnectCause
	 * needs a default branch. The assigned values run from 1 to 36, and 9 is not used.
	 */
	int DISCONNECT_CAUSE_LOCAL_HANGUP = 1;
	int DISCONNECT_CAUSE_REMOTE_HANGUP = 2;
	int DISCONNECT_CAUSE_REMOTE_REJECT = 3;
	int DISCONNECT_CAUSE_CREATE_MEDIA_SESSION_FAILED = 4;
	int DISCONNECT_CAUSE_GETHER_LOCAL_PAYLOAD_FAILED = 5;
	int DISCONNECT_CAUSE_REMOTE_PAYLOADS_NOT_MATCHED = 6;
	int DISCONNECT_CAUSE_TRANSPORT_FAILED = 7;
	int DISCONNECT_CAUSE_STREAM_DEACTIVE = 8;
    int DISCONNECT_CAUSE_INCOMING_REJECT_BUSY = 10;
    int DISCONNECT_CAUSE_INCOMING_REJECT_CALL_ALREADY_EXIST = 11;
    int DISCONNECT_CAUSE_REMOTE_SDP_INVALID = 12;
    int DISCONNECT_CAUSE_LOCAL_NETWORK_PROBLEM = 13;
    int DISCONNECT_CAUSE_LOCAL_SESSION_FRESH_FAILED = 14;
    int DISCONNECT_CAUSE_LOCAL_CANDIDATE_ERROR = 15;
    int DISCONNECT_CAUSE_LOCAL_NO_RELAY_SERVER = 16;
    int DISCONNECT_CAUSE_LOCAL_DISCONNECT = 17;
    int DISCONNECT_CAUSE_LOCAL_WILL_LOGOUT = 18;
    int DISCONNECT_CAUSE_REMOTE_INVITE_TIMEOUT = 19;
    int DISCONNECT_CAUSE_LOCAL_MEDIA_FAILED = 20; //media failed
    int DISCONNECT_CAUSE_REMOTE_BUSY = 21;
    int DISCONNECT_CAUSE_REMOTE_NOT_ACCEPTABLE = 22;
    int DISCONNECT_CAUSE_NO_INFORMATION = 23;
    int DISCONNECT_CAUSE_REMOTE_USER_OFFLINE = 24;
    int DISCONNECT_CAUSE_REMOTE_USER_INVALID = 25;
    int DISCONNECT_CAUSE_LOCAL_OFFLINE = 26;
    int DISCONNECT_CAUSE_LOCAL_NOT_ENOUGH_CREDIT = 27;
    int DISCONNECT_CAUSE_REMOTE_ACCEPT_TIMEOUT = 28;
    int DISCONNECT_CAUSE_LOCAL_ACCEPT_TIMEOUT = 29;
    int DISCONNECT_CAUSE_LOCAL_CHANGE_TO_ONLINE_STATUS_FAILED = 30;
    int DISCONNECT_CAUSE_INVALID_FROM_ADDRESS = 31;
    int DISCONNECT_CAUSE_SERVICE_NOT_AVAILABLE = 32;
    int DISCONNECT_CAUSE_NOT_FIND_CLIENT_TAG = 33;
    int DISCONNECT_CAUSE_REMOTE_NETWORK_PROBLEM = 34;
    int DISCONNECT_CAUSE_INVALID_TO_ADDRESS = 35;
    int DISCONNECT_CAUSE_LOCAL_NOT_REGISTER = 36;

	/**
	 * Event codes start at 100, so none of them overlaps a disconnect cause (1 to 36), and the two
	 * sets can be told apart by value alone.
	 */
	int EVENT_CALL_STATE_CHANGE     = 100;
	int EVENT_NETWORK_STATE_CHANGE  = 101;
	int EVENT_MEDIA_STATE_REFRESH   = 102;

	public static enum CallState {
		IDLE,
		DIALING,
		RINGING,
		CONNECTING,
		ACTIVE,
		HOLD;

		/**
		 * Every state except IDLE counts as alive, including DIALING, RINGING and HOLD.
		 */
		public boolean isAlive() {
			return this != IDLE;
		}

		public boolean isHold() {
			return this == HOLD;
		}
	}

    /**
     * Constants are declared from worst to best, so ordinal() and compareTo rank network quality
     * (POOR < WEAK < GOOD).
     */
    public enum NetworkState {
        POOR,
        WEAK,
        GOOD
    }

	CallState getCallState();
	Phone getPhone();

	boolean isOutgoing();
	String getTo();
	String getFrom();

	IPhoneMgr.RouteType getRouteType();

	boolean isMute();

    String getMediaState();
    int getDisconnectCause();

    String getLocalName();
    String getRemoteName();

	long getStartTime();
	long getConnectingTime();
	long getDuration();

	// Action
	void start();
	void hangup();
	void reject();
	void accept();

	void hold(boolean enable);
	void mute(boolean enable);
    void sendDTMF(int key);

    // Engine message
	void register(Handler handler);
	void unregister(Handler handler);

    void setDisplayName(String name);
}
