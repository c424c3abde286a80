/*
 * Plain data holder for one loaded ad, with its content, config, priority and timing; AdDisplay
 * builds on it.
 */
package com.d.a.display;

import com.ads.sdk.data.AdData;

public class AdSlot
{

	public String adContent;
	public AdData config;
	public int priority;
	public long loadTime;

	public long expireTime;
	public String adId;
	public String adUrl;
	
	public AdSlot () {}

	/**
	 * Sets only priority, loadTime and config; expireTime, adId, adUrl and adContent stay zero or
	 * null, and expireTime changes only through setExpireTime.
	 */
	public AdSlot (int priority, long time, AdData config)
	{
		this.priority = priority;
		this.loadTime = time;
		this.config = config;
	}

	public long getExpireTime() 
	{
		return expireTime;
	}

	public void setExpireTime (long expireTime) 
	{
		this.expireTime = expireTime;
	}
}
