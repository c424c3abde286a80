/*
 * Content of a sticker message, kept as a JSONObject with type, version, name and a nested size
 * object holding width and height. The getters read from that object and fall back to 0 or null,
 * printing a stack trace when a key is missing. toString returns the JSON text, which
 * MessageStickerProcessor sends as the message body.
 */
package com.belrino.tiger.message;

import com.belrino.tiger.api.IMessage;
import com.belrino.tiger.api.IMessageStickerContent;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageStickerContent implements IMessageStickerContent {
    
    public static final String TypeKey = "EmoticonType";
    
    public static final String VersionKey = "EmoticonVersion";
    
    public static final String NameKey = "EmoticonName";
    
    public static final String SizeKey = "EmoticonSize";
    
    public static final String SizeWidthKey = "Width";
    
    public static final String SizeHeightKey = "Height";
    
    private JSONObject jsonContent;
    
    public MessageStickerContent(int type, String version, String name, int width, int height) {
        jsonContent = new JSONObject();
        try {
            if (jsonContent != null) {
                jsonContent.put(TypeKey, type);
                jsonContent.put(VersionKey, version);
                jsonContent.put(NameKey, name);
                
                // Width and height are nested under EmoticonSize rather than at the top level, and
                // getSize reads them back from there.
                JSONObject size = new JSONObject();
                size.put(SizeWidthKey, width);
                size.put(SizeHeightKey, height);
                jsonContent.put(SizeKey, size);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Keeps the given object as its backing store, so later changes to it show through the
     * getters. A null argument makes the getters and toString throw NullPointerException, since
     * only JSONException is caught.
     */
    public MessageStickerContent(JSONObject jsonContent) {
        this.jsonContent = jsonContent;
    }
    
    /**
     * Returns null when EmoticonSize is missing or is not an object, and the getters then report
     * 0.
     */
    private JSONObject getSize() {
        JSONObject jsonObject = null;
        try {
            jsonObject = jsonContent.getJSONObject(SizeKey);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }
    
    @Override
    public IMessage.ContentType getContentType() {
        return IMessage.ContentType.STICKER;
    }
    
    @Override
    public int getHeight() {
        int height = 0;
        JSONObject size = getSize();
        if (size != null) {
            try {
                height = size.getInt(SizeHeightKey);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return height;
    }
    
    public String getStickerName() {
        String name = null;
        try {
            name = jsonContent.getString(NameKey);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        return name;
    }
    
    @Override
    public String getStickerPath() {
        String path = null;
        String name = getStickerName();
        // The path is derived from the name alone. For example, the name smile gives
        // smile/smile.png, and a missing name gives null.
        path = name == null ? null : name + "/" + name + ".png";
        return path;
    }
    
    @Override
    public int getWidth() {
        int width = 0;
        JSONObject size = getSize();
        if (size != null) {
            try {
                width = size.getInt(SizeWidthKey);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return width;
    }
    
    @Override
    public String toString() {
        return jsonContent.toString();
    }
}
