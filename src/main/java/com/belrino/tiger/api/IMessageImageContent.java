/*
 * Image message payload exposing a photo and a thumbnail. Each has a local path, a remote path, a
 * width and a height, and the payload also carries an origin Uri.
 */
package com.belrino.tiger.api;

import android.net.Uri;

public abstract interface IMessageImageContent
        extends IMessageContent
{
    public abstract String getPhotoFilePath();

    public abstract String getPhotoRemotePath();

    public abstract int getPhotoWidth();

    public abstract int getPhotoHeight();

    public abstract Uri getOriginFilePath();

    public abstract String getThumbnailFilePath();

    public abstract String getThumbnailRemotePath();

    public abstract int getThumbnailWidth();

    public abstract int getThumbnailHeight();
}
