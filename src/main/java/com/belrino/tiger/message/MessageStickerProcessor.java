/*
 * Send processor for sticker messages. It reads its localization key from the engine configuration
 * and sends the sticker content's JSON text.
 */
package com.belrino.tiger.message;

import android.content.Context;
import android.os.Handler;

import com.belrino.tiger.api.HSConfigContainer;
import com.belrino.tiger.api.IMessageStickerContent;
import com.belrino.tiger.phone.EngineTigerImpl;

public class MessageStickerProcessor extends MessageProcessor {
    private final static String MESSAGE_LOC_KEY_STICKER_DEFAULT = "StickerDefault";
    
    public MessageStickerProcessor(Context context, MessageBase message, Handler handler) {
        super(context, message, handler);
    }
    
    @Override
    public String getLocKey() {
        // Falls back to StickerDefault when the configuration has no value for the sticker key.
        String locKey = EngineTigerImpl.getInstance().getConfig().getString(HSConfigContainer.HSConfigKey.SIP_MESSAGE_STICKER_LOC_KEY, MESSAGE_LOC_KEY_STICKER_DEFAULT);

        return locKey ;
    }
    
    @Override
    public String getSecondLocArg() {
        // The cast requires the message content to implement IMessageStickerContent, or it throws
        // ClassCastException.
        return ((IMessageStickerContent) msg.getContent()).toString();
    }
    
    @Override
    public String prepareMessageInfo() {
        String messageInfo = ((IMessageStickerContent) msg.getContent()).toString();
        return messageInfo;
    }
    
}
