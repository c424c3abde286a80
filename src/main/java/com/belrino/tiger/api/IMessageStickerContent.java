package com.belrino.tiger.api;

/**
 * Sticker payload: its size and a single sticker path.
 */
public abstract interface IMessageStickerContent
        extends IMessageContent
{
    public abstract int getWidth();

    public abstract int getHeight();

    public abstract String getStickerPath();
}
