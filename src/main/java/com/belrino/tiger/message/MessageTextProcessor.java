/*
 * Send processor for text messages. It reads its localization key from the engine configuration
 * and sends the content text. For the SIP_TO_NUMBER route it appends a signature to the text
 * first.
 */
package com.belrino.tiger.message;

import android.content.Context;
import android.os.Handler;

import com.belrino.tiger.api.HSConfigContainer;
import com.belrino.tiger.api.IMessageTextContent;
import com.belrino.tiger.api.IPhoneMgr;
import com.belrino.tiger.phone.EngineTigerImpl;

public class MessageTextProcessor extends MessageProcessor {
    
    private static final String MESSAGE_LOC_KEY_TEXT_DEFAULT = "TextPush";
    
    public MessageTextProcessor(Context context, MessageBase message, Handler handler) {
        super(context, message, handler);
    }
    
    @Override
    public String getLocKey() {
        // Falls back to TextPush when the configuration has no value for the text key.
        String locKey = EngineTigerImpl.getInstance().getConfig().getString(HSConfigContainer.HSConfigKey.SIP_MESSAGE_TEXT_LOC_KEY, MESSAGE_LOC_KEY_TEXT_DEFAULT);

        return locKey ;
    }
    
    @Override
    public String getSecondLocArg() {
        // Uses the raw text without the signature, even on the SIP_TO_NUMBER route.
        return ((IMessageTextContent) msg.getContent()).getText();
    }
    
    @Override
    public String prepareMessageInfo() {
        // if this message is Offline Message (SIP to number), we add message signature before send it.
        // other wise, just send it!
        String originText = ((IMessageTextContent) msg.getContent()).getText();
        String messageInfo = null;
        // Only the SIP_TO_NUMBER route gets a signature. Every other route sends the text
        // unchanged.
        if (IPhoneMgr.RouteType.SIP_TO_NUMBER == msg.getRouteType()) {
            messageInfo = MessageUtils.addSipToNumberMessageSignature(originText);
        } else {
            messageInfo = originText;
        }
        return messageInfo;
    }
    
}
