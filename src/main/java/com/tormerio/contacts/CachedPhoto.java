/*
 * Holds a contact photo's raw bytes and its decoded bitmap, kept both directly and through a
 * reference for reuse.
 */
package com.tormerio.contacts;

import android.graphics.Bitmap;

import java.lang.ref.Reference;

class CachedPhoto {
    final byte[] data;

    volatile boolean loaded;

    final int orientation;

    int decodedSampleSize;

    Bitmap bitmap;

    Reference bitmapRef;

    public CachedPhoto(byte[] data, int orientation) {
        this.data = data;
        this.loaded = true;
        this.orientation = orientation;
    }
}
