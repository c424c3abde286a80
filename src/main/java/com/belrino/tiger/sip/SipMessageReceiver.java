/*
 * Listens for the SIP service's messaging events and hands each one to the phone's work thread,
 * where it is dispatched by event type. Incoming payloads are decoded as plain text or JSON and
 * turned into a stored message, a media download, or, for a JSON "receipt", a read mark on
 * messages sent earlier. Success and failure reports for sent messages are matched to a local
 * message id through the phone's message sender, and the stored message state is updated. A
 * session with no local id is treated as a receipt send. The constructor registers the listener
 * and destroy unregisters it, so destroy must be called to stop callbacks.
 */
package com.belrino.tiger.sip;

import android.text.TextUtils;

import com.tormerio.sync.Logger;
import com.belrino.tiger.api.IMessage;
import com.belrino.tiger.api.IMessageContent;
import com.belrino.tiger.api.IPhoneMgr;
import com.belrino.tiger.message.MessageAudioContent;
import com.belrino.tiger.message.MessageBase;
import com.belrino.tiger.message.MessageFlurryRecorder;
import com.belrino.tiger.message.MessageImageContent;
import com.belrino.tiger.message.MessageMgr;
import com.belrino.tiger.message.MessageStickerContent;
import com.belrino.tiger.message.MessageTextContent;
import com.belrino.tiger.prov.ProvMgr;
import com.belrino.tiger.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.doubango.ngn.events.NgnEventArgs;
import org.doubango.ngn.events.NgnMessagingEventArgs;
import org.doubango.ngn.services.INgnSipService;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SipMessageReceiver implements INgnSipService.ISipEventListener {

    /**
     * Supplies the SIP engine, the work thread handler, the message sender's session maps and the
     * register used for forced re-login.
     */
    private SipPhone phone;

    public SipMessageReceiver(final SipPhone phone) {
        this.phone = phone;
        // Registration happens here and is undone only by destroy; events can arrive as soon as
        // the constructor returns.
        phone.getNgnEngine().getSipService().addListener(this);
    }

    /**
     * Copies the raw payload into a stream and decodes it to a String; returns null only if the
     * stream write throws IOException.
     */
    private String getJsonContent(final byte[] payload) {

        Logger.debug("getJsonContent()");

        String jsonStringContent = null;

        try {

            ByteArrayOutputStream os = new ByteArrayOutputStream();
            os.write(payload, 0, payload.length);
            // ByteArrayOutputStream.toString() decodes with the platform default charset.
            jsonStringContent = os.toString();

            os.close();
        }
        catch (IOException e) {

            e.printStackTrace();
            Logger.debug("getJsonContent(), IOException happens when get json string from sip pay load");
        }

        return jsonStringContent;
    }

    /**
     * Parses the whole JSON text once just to read "type"; for example {"type":"receipt",...}
     * yields "receipt". Returns null when the text is not a JSON object or the key is missing, and
     * callers treat null as a reason to drop the message.
     */
    private String getType(final String jsonContent) {

        String ret = null;

        try {

            JSONObject jsonObject = new JSONObject(jsonContent);
            ret = jsonObject.getString("type");
        }
        catch (JSONException e) {

            e.printStackTrace();
            Logger.debug("getType(), JSONException happens when get type");
        }

        return ret;
    }

    /**
     * The cast is safe only because onSipEvent posts this call just for NgnMessagingEventArgs
     * instances.
     */
    final void handleSipEvent(final String action, final NgnEventArgs args) {

        NgnMessagingEventArgs messagingEventArgs = (NgnMessagingEventArgs) args;

        Logger.debug("onReceive(), eventType = " + messagingEventArgs.eventType);

        switch (messagingEventArgs.eventType) {

            // SUCCESS and FAILURE are delivery reports for messages this side sent; OUTGOING is
            // only logged.
            case SUCCESS:
                onSentSuccessMessageReceived(messagingEventArgs);
                break;

            case FAILURE:
                onSentFailedMessageReceived(messagingEventArgs);
                break;

            case INCOMING:
                onIncomingMessageReceived(messagingEventArgs);
                break;

            case OUTGOING:
                Logger.debug("[onMessagingEvent OUTGOING]");
                break;

            default:
                break;
        }
    }

    /**
     * invoked from worker thread
     */
    private void onIncomingMessageReceived(final NgnMessagingEventArgs args) {

        // UNKNOWN stays the type unless a branch below recognises the payload, and an UNKNOWN type
        // makes both later switches do nothing.
        IMessage.ContentType msgType = IMessage.ContentType.UNKNOWN;
        JSONObject jsonMediaContent = null;
        String fromPublicId = null;
        String toPublicId = null;
        String remoteUUid = null;

        Logger.debug("onIncomingMessageReceived(), remote party = " + args.from + ", local party = " + args.to
                + ", received date = " + args.date + ", content type = " + args.contentType);

        // Messages whose local party is not a valid account name are dropped before any parsing.
        if(! Utils.isSipAccountNameValid(args.to)) {

            Logger.debug("onIncomingMessageReceived(), sip account name is not valid");
            return;
        }

        fromPublicId = Utils.getNameByPublicId(args.from);
        toPublicId = Utils.getNameByPublicId(args.to);

        Logger.debug("onIncomingMessageReceived(), from = " + fromPublicId + ", to = " + toPublicId);

        // For plain text, the whole payload becomes the "text" field; there is no message id, so
        // remoteUUid stays null and no session id is set later.
        if("text/plain".equals(args.contentType)) {

            String content = getJsonContent(args.payload);
            jsonMediaContent = new JSONObject();

            try {
                jsonMediaContent.put("text", content);
            }
            catch (JSONException e) {
                e.printStackTrace();
                return;
            }

            msgType = IMessage.ContentType.TEXT;
        }
        else if("application/json".equals(args.contentType) ||
                "application/json1".equals(args.contentType)) {

            // Covers both JSON content types the same way.
            String jsonContent = getJsonContent(args.payload);

            Logger.debug("onIncomingMessageReceived(), json content = " + jsonContent);

            // An empty or undecodable payload is dropped silently.
            if (TextUtils.isEmpty(jsonContent)) {

                return;
            }

            // The JSON is parsed twice: once here for the type and again below for the full
            // object.
            String type = getType(jsonContent);

            Logger.debug("onIncomingMessageReceived(), type = " + type);

            if(TextUtils.isEmpty(type)) {
                return;
            }

            JSONObject jsonMsgContent = null;
            try {
                jsonMsgContent = new JSONObject(jsonContent);
            }
            catch (JSONException e) {
                e.printStackTrace();
                Logger.debug("onIncomingMessageReceived(), failed to create jsonContent");
                return;
            }

            Logger.debug("onIncomingMessageReceived(), jsonMsgContent = " + jsonMsgContent.toString());

            // A receipt creates no message; its "fromMsgIds" array, such as ["a","b"], lists ids
            // of messages sent earlier, and each entry is converted with toString before those
            // messages are marked read.
            if(type.equals("receipt")) {

                // receive the receipt json structure message
                ArrayList<String> fromUuidList = new ArrayList<String>();

                try {
                    JSONArray array = jsonMsgContent.getJSONArray("fromMsgIds");
                    for(int index=0; index < array.length(); index++) {

                        fromUuidList.add(array.get(index).toString());
                    }
                }
                catch (JSONException e) {

                    e.printStackTrace();
                    Logger.debug("onIncomingMessageReceived(), JSONException happens when get fromMsgIds strings");
                    return;
                }

                Logger.debug("onIncomingMessageReceived(), receive receipt type message, uuid = " + fromUuidList.toString());

                // set message status
                MessageMgr.getInstance().setSentMessageRead(fromUuidList);

                // flurry recoder
                MessageFlurryRecorder.recordMessageReceipt();

                return;
            } else {

                // Maps the type string to a content type; anything it resolves to UNKNOWN is
                // dropped by the next check.
                msgType = IMessage.ContentType.get(type);

                Logger.debug("onIncomingMessageReceived(), msg content type = " + msgType.toString().toLowerCase());
            }

            if(IMessage.ContentType.UNKNOWN == msgType) {
                Logger.debug("onIncomingMessageReceived(), unknown json message received, do nothing");
                return;
            }

            String contentString = null;

            try {

                // A missing "fromMsgId" throws JSONException, so every stored JSON message carries
                // a remote id.
                remoteUUid = jsonMsgContent.getString("fromMsgId");

                // The content is read from the key equal to the lowercased content type string, so
                // the type field also names where the payload lives.
                contentString = jsonMsgContent.getString(msgType.toString().toLowerCase(Locale.ROOT));

                // Text content is a plain string wrapped as {"text": value}; every other type's
                // value must itself parse as a JSON object, or the message is dropped.
                if(IMessage.ContentType.TEXT == msgType) {

                    jsonMediaContent = new JSONObject();
                    jsonMediaContent.put("text", contentString);
                }
                else {

                    jsonMediaContent = new JSONObject(contentString);
                }
            }
            catch (JSONException e) {
                e.printStackTrace();
                Logger.debug("onIncomingMessageReceived(), JSONException happens when parse json string");
                return;
            }

            // Both the remote id and the content must be non-empty, even after parsing succeeded.
            if(TextUtils.isEmpty(remoteUUid) || TextUtils.isEmpty(contentString)) {
                Logger.debug("onIncomingMessageReceived(), message id or content from json is empty");
                return;
            }
        }
        else {

            // Other content types end up UNKNOWN, so no content object is built and nothing is
            // stored or downloaded.
            msgType = IMessage.ContentType.UNKNOWN;
            jsonMediaContent = new JSONObject();

            try {
                jsonMediaContent.put("text", String.valueOf(args.payload));
            }
            catch (JSONException e) {
                e.printStackTrace();
                return;
            }
        }

        Logger.debug("onIncomingMessageReceived(), jsonMediaContent before create MessageBase = " + jsonMediaContent.toString());

        IMessageContent msgContent = null;

        // Picks the content class from the type; UNKNOWN leaves msgContent null.
        switch (msgType) {

            case AUDIO:
                msgContent = new MessageAudioContent(jsonMediaContent);
                break;

            case IMAGE:
                msgContent = new MessageImageContent(jsonMediaContent);
                break;

            case TEXT:
                msgContent = new MessageTextContent(jsonMediaContent);
                break;

            case STICKER:
                msgContent = new MessageStickerContent(jsonMediaContent);
                break;

            case UNKNOWN:
            default:
                // NO-OP, do nothing
                break;
        }

        // create common message part
        MessageBase messageBase = new MessageBase(IPhoneMgr.PhoneType.SIP_PHONE,
                               IPhoneMgr.RouteType.SIP_TO_SIP, fromPublicId, toPublicId,
                               msgContent, false, IMessage.MessageState.RECEIVING, 0);

        // The date header is converted to UTC, and only a positive result overrides the received
        // time set at construction.
        if(!TextUtils.isEmpty(args.date)) {

            long receivedTime = Utils.getUTCTimeFromGMT(args.date);

            if(receivedTime > 0) {

                messageBase.setReceivedTime(receivedTime);
            }
        }
        // The sender's JSON message id becomes the session id, which the duplicate check on insert
        // relies on.
        if(!TextUtils.isEmpty(remoteUUid)) {
            messageBase.setSessionId(remoteUUid);
        }

        // if it is audio or image message, download first
        switch (msgType) {

            // Image and audio messages stay RECEIVING and are passed to the download path on the
            // work thread handler instead of being inserted here.
            case IMAGE:
            case AUDIO:
                messageBase.setMessageState(IMessage.MessageState.RECEIVING);
                MessageMgr.download(messageBase, phone.getWorkThreadHandler());
                break;

            case STICKER:
            case TEXT:

                // Text and stickers need no download, so they are stored at once as SUCCESS; a
                // negative insert result is logged as a repeated uuid and ignored.
                messageBase.setMessageState(IMessage.MessageState.SUCCESS);
                if(MessageMgr.getInstance().insertMessage(messageBase) < 0) {

                    Logger.debug("onIncomingMessageReceived(), insert same uuid message failed, ignore");
                }
                else {

                    // Analytics are recorded only for messages actually inserted, so duplicates
                    // are not counted.
                    MessageFlurryRecorder.recordMessageReceivedFlurry("Mo+", messageBase.getContent().getContentType().toString());
                }
                break;

            case UNKNOWN:
            default:
                break;
        }
    }

    /**
     * invoked from worker thread
     */
    private void onSentFailedMessageReceived(final NgnMessagingEventArgs args) {

        // Maps a delivery failure onto the sent message's state, or clears pending receipt ids
        // when the session was a receipt send.
        Logger.debug("onSentFailedMessageReceived(), args phrase = " + args.phrase + ", session id = " + args.sessionId);

        // A positive id means the session belongs to a normal sent message; otherwise the session
        // may belong to a receipt send.
        long msgId = phone.getSipMessageSender().getMessageId(args.sessionId);
        Logger.debug("onSentFailedMessageReceived(), message id = " + msgId);

        if(msgId > 0) {

            // update message state
            IMessage.MessageState newMsgState = IMessage.MessageState.FAIL;
            // The route is chosen by the destination prefix: a target such as " sip:98700…" (after
            // trimming) or "sip:98800…" gives SIP_TO_NUMBER, and anything else gives SIP_TO_SIP.
            IPhoneMgr.RouteType routeType = args.to.trim().startsWith("sip:98700") || args.to.trim().startsWith("sip:98800") ? IPhoneMgr.RouteType.SIP_TO_NUMBER : IPhoneMgr.RouteType.SIP_TO_SIP;

            // With no reason phrase, the message is marked FAIL and recorded with an UNKNOWN
            // content type, skipping the phrase matching below.
            if(TextUtils.isEmpty(args.phrase)) {
                MessageFlurryRecorder.recordSendMessageFailedFlurry(IPhoneMgr.RouteType.SIP_TO_NUMBER == routeType ? "Mo+SMS" : "SIP", "Message event args phrase is empty", IMessage.ContentType.UNKNOWN);

                MessageMgr.getInstance().updateMessageState(msgId, false, routeType, IMessage.MessageState.FAIL);
                return;
            }

            // Phrases are checked in order and the first match wins; the first two branches
            // trigger account recovery but leave the state at FAIL, and the rest pick a specific
            // failure state.
            if(args.phrase.startsWith("Forbidden - Orig user not registered")) {

                phone.getSipRegister().forceLogin();
            }
            else
                if(args.phrase.startsWith("Contact Error - Contact not found on SCSCF")) {

                ProvMgr.getInstance().refreshAccount();
            }
                else if(args.phrase.contains("Does not exist anywhere - HSS User Unknown")) {

                newMsgState = IMessage.MessageState.FAIL_REMOTE_USER_INVALID;
            }
                // special handling while the balance not enough
                else if(args.phrase.contains("OCS User Unknown") || args.phrase.contains("OCS denied since user's account could not cover the requested service")) {

                newMsgState = IMessage.MessageState.FAIL_NOT_ENOUGH_CREDIT;
            }
                else if(args.phrase.contains("Country Code not support") || args.phrase.contains("OCS cannot rate the service request due to insufficient rating input")) {

                    newMsgState = IMessage.MessageState.FAIL_NOT_SUPPORT_COUNTRY;
                }
                else if(args.phrase.contains("Invalid number in tels")) {

                newMsgState = IMessage.MessageState.FAIL_INVALID_REMOTE_NUMBER;
            }

            // Runs for every non-empty phrase, including ones that match no branch, which stay
            // FAIL.
            MessageMgr.getInstance().updateMessageState(msgId, false, routeType, newMsgState);

            // The message may no longer exist, in which case the content type is recorded as null.
            IMessage message = MessageMgr.getInstance().getMessage(msgId);
            MessageFlurryRecorder.recordSendMessageFailedFlurry("SIP", args.phrase, (null == message) ? null : message.getContent().getContentType());
        }
        else {

            // receipt message send failed, just drop its uuid list
            if(phone.getSipMessageSender().getReceiptUuidList(args.sessionId) != null) {

                // A failed receipt send only forgets its pending ids; those messages are not
                // marked as receipt-sent.
                phone.getSipMessageSender().removeReceiptUuidList(args.sessionId);
            }
        }
    }

    /**
     * invoked from worker thread
     */
    private void onSentSuccessMessageReceived(final NgnMessagingEventArgs args) {

        // Marks the sent message SUCCESS, or, for a receipt send, marks its listed received
        // messages as having had their receipt sent.
        Logger.debug("onSentSuccessMessageReceived(), args = " + args.toString());

        long msgId = phone.getSipMessageSender().getMessageId(args.sessionId);

        Logger.debug("onSentSuccessMessageReceived(), session id = " + args.sessionId + ", message id = " + msgId + ", to = " + args.to);

        if(msgId > 0) {

            // update message state
            IPhoneMgr.RouteType routeType = args.to.trim().startsWith("sip:98700") || args.to.trim().startsWith("sip:98800") ? IPhoneMgr.RouteType.SIP_TO_NUMBER : IPhoneMgr.RouteType.SIP_TO_SIP;

            // The true flag goes with SUCCESS here, while both failure paths pass false.
            MessageMgr.getInstance().updateMessageState(msgId, true, routeType, IMessage.MessageState.SUCCESS);
        }
        else {

            // Unlike the failure path, the receipt id list is read but not removed here.
            ArrayList<String> uuidList = phone.getSipMessageSender().getReceiptUuidList(args.sessionId);

            if(uuidList != null) {

                MessageMgr.getInstance().setMessageReceiptSent(uuidList);
            }
        }
    }

    /**
     * invoke when destroy
     */
    public void destroy() {
        // Stops new events; runnables already posted to the work thread still run.
        phone.getNgnEngine().getSipService().removeListener(this);
    }

    @Override
    public void onSipEvent(final String action, final NgnEventArgs args) {

        // Only messaging events are handled; every other SIP action is ignored.
        if (NgnMessagingEventArgs.ACTION_MESSAGING_EVENT.equals(action)) {

            // The instanceof check also rules out null and guarantees the cast in handleSipEvent.
            if ((args != null) && (args instanceof NgnMessagingEventArgs)) {

                // Handling is moved off the SIP service's callback thread onto the phone's work
                // thread.
                phone.getWorkThreadHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        handleSipEvent(action, args);
                    }
                });
            }
        }
    }
}
