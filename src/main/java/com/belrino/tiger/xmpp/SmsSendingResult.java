/*
 * Outcome classes of one send; sendBackgroundSms uses them to choose retries.
 */
package com.belrino.tiger.xmpp;

enum SmsSendingResult {
	SUCCESS,
	FAILURE,
	TIME_OUT,
	SERVER_INTERNAL_ERROR,
	DESTINATION_NOT_SUPPORT,
	SMS_LIMIT,
}
