package com.belrino.tiger.api;

/**
 * Plain-text payload.
 */
public abstract interface IMessageTextContent
        extends IMessageContent
{
    public abstract String getText();
}
