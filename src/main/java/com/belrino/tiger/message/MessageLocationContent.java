/*
 * Carries a location message as three strings, longitude, latitude and a description, and converts
 * them to and from a JSON object with those three keys. fromString parses the text that toString
 * produces. getContentType reports UNKNOWN for this content.
 */
package com.belrino.tiger.message;

import com.tormerio.sync.Logger;
import com.belrino.tiger.api.IMessage.ContentType;
import com.belrino.tiger.api.IMessageLocationContent;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageLocationContent implements IMessageLocationContent{

	private static final String LONGITUDE = "longitude";
	private static final String LATITUDE = "latitude";
	private static final String DESCRIPTION = "description";
	
	private String longitude;
	private String latitude;
	private String desc;
	
	public MessageLocationContent(String longitude, String latitude, String desc) {
		this.longitude = longitude;
		this.latitude = latitude;
		this.desc = desc;
	}
	
	
	/**
	 * Returns null instead of throwing when the text is not a JSON object or lacks any of the
	 * three keys; the failure is only logged at debug level.
	 */
	public static MessageLocationContent fromString(String content) {
		MessageLocationContent locationContent = null;
		
		try {
			JSONObject obj = new JSONObject(content);
			
			locationContent = new MessageLocationContent(obj.getString(LONGITUDE), 
					obj.getString(LATITUDE), obj.getString(DESCRIPTION));
		} catch (JSONException e) {
			Logger.debug("fromString() : " + content);
		}
		
		return locationContent;
	}
	
	@Override
	public ContentType getContentType() {
		return ContentType.UNKNOWN;
	}

	@Override
	public String getDesc() {
		return desc;
	}

	@Override
	public String getLatitude() {
		return latitude;
	}

	@Override
	public String getLongitude() {
		return longitude;
	}

	@Override
	public String toString() {
		JSONObject json = new JSONObject();
		
		try {
			// With org.json, a null field is dropped from the output by put, so fromString on the
			// resulting text returns null.
			json.put(LONGITUDE, longitude);
			json.put(LATITUDE, latitude);
			json.put(DESCRIPTION, desc);
		} catch (JSONException e) {
			Logger.debug("toString() error: [" + longitude +  ", " 
					+ latitude + "] : " + desc);
		}
		
		return json.toString();
	}

}
