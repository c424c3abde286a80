/*
 * Checked exception that XMPPCall throws for a null or unusable connection, carrying that call.
 */
package com.belrino.tiger.xmpp;

class InvalidConnectionException extends Exception {

	final XMPPCall call;

	public InvalidConnectionException(final XMPPCall xmppCall,
			final String detailMessage) {
		super(detailMessage);
		call = xmppCall;
	}

}
