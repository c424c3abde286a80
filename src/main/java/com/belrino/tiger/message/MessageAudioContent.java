/*
 * Keeps an audio message's fields in a single JSONObject: the local path, duration, the path of
 * the transferred M4A copy, the upload's remote path and the web URL. Setters write keys into that
 * object and getters read them back with opt lookups, so a key that was never set reads as an
 * empty string, or as NaN for the duration. The processor fills in the remote path or web URL
 * after an upload and the local path after a download, and toString yields the JSON text of the
 * whole object.
 */
package com.belrino.tiger.message;

import com.belrino.tiger.api.IMessage;
import com.belrino.tiger.api.IMessageAudioContent;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageAudioContent implements  IMessageAudioContent
{
    /**
     * These are the JSON field names. createSendContent in the processor writes "remotePath" and
     * "duration" as literal strings, so renaming the constants changes the stored content but not
     * the SIP-to-SIP payload.
     */
    public static final String MESSAGE_CONTENT_KEY_WEB_URL = "webUrl";
    public static final String MESSAGE_CONTENT_KEY_LOCAL_PATH = "localPath";
    public static final String MESSAGE_CONTENT_KEY_REMOTE_PATH = "remotePath";
    public static final String MESSAGE_CONTENT_KEY_LOCAL_PATH_M4A = "localPath_m4a";
    public static final String MESSAGE_CONTENT_KEY_DURATION = "duration";

    /**
     * The processor appends these suffixes and the extension to a millisecond timestamp to name
     * files in the audio folder, e.g. <millis>_a for a downloaded file.
     */
    public static final String AUDIO_LOCAL_PATH_M4A_FILE_NAME_EXT = "m4a";
    public static final String AUDIO_LOCAL_PATH_AAC_SUFFIX = "_aac";
    public static final String AUDIO_LOCAL_PATH_SUFFIX = "_a";
    public static final String AUDIO_REMOTE_PATH_SUFFIX = "_ra";

	private JSONObject jsonContent;

	/**
	 * If fDuration is NaN or infinite, put throws and the exception is only printed. The object
	 * then holds the local path but no duration, and getDuration reports NaN.
	 */
	public MessageAudioContent(String strFilePath, float fDuration)
    {
		try
        {
			jsonContent = new JSONObject();

			jsonContent.put(MESSAGE_CONTENT_KEY_LOCAL_PATH, strFilePath);
			jsonContent.put(MESSAGE_CONTENT_KEY_DURATION, fDuration);
		}
        catch (JSONException e)
        {
			e.printStackTrace();
		}
	}

	/**
	 * Wraps the given object without copying it, so every setter below also changes the caller's
	 * JSONObject.
	 */
	public MessageAudioContent(JSONObject jsonContent)
    {
        this.jsonContent = jsonContent;
	}

    @Override
    public IMessage.ContentType getContentType()
    {
        return IMessage.ContentType.AUDIO;
    }

	/**
	 * Returns false only when put throws JSONException; the other boolean setters follow the same
	 * pattern.
	 */
	public boolean setWebUrl(String strUrlTemplate)
    {
        boolean bResult = false;

        try
        {
            jsonContent.put(MESSAGE_CONTENT_KEY_WEB_URL, strUrlTemplate);
            bResult = true;
        }
        catch (JSONException ex)
        {
            ex.printStackTrace();
        }

        return bResult;
	}

	public String getWebUrl()
    {
		return jsonContent.optString(MESSAGE_CONTENT_KEY_WEB_URL);
	}

	public boolean setFilePath(String strFilePath)
    {
        boolean bResult = false;

        try
        {
            jsonContent.put(MESSAGE_CONTENT_KEY_LOCAL_PATH, strFilePath);
            bResult = true;
        }
        catch (JSONException ex)
        {
            ex.printStackTrace();
        }

        return bResult;
	}

    public boolean setTransferedFilePath(String strFilePath)
    {
        boolean bResult = false;

        try
        {
            jsonContent.put(MESSAGE_CONTENT_KEY_LOCAL_PATH_M4A, strFilePath);
            bResult = true;
        }
        catch (JSONException ex)
        {
            ex.printStackTrace();
        }

        return bResult;
    }

	public boolean setRemotePath(String strPath)
    {
        boolean bResult = false;

        try
        {
            jsonContent.put(MESSAGE_CONTENT_KEY_REMOTE_PATH, strPath);
            bResult = true;
        }
        catch (JSONException ex)
        {
            ex.printStackTrace();
        }

        return bResult;
	}

	public void setDuration(float fDuration)
    {
        try
        {
            jsonContent.put(MESSAGE_CONTENT_KEY_DURATION, fDuration);
        }
        catch (JSONException ex)
        {
            ex.printStackTrace();
        }
	}

    @Override
    public float getDuration()
    {
        // optDouble yields NaN when the key is missing or not numeric, and prepareMessageInfo and
        // download treat that as invalid content.
        return (float) jsonContent.optDouble(MESSAGE_CONTENT_KEY_DURATION);
    }

    @Override
	public String getFilePath()
    {
		return jsonContent.optString(MESSAGE_CONTENT_KEY_LOCAL_PATH);
	}

    public String getTransferedFilePath()
    {
        return jsonContent.optString(MESSAGE_CONTENT_KEY_LOCAL_PATH_M4A);
    }

    @Override
    public String getRemotePath()
    {
        return jsonContent.optString(MESSAGE_CONTENT_KEY_REMOTE_PATH);
    }

    @Override
    public String toString()
    {
        return jsonContent.toString();
    }

}
