/*
 * Base class for sending a message of one content type. It holds the context, the message, a
 * handler and an optional completion listener. preProcess stores the message in the database
 * before sending, and subclasses supply the localization key and the text to send.
 * updateSendResult records the outcome, or retries the database insert when the message still
 * lacks a positive id.
 */
package com.belrino.tiger.message;

import android.content.Context;
import android.os.Handler;

import com.tormerio.sync.Logger;
import com.belrino.tiger.api.IMessage;

import java.util.UUID;

public abstract class MessageProcessor {
    
    public final static String VALUE_EXTERNAL_TYPE = "external";
    
    public final static String VALUE_INTERNAL_TYPE = "internal";
    
    protected Context context;
    
    protected Handler handler;
    
    protected MessageBase msg;
    
    protected IMessageSendingListener listener;
    
    public MessageProcessor(Context context, MessageBase message, Handler handler) {
        this.context = context;
        this.msg = message;
        this.handler = handler;
    }
    
    public abstract String getLocKey();
    
    /**
     * Defaults to no second localization argument. The text and sticker processors return their
     * content.
     */
    public String getSecondLocArg() {
        return null;
    }
    
    /**
     * A negative id means the message has not been stored yet. The method gives it a new random
     * session id and inserts it, then returns true only if the id is non-negative afterwards.
     */
    protected boolean insertMessageToDB() {
        if (msg.getId() < 0) {
            // Each insert attempt draws a new UUID, so a retry from updateSendResult replaces any
            // session id set before.
            String sessionId = UUID.randomUUID().toString();
            msg.setSessionId(sessionId);
            MessageMgr.getInstance().insertMessage(msg);
        }
        
        if (msg.getId() < 0) {
            Logger.debug("saveMessage(), message id in db is invalid");
            return false;
        } else {
            return true;
        }
        
    }
    
    /**
     * process all the things that need to be done before send
     * @return whether all the pre process have been finished successfully
     */
    public boolean preProcess() {
        return insertMessageToDB();
    }

    /**
     * Prepare the info of the message to be sent
     */
    public abstract String prepareMessageInfo();
    
    public void setListener(IMessageSendingListener listener) {
        this.listener = listener;
    }
    
    protected void updateSendResult(MessageBase msg, IMessage.MessageState msgState) {
        Logger.debug("updateSendResult(), msg = " + msg + ", msg state = " + msgState);
        // Only a positive id gets the new state. Otherwise msgState is not recorded, and
        // insertMessageToDB acts on this processor's own msg field, not on the msg argument.
        if (msg.getId() > 0) {
            msg.setMessageState(msgState);            
            MessageMgr.getInstance().updateMessageState(msg.getId(), msg.isOutgoing, msg.getRouteType(), msgState);
        } else {
            //retry insert into db.
            insertMessageToDB();
        }
    }

    public interface IMessageSendingListener {
        public void onMessageSendingFinished(String messageId);
    }
}
