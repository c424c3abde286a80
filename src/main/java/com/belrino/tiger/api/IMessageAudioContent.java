/*
 * Audio message payload with a local file path, a remote path and a float duration.
 */
package com.belrino.tiger.api;

public abstract interface IMessageAudioContent
        extends IMessageContent
{
    public abstract String getFilePath();

    public abstract String getRemotePath();

    public abstract float getDuration();
}
