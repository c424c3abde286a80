/*
 * Location message payload whose latitude and longitude are returned as strings, alongside a
 * description string.
 */
package com.belrino.tiger.api;

public abstract interface IMessageLocationContent
        extends IMessageContent
{
    public abstract String getLatitude();

    public abstract String getLongitude();

    public abstract String getDesc();
}
