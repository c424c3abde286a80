/*
 * Base of every message payload type, which only has to report its ContentType. The nested factory
 * is where callers obtain concrete text, audio, image and sticker content, receiving it typed as
 * the API interfaces rather than the message package classes.
 */
package com.belrino.tiger.api;

import android.net.Uri;

import com.belrino.tiger.message.MessageAudioContent;
import com.belrino.tiger.message.MessageImageContent;
import com.belrino.tiger.message.MessageStickerContent;
import com.belrino.tiger.message.MessageTextContent;

public abstract interface IMessageContent
{
    public abstract IMessage.ContentType getContentType();

    /**
     * Each method builds a new content object on every call and passes its arguments to the
     * matching constructor.
     */
    public static class HSMessageContentFactory
    {
        public static IMessageTextContent createTextMessageContent(String text)
        {
            return new MessageTextContent(text);
        }

        public static IMessageAudioContent createAudioMessageContent(String audioFilePath, float duration)
        {
            return new MessageAudioContent(audioFilePath, duration);
        }

        public static IMessageImageContent createImageMessageContent(Uri photoFilePath)
        {
            return new MessageImageContent(photoFilePath);
        }

        public static IMessageStickerContent createStickerMessageContent(int packageId, String stickerFilePath, String stickerRemotePath, int stickerWidth, int stickerHeight)
        {
            return new MessageStickerContent(packageId, stickerFilePath, stickerRemotePath, stickerWidth, stickerHeight);
        }
    }
}
