package com.belrino.tiger.message;

import com.tormerio.app.analytics.AnalyticsTracker;
import com.belrino.tiger.api.IMessage;
import com.belrino.tiger.api.IMessage.ContentType;
import com.belrino.tiger.api.IMessageAudioContent;
import com.belrino.tiger.api.IPhoneMgr;
import com.belrino.tiger.utils.FlurryRecorder;

/**
 * Static helpers that build one FlurryRecorder per event. All parameters go under a single event
 * name and are committed together once.
 */
public class MessageFlurryRecorder {

    /**
     * this method is used to record the message received flurry.
     *
     * @param messageType the message type
     * @param mediaType   the media type
     */
    public static void recordMessageReceivedFlurry(String messageType, String mediaType) {
        FlurryRecorder recorder = new FlurryRecorder();
        recorder.addFlurry("Message_Received", "MessageType", messageType);
        recorder.addFlurry("Message_Received", "MediaType", mediaType);
        recorder.commit();
    }
    
    public static void recordMessageReceipt() {
        AnalyticsTracker.logEvent("Message_Receipt_Received");
    }

    /**
     * this method is used to record the message sent flurry.
     *
     * @param messageType the message type
     * @param message the all message content
     */
    public static void recordMessageSentFlurry(String messageType, IMessage message) {
        FlurryRecorder recorder = new FlurryRecorder();
        recorder.addFlurry("Message_Sent", "MessageType", messageType);
        // MediaType is the content type enum's toString, for example "AUDIO".
        recorder.addFlurry("Message_Sent", "MediaType", message.getContent().getContentType().toString());
        if (IMessage.ContentType.AUDIO == message.getContent().getContentType()) {
            // The cast relies on AUDIO content implementing IMessageAudioContent. The duration is
            // rounded to a whole number, so 4.6 is recorded as "5".
            float audioDuration = ((IMessageAudioContent)message.getContent()).getDuration();
            recorder.addFlurry("Message_Sent", "AudioLength", String.valueOf(Math.round(audioDuration)));
        }
        recorder.commit();
    }

    /**
     * this method is used to record the multi message sent flurry.
     *
     * @param message the all message content
     */
    public static void recordMultiMessageSentFlurry(MessageBase message) {

        // These labels differ from the ones used for failed sends: XMPP_TO_NUMBER is "SMS" here
        // but "GVoice" there, and SIP_TO_SIP is "Mo+" here but "SIP" there. Any other route leaves
        // MessageType null.
        String messageType = null;
        switch (message.getRouteType()) {
            case SIP_TO_SIP:
                messageType = "Mo+";
                break;
            case SIP_TO_NUMBER:
                messageType = "Mo+SMS";
                break;
            case XMPP_TO_NUMBER:
                messageType = "SMS";
                break;
            case XMPP_TO_XMPP:
                messageType = "Gtalk";
                break;
            default:
                messageType = null;
                break;
        }

        FlurryRecorder recorder = new FlurryRecorder();
        recorder.addFlurry("Message_Multi_Sent", "MessageType", messageType);
        recorder.addFlurry("Message_Multi_Sent", "MediaType", message.getContent().getContentType().toString());
        if (IMessage.ContentType.AUDIO == message.getContent().getContentType()) {
            // Here the cast is to the concrete MessageAudioContent, not to the interface.
            float audioDuration = ((MessageAudioContent)message.getContent()).getDuration();
            // Each bucket includes its upper bound: 5.0 is "0-5", 5.1 is "5-10", and 40.5 is
            // "40-60". Every duration above 40 lands in "40-60", including durations over 60.
            if (audioDuration > 0f && audioDuration <= 5f) {
                recorder.addFlurry("Message_Multi_Sent", "AudioLength", "0-5");
            } else if (audioDuration <= 10f) {
                recorder.addFlurry("Message_Multi_Sent", "AudioLength", "5-10");
            } else if (audioDuration <= 20f) {
                recorder.addFlurry("Message_Multi_Sent", "AudioLength", "10-20");
            } else if (audioDuration <= 40f) {
                recorder.addFlurry("Message_Multi_Sent", "AudioLength", "20-40");
            } else {
                recorder.addFlurry("Message_Multi_Sent", "AudioLength", "40-60");
            }
        }
        recorder.commit();
    }

    /**
     * Records the flurry count for failing to send message.
     *
     * @param message     the message that failed to be sent.
     * @param failReason The fail reason.
     */
    public static void recordSendMessageFailedFlurry(MessageBase message, String failReason) {
        String messageType = null;
        // Any route not listed leaves Type null.
        switch (message.getRouteType()) {
            case SIP_TO_SIP:
                messageType = "SIP";
                break;
            case SIP_TO_NUMBER:
                messageType = "Mo+SMS";
                break;
            case XMPP_TO_NUMBER:
                messageType = "GVoice";
                break;
            case XMPP_TO_XMPP:
                messageType = "Gtalk";
                break;
            default:
                messageType = null;
        }

        FlurryRecorder recorder = new FlurryRecorder();
        recorder.addFlurry("Message_Sent_Failed", "Reason", failReason);
        recorder.addFlurry("Message_Sent_Failed", "Type", messageType);
        recorder.addFlurry("Message_Sent_Failed", "MediaType", message.getContent().getContentType().toString());
        recorder.commit();
    }

    /**
     * Records the flurry count for failing to send message.
     *
     * @param messageType the message type
     * @param failReason The fail reason.
     * @param contentType the media type, may be null
     */
    public static void recordSendMessageFailedFlurry(String messageType, String failReason,ContentType contentType) {
        FlurryRecorder recorder = new FlurryRecorder();
        recorder.addFlurry("Message_Sent_Failed", "Reason", failReason);
        recorder.addFlurry("Message_Sent_Failed", "Type", messageType);
        // contentType may be null; in that case the MediaType parameter is not added at all.
        if(contentType != null) {
        	recorder.addFlurry("Message_Sent_Failed", "MediaType", contentType.toString());
        }
        recorder.commit();
    }

    /**
     * Records the flurry count for failing to receive message.
     *
     * @param message     the message that failed to be received.
     * @param failReason The fail reason.
     */
    public static void recordReceiveMessageFailedFlurry(MessageBase message, String failReason) {
        // A SIP phone gives "SIP". Otherwise a remote name containing "@" gives "Gtalk", and
        // anything else, such as a phone number, gives "GVoice".
        String messageRemoteName = IPhoneMgr.PhoneType.SIP_PHONE == message.getPhoneType() ? "SIP" : (message.getRemoteName().contains("@") ? "Gtalk" : "GVoice");

        FlurryRecorder recorder = new FlurryRecorder();
        recorder.addFlurry("Message_Received_Failed", "Reason", failReason);
        recorder.addFlurry("Message_Received_Failed", "Type", messageRemoteName);
        recorder.commit();
    }

    /**
     * This method records the message with ad info sent flurry.
     *
     * @param messageType the message type
     * @param mediaType   the media type
     */
    public static void recordSendMessageWithAdFlurry(String messageType, String mediaType) {
        FlurryRecorder recorder = new FlurryRecorder();
        recorder.addFlurry("MessageWithAd_Sent", "MessageType", messageType);
        recorder.addFlurry("MessageWithAd_Sent", "MediaType", mediaType);
        recorder.commit();
    }

    /**
     * Records the retry count of a successful multimedia upload or download.
     *
     * @param isUpload is upload or download
     * @param retryCount the count of retries
     */
    public static void recordSuccessMultiMediaMessageRetryCount(boolean isUpload, int retryCount) {
        // The event name depends on the direction. The retry count is sent as a decimal string.
        String eventName = isUpload ? "Message_Multi_Media_Upload_Success" : "Message_Multi_Media_Download_Success";
        FlurryRecorder recorder = new FlurryRecorder();
        recorder.addFlurry(eventName, "RetryCount", String.valueOf(retryCount));
        recorder.commit();
    }
}
