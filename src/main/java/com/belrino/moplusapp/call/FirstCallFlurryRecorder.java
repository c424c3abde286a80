/*
 * Logs one analytics event, Setup_TestCallPage_Viewed, with the given user type under the NewUser
 * parameter.
 */
package com.belrino.moplusapp.call;

import com.belrino.tiger.utils.FlurryRecorder;

public class FirstCallFlurryRecorder
{

	public static void recordFirstCallViewed(String strUserType)
	{
		FlurryRecorder ga = new FlurryRecorder();
		ga.addFlurry("Setup_TestCallPage_Viewed", "NewUser", strUserType);
		ga.commit();
	}
	
}
