/*
 * Expands ^{NAME,default} macros in ad text, using the current location, the network type, an SD
 * value and a caller-supplied map. substituteWithLocation builds an optional GeoPoint from the
 * settings' location provider and hands it to substitute, which rewrites the string one macro at a
 * time. The compiled pattern is cached in a static field that every call shares.
 */
package com.d.a.display.support;

import android.location.Location;

import com.ads.sdk.AdSettings;
import com.torroza.ads.LocationProvider;
import com.mobile.ads.core.AdManager;
import com.mobile.ads.core.Logger;
import com.ads.sdk.core.SdProvider;
import com.ads.sdk.data.AdConfig;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MacroProcessor
{

	public static String getVersion ()
	{
		return "1";
	}

	/**
	 * Compiled on the first substitute call and reused after that.
	 */
	static Pattern macroPattern;

	/**
	 * With no provider or no location, the GeoPoint stays null, so LAT and LNG keep their default
	 * text.
	 */
	public static String substituteWithLocation (String input, HashMap props)
	{
		LocationProvider location = AdSettings.getLocationProvider ();

		Location loc = null;
		if (location != null)
		{
			loc = location.getLocation ();
		}
		GeoPoint gp = null;
		if (loc != null)
		{
			gp = new GeoPoint (loc.getLatitude (), loc.getLongitude ());
		}
		return substitute (input, gp, props);
	}

	// Replaces each ^{NAME,default} macro with its value, or with the default when none is known
	static String substitute (String input, GeoPoint gp, HashMap props)
	{
		// Read once per call, so every SD macro in the input gets the same value.
		int sd = SdProvider.getSd ();

		if (macroPattern == null)
		{
			// NAME is one or more capital letters; the default runs to the first closing brace.
			macroPattern = Pattern.compile ("\\^\\{([A-Z]+?),(.*?)\\}");
		}

		StringBuffer txt = new StringBuffer (input);
		Matcher m = macroPattern.matcher (txt);

		// find(0) searches from the start each round, and the matcher is rebuilt after each
		// replace because the buffer has changed; e.g. "a^{NET,x}b" becomes "a", then the network
		// type, then "b".
		while (m.find (0))
		{
			String macro = m.group (1);
			String val = m.group (2);

			if ("LAT".equals (macro))
			{
				if (gp != null)
					val = gp.latitude + "";
			}

			else if ("LNG".equals (macro))
			{
				if (gp != null)
					val = gp.longitude + "";
			}

			else if ("NET".equals (macro))
			{
				val = AdManager.getNetworkType () + "";
			}

			else if ("SD".equals (macro))
			{
				// Values above AdConfig.getMaxSd() are written as 0, so sd 9 with a max of 5 gives
				// "0".
				if (sd > AdConfig.getMaxSd ())
					sd = 0;
				val = sd + "";
			}

			else
			{
				// Only RID reads props; any other name, such as ^{FOO,bar}, and a RID with no map
				// entry keep their default text.
				if (props != null)
				{
					String adBundleId = (String) props.get ("RID");
					if ("RID".equals (macro))
					{
						if (adBundleId != null)
						{
							val = adBundleId + "";
						}
					}
				}
			}

			if (val == null)
			{
				val = "";
			}
			txt.replace (m.start (), m.end (), "" + val);
			m = macroPattern.matcher (txt);
		}

		Logger.verbose ("string after macro sub: " + txt);

		return txt.toString ();
	}
}
