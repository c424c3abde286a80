/*
 * Extends AdSlot with what AdProvider needs to show, then dismiss, an ad.
 */
package com.d.a.display;

import android.os.Handler;
import android.view.ViewGroup;

import com.mobile.ads.core.Ad;

public class AdDisplay extends AdSlot
{

	public AdDisplayType displayType;

	public ViewGroup container;
	public Ad adapter;
	public Handler handler;
}
