/*
 * Content of a text message, kept as a JSONObject under the key text. Unlike the sticker content,
 * toString returns the plain text rather than the JSON.
 */
package com.belrino.tiger.message;

import com.belrino.tiger.api.IMessage;
import com.belrino.tiger.api.IMessageTextContent;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageTextContent implements IMessageTextContent {
    
    public static final String MESSAGE_CONTENT_KEY_TEXT = "text";
    
    private JSONObject jsonContent;
    
    /**
     * Uses the given object directly, so changes made through setText also appear in it.
     */
    public MessageTextContent(JSONObject jsonContent) {
        this.jsonContent = jsonContent;
    }
    
    public MessageTextContent(String text) {
        jsonContent = new JSONObject();
        try {
            jsonContent.put(MESSAGE_CONTENT_KEY_TEXT, text);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    @Override
    public IMessage.ContentType getContentType() {
        return IMessage.ContentType.TEXT;
    }
    
    @Override
    public String getText() {
        // optString returns an empty string when the key is missing, so this never returns null
        // for a missing key.
        return jsonContent.optString(MESSAGE_CONTENT_KEY_TEXT);
    }

    public void setText(String text) {
        try {
            jsonContent.put(MessageTextContent.MESSAGE_CONTENT_KEY_TEXT, text);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    @Override
    public String toString() {
        return getText();
    }
    
}
