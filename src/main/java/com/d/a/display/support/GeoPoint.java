package com.d.a.display.support;

/**
 * A convenience class to hold geographic coordinates.
 */
public class GeoPoint
{

	/**
	 * Plain mutable fields with no range check; values are stored as given.
	 */
	public double latitude;
	public double longitude;

	/**
	 * Constructor which takes latitude and longitude in degrees.
	 */
	public GeoPoint (double latitude, double longitude)
	{
		this.latitude = latitude;
		this.longitude = longitude;
	}
}
