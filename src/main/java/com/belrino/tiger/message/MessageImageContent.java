/*
 * Keeps an image message's data in a single JSONObject: an origin URI and a web URL at the top
 * level, plus two nested objects, fullImage and thumbnail, each holding localPath, remotePath,
 * width and height. Public getters and setters choose the nested key and hand off to private
 * helpers that read it or create it on demand. Setters return false instead of throwing when a
 * JSON write fails, and getters return null, 0 or "" for absent data. toString returns the JSON
 * text, so parsing that text into a JSONObject and passing it to the first constructor restores
 * the same content.
 */
package com.belrino.tiger.message;

import android.net.Uri;
import android.text.TextUtils;

import com.belrino.tiger.api.IMessage.ContentType;
import com.belrino.tiger.api.IMessageImageContent;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageImageContent implements IMessageImageContent
{
	public static final String MESSAGE_CONTENT_KEY_ORIGIN_PATH = "originPath";
	public static final String MESSAGE_CONTENT_KEY_FULL_IMAGE = "fullImage";
	public static final String MESSAGE_CONTENT_KEY_LOCAL_PATH = "localPath";
	public static final String MESSAGE_CONTENT_KEY_REMOTE_PATH = "remotePath";
	public static final String MESSAGE_CONTENT_KEY_WIDTH = "width";
	public static final String MESSAGE_CONTENT_KEY_HEIGHT = "height";
	public static final String MESSAGE_CONTENT_KEY_THUMBNAIL = "thumbnail";
	public static final String MESSAGE_CONTENT_KEY_WEB_URL = "webUrl";
	
	public static final String FULL_IMAGE_LOCAL_PATH_SUFFIX = "_o";
	public static final String FULL_IMAGE_REMOTE_PATH_SUFFIX = "_ro";
	public static final String THUMBNAIL_LOCAL_PATH_SUFFIX = "_t";
	public static final String THUMBNAIL_REMOTE_PATH_SUFFIX = "_rt";

	/**
	 * Sole state of this content; every getter and setter goes through this object, so toString
	 * reflects all changes made so far.
	 */
	private JSONObject jsonContent;

	public MessageImageContent(JSONObject jsonContent)
	{
		// Keeps the caller's object itself rather than a copy, so later changes through either
		// reference are shared.
		this.jsonContent = jsonContent;
	}

	public MessageImageContent(Uri originPath) {
		jsonContent = new JSONObject();
		try {
			// originPath must be non-null, since toString() is called on it; if the put fails, the
			// content stays empty and getOriginFilePath returns null.
			jsonContent.put(MESSAGE_CONTENT_KEY_ORIGIN_PATH, originPath.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads one integer from a nested object and returns 0 when the object or the field is absent
	 * or not numeric. For example, with {"thumbnail":{"width":120}}, getThumbnailWidth gives 120
	 * and getThumbnailHeight gives 0.
	 */
	private synchronized int getImageSize(String key1, String key2)
	{
		int size = 0;
		JSONObject imageObject = jsonContent.optJSONObject(key1);
		if (imageObject == null)
		{
			return size;
		}

		size = imageObject.optInt(key2);

		return size;
	}

	/**
	 * Returns null when the nested object or its localPath entry is missing, because getJSONObject
	 * and getString throw and the exception is caught and printed.
	 */
	private String getLocalImagePath(JSONObject jsonContent, String key)
	{
		String localPath = null;
		try
		{
			JSONObject jsonObject = jsonContent.getJSONObject(key);
			localPath = jsonObject.getString(MESSAGE_CONTENT_KEY_LOCAL_PATH);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		return localPath;
	}

	/**
	 * Same lookup as getLocalImagePath, but for remotePath; null when absent.
	 */
	private String getRemoteImagePath(JSONObject jsonContent, String key)
	{
		String remotePath = null;
		try
		{
			JSONObject jsonObject = jsonContent.getJSONObject(key);
			remotePath = jsonObject.getString(MESSAGE_CONTENT_KEY_REMOTE_PATH);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		return remotePath;
	}

	/**
	 * Creates and attaches the nested object on first use, then writes width and height into it.
	 * Fields already there, such as the paths, are kept. Returns true only if both writes succeed.
	 */
	private synchronized boolean setImageSize(String key, int width, int height)
	{
		boolean result = false;
		JSONObject imageObject = jsonContent.optJSONObject(key);
		if (imageObject == null)
		{
			imageObject = new JSONObject();
			try
			{
				jsonContent.put(key, imageObject);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
				return result;
			}
		}

		try
		{
			imageObject.put(MESSAGE_CONTENT_KEY_WIDTH, width);
			imageObject.put(MESSAGE_CONTENT_KEY_HEIGHT, height);
			result = true;
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Same create-on-demand pattern as setImageSize, writing only localPath, so the size and
	 * remote path already stored survive.
	 */
	private synchronized boolean setLocalImagePath(String key, String localPath)
	{
		boolean result = false;
		JSONObject jsonObject = jsonContent.optJSONObject(key);
		if (jsonObject == null)
		{
			jsonObject = new JSONObject();
			try
			{
				jsonContent.put(key, jsonObject);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
				return result;
			}
		}

		try
		{
			jsonObject.put(MESSAGE_CONTENT_KEY_LOCAL_PATH, localPath);
			result = true;
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Writes only remotePath into the nested object, creating it first if needed; the local path
	 * and size are left as they were.
	 */
	private synchronized boolean setRemoteImagePath(String key, String remotePath)
	{
		boolean result = false;
		JSONObject jsonObject = jsonContent.optJSONObject(key);
		if (jsonObject == null)
		{
			jsonObject = new JSONObject();
			try
			{
				jsonContent.put(key, jsonObject);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
				return result;
			}
		}

		try
		{
			jsonObject.put(MESSAGE_CONTENT_KEY_REMOTE_PATH, remotePath);
			result = true;
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		return result;
	}

	@Override
	public ContentType getContentType() {
		return ContentType.IMAGE;
	}

	@Override
	public Uri getOriginFilePath() {
		// optString yields "" for a missing key, and that is returned as null rather than parsed
		// into an empty Uri.
		String originPath  = jsonContent.optString(MESSAGE_CONTENT_KEY_ORIGIN_PATH);
		if (TextUtils.isEmpty(originPath)) {
			return null;
		}

		return Uri.parse(originPath);
	}

	@Override
	public String getPhotoFilePath() {
		String key = MESSAGE_CONTENT_KEY_FULL_IMAGE;
		return getLocalImagePath(jsonContent, key);
	}

	@Override
	public int getPhotoHeight() {
		String key1 = MESSAGE_CONTENT_KEY_FULL_IMAGE;
		String key2 = MESSAGE_CONTENT_KEY_HEIGHT;
		return getImageSize(key1, key2);
	}

	@Override
	public String getPhotoRemotePath() {
		String key = MESSAGE_CONTENT_KEY_FULL_IMAGE;
		return getRemoteImagePath(jsonContent, key);
	}

	@Override
	public int getPhotoWidth() {
		String key1 = MESSAGE_CONTENT_KEY_FULL_IMAGE;
		String key2 = MESSAGE_CONTENT_KEY_WIDTH;
		return getImageSize(key1, key2);
	}

	@Override
	public String getThumbnailFilePath() {
		String key = MESSAGE_CONTENT_KEY_THUMBNAIL;
		return getLocalImagePath(jsonContent, key);
	}

	@Override
	public int getThumbnailHeight() {
		String key1 = MESSAGE_CONTENT_KEY_THUMBNAIL;
		String key2 = MESSAGE_CONTENT_KEY_HEIGHT;
		return getImageSize(key1, key2);
	}

	@Override
	public String getThumbnailRemotePath() {
		String key = MESSAGE_CONTENT_KEY_THUMBNAIL;
		return getRemoteImagePath(jsonContent, key);
	}

	@Override
	public int getThumbnailWidth() {
		String key1 = MESSAGE_CONTENT_KEY_THUMBNAIL;
		String key2 = MESSAGE_CONTENT_KEY_WIDTH;
		return getImageSize(key1, key2);
	}

	/**
	 * The full-image and thumbnail setters differ only in the nested key, so either set of fields
	 * can be filled independently and in any order.
	 */
	public boolean setPhotoFilePath(String path) {
		String key = MESSAGE_CONTENT_KEY_FULL_IMAGE;
		return setLocalImagePath(key, path);
	}

	public boolean setPhotoRemotePath(String path) {
		String key = MESSAGE_CONTENT_KEY_FULL_IMAGE;
		return setRemoteImagePath(key, path);
	}

	public boolean setPhotoSize(int width, int height) {
		String key = MESSAGE_CONTENT_KEY_FULL_IMAGE;
		return setImageSize(key, width, height);
	}

	public boolean setThumbnailFilePath(String path) {
		String key = MESSAGE_CONTENT_KEY_THUMBNAIL;
		return setLocalImagePath(key, path);
	}

	public boolean setThumbnailRemotePath(String path) {
		String key = MESSAGE_CONTENT_KEY_THUMBNAIL;
		return setRemoteImagePath(key, path);
	}

	public boolean setThumbnailSize(int width, int height) {
		String key = MESSAGE_CONTENT_KEY_THUMBNAIL;
		return setImageSize(key, width, height);
	}

	@Override
	public String toString() {
		return jsonContent.toString();
	}

	public boolean setWebUrl(String url) {
		// Stored at the top level, not inside fullImage or thumbnail; with org.json, a null url
		// removes the key instead of storing a value.
		boolean result = false;
		try {
			jsonContent.put(MESSAGE_CONTENT_KEY_WEB_URL, url);
			result = true;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	public String getWebUrl() {
		// Returns "" rather than null when no web URL has been set.
		return jsonContent.optString(MESSAGE_CONTENT_KEY_WEB_URL);
	}
}
