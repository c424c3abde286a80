/*
 * Stages and outcomes an authentication flow can report, from auth results to webview and cookie
 * events.
 */
package com.tormerio.account.model;

public enum AuthEvent {
	UNKNOWN,
	AUTH_SUCCEEDED,
	AUTH_FAILED,
	FETCH_TPINFO_SUCCEEDED,
	FETCH_TPINFO_FAILED,
	WEBVIEW_START_LOAD,
	WEBVIEW_FINISH_LOAD,
	WEBVIEW_FAIL_LOAD,
	PHONE_VERIFY_CODE_READY,
	FETCH_COOKIE_SUCCEEDED,
	FETCH_COOKIE_FAILED
}
