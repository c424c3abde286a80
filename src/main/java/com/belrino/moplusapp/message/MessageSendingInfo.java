/*
 * Groups a local number, a remote number and a route type as plain public fields.
 */
package com.belrino.moplusapp.message;

import com.belrino.tiger.api.IPhoneMgr;

public class MessageSendingInfo {
	public String localNumber;
	public IPhoneMgr.RouteType routeType;
	public String remoteNumber;
}
