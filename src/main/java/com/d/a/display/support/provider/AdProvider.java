/*
 * Looks up prepared AdDisplay entries by ad id in the shared static adSlots map, then shows or
 * dismisses them. Both methods synchronize on the class, so a show and a dismiss never overlap.
 */
package com.d.a.display.support.provider;

import android.app.Activity;

import com.torroza.ads.AdListener;
import com.mobile.ads.core.Logger;
import com.ads.sdk.core.MraidView;
import com.d.a.display.AdDisplay;
import com.d.a.display.AdDisplayType;
import com.d.a.display.support.AdMessenger;

import java.util.HashMap;
import java.util.regex.Pattern;

public class AdProvider extends AdMessenger
{

	/**
	 * Keyed by ad id, with values that both methods cast to AdDisplay.
	 */
	public static HashMap adSlots = new HashMap<> ();

	private static Pattern pattern = null;
	private static Pattern secondaryPattern = null;

	/**
	 * Returns null for an unknown id. View hands the container to the listener, Video needs the
	 * listener to be an Activity, and Extern only returns the slot.
	 */
	public static synchronized AdDisplay show (AdListener listener, String adId)
	{

		AdDisplay adSlot;
		if ((adSlot = (AdDisplay) adSlots.get (adId)) == null)
		{
			return null;
		}

		switch (adSlot.displayType)
		{
		case View:
			listener.showAdView (adSlot.container);
			break;

		case Video:
			adSlot.adapter.setListener (listener);
			listener.setContentView (adSlot.adapter.createAction ((Activity) listener).getView ());
			break;
		}
		return adSlot;
	}

	public static synchronized void dismiss (String adId)
	{
		Logger.debug ("AdIntProv", "dismiss");

		AdDisplay display;
		if ((display = (AdDisplay) adSlots.get (adId)) != null)
		{
			// The handler is notified before any MraidView is cleared; an unknown id does nothing.
			notifyHandler (display);

			if (display.displayType == AdDisplayType.View && display.container != null && (display.container instanceof MraidView))
			{
				Logger.verbose ("MraidView clear view");
				((MraidView) display.container).clearView ();
			}
		}
	}
}
