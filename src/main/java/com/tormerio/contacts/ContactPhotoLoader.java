/*
 * Loads contact photos into ImageViews through a lazily built singleton with two LRU caches sized
 * to device memory, one for raw photo bytes and one for decoded bitmaps. Waiting requests sit in a
 * map from view to photo key. On a loading message the main handler starts a HandlerThread, which
 * collects uncached requests, queries the contacts data table by id, caches the bytes and posts a
 * loaded message back. On each loaded message the main thread binds at most one ready view,
 * decoding small photos inline, and keeps posting until no request is left. The handler runs on
 * the looper of whichever thread first calls getInstance.
 */
package com.tormerio.contacts;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.provider.ContactsContract;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import com.tormerio.sync.Logger;
import com.tormerio.contacts.util.BitmapUtils;
import com.tormerio.contacts.util.ContactHelper;
import com.tormerio.contacts.util.DeviceMemory;

import java.lang.ref.SoftReference;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ContactPhotoLoader implements Handler.Callback {
    /**
     * Codes read by handleMessage: 1 starts a pass on the loader thread, and 2 binds cached photos
     * to views.
     */
    private static final int MESSAGE_REQUEST_LOADING = 1;
    private static final int MESSAGE_PHOTOS_LOADED = 2;

    static final String[] PHOTO_PROJECTION = new String[]{
            ContactsContract.Contacts._ID,
            ContactsContract.CommonDataKinds.Photo.PHOTO
    };

    /**
     * A photo of 8,192 bytes or more is never decoded on the binding path; loadInto decodes
     * smaller ones inline.
     */
    private static final int PHOTO_SIZE_THRESHOLD = 8 * 1024;
    private static final int BITMAP_CACHE_SIZE = 1728 * 1024;

    private static final int DATA_CACHE_SIZE = 2000000;

    private static final float LOW_MEM = 0.5f;

    static final String[] NO_STRINGS = new String[0];

    private static ContactPhotoLoader sInstance;

    private boolean paused;

    private boolean loadingScheduled;

    private volatile boolean enabled = true;

    final LruCache dataCache;

    final int dataCacheLimit;

    /**
     * Maps each waiting ImageView to its ContactPhotoKey. It is concurrent because the loader
     * thread reads it while the main thread removes bound views.
     */
    private final ConcurrentHashMap pendingRequests = new ConcurrentHashMap();

    final Handler handler = new Handler(this);

    private Context context;
    private LoaderThread loaderThread;

    private final LruCache bitmapCache;

    public static synchronized ContactPhotoLoader getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ContactPhotoLoader(context);
        }
        return sInstance;
    }

    /**
     * Fills cp.bitmap and a soft reference to it from the raw bytes, using a sample size computed
     * from cp.orientation and the requested width; cp.orientation holds the photo's smaller
     * dimension, as set in cachePhotoData. A soft bitmap that is still alive and was decoded at
     * the same sample size is reused without decoding. Null or empty data does nothing, and a
     * decode that hits OutOfMemoryError leaves the sample size and reference unchanged.
     */
    private static void decodeIntoEntry(CachedPhoto cp, int width) {
        int si = BitmapUtils.calculateInSampleSize(cp.orientation, width);
        byte[] scaledBitmap = cp.data;
        if (scaledBitmap != null && scaledBitmap.length != 0) {
            // Reuse the softly held bitmap when it was decoded with the same sample size
            if (si == cp.decodedSampleSize && cp.bitmapRef != null) {
                cp.bitmap = (Bitmap) cp.bitmapRef.get();
                if (cp.bitmap != null) {
                    return;
                }
            }
            try {
                Bitmap e = BitmapUtils.decodeSampledBitmap(scaledBitmap, si);
                cp.decodedSampleSize = si;
                cp.bitmap = e;
                cp.bitmapRef = new SoftReference(e);
            } catch (OutOfMemoryError e) {
            }
        }
    }

    private ContactPhotoLoader(Context context) {
        this.context = context;

        long totalMemory = DeviceMemory.getTotalMemory();

        // Devices with less than 640 MB of memory get half-sized caches
        float adjFactor = totalMemory >= 64 * 10 * 1024 * 1024 ? 1.0F : LOW_MEM;

        // Capacity is 1,769,472 at full memory and 884,736 at LOW_MEM. sizeOf counts each bitmap
        // by its size in bytes toward it.
        this.bitmapCache = new LruCache((int) (BITMAP_CACHE_SIZE * adjFactor)) {
            // For example, a 96 x 96 ARGB_8888 bitmap has 384 row bytes and weighs 36,864.
            protected int bitmapWeight(Object key, Bitmap value) {
                return value.getRowBytes() * value.getHeight();
            }

            protected void onBitmapEvicted(boolean evicted, Object key, Bitmap oldValue, Bitmap newValue) {
            }

            protected void entryRemoved(boolean evicted, Object key, Object oldValue, Object newValue) {
                this.onBitmapEvicted(evicted, key, (Bitmap) oldValue, (Bitmap) newValue);
            }

            protected int sizeOf(Object key, Object value) {
                return this.bitmapWeight(key, (Bitmap) value);
            }
        };

        // The raw-byte budget is 2,000,000 at full memory and 1,000,000 at LOW_MEM. entryWeight
        // counts each photo by its data length, and an entry with no data counts 0.
        int dataCacheSize = (int) (DATA_CACHE_SIZE * adjFactor);
        this.dataCache = new LruCache(dataCacheSize) {
            protected int entryWeight(Object key, CachedPhoto value) {
                int length = 0;
                if (value.data != null) {
                    length = value.data.length;
                }

                return length;
            }

            protected void onEntryEvicted(boolean evicted,
                                          Object key, CachedPhoto oldValue, CachedPhoto newValue) {
            }

            protected void entryRemoved(boolean evicted, Object key, Object oldValue, Object newValue) {
                this.onEntryEvicted(evicted, key, (CachedPhoto) oldValue, (CachedPhoto) newValue);
            }

            protected int sizeOf(Object key, Object value) {
                return this.entryWeight(key, (CachedPhoto) value);
            }
        };

        // Three quarters of the data budget: 1,500,000 or 750,000.
        this.dataCacheLimit = (int) (dataCacheSize * 0.75);

        Logger.debug("Cache adj: " + adjFactor);

    }

    /**
     * Stores a new entry under key that is already marked loaded; a null photo becomes an entry
     * with no data and -1 for its dimension. When force is true the decode is skipped, so the
     * bitmap is only decoded once a view needs it.
     */
    private void cachePhotoData(Object key, byte[] photoData, boolean force, int width) {
        CachedPhoto cp = new CachedPhoto(photoData, photoData == null ? -1 : BitmapUtils.getMinDimension(photoData));
        if (!force) {
            decodeIntoEntry(cp, width);
        }

        dataCache.put(key, cp);
        enabled = false;
    }

    /**
     * Runs on the loader thread and refills the four sets from scratch on each pass. A request
     * whose entry has bytes but a collected soft bitmap is decoded right here and leads to one
     * loaded message. A request with no entry, or with an unloaded one, is sorted by whichever of
     * URI, name or id it has first. A loaded entry that has no data is left alone.
     */
    private void collectPendingRequests(Set pending, Set pendingIds, Set uriRequests, Set requestedNames) {
        pending.clear();
        pendingIds.clear();
        uriRequests.clear();
        requestedNames.clear();
        boolean scheduled = false;

        for (ContactPhotoKey request : (Collection<ContactPhotoKey>) this.pendingRequests.values()) {
            CachedPhoto entry = (CachedPhoto) this.dataCache.get(request.getKey());
            if (entry != null && entry.data != null && entry.loaded && (entry.bitmapRef == null || entry.bitmapRef.get() == null)) {
                decodeIntoEntry(entry, request.getType());
                scheduled = true;
            } else if (entry == null || !entry.loaded) {
                if (request.hasUri()) {
                    uriRequests.add(request);
                } else if (request.hasName()) {
                    requestedNames.add(request.getName());
                } else {
                    pending.add(request.getId());
                    // The id is also kept as a string, so the query loop can strike off each id
                    // the provider returns.
                    pendingIds.add(String.valueOf(request.id));
                }
            }
        }

        if (scheduled) {
            this.handler.sendEmptyMessage(2);
        }

    }

    /**
     * Binds the cached photo to the view and returns true only for a loaded entry, which lets the
     * caller drop the request. With no entry it returns false. An entry without data still counts
     * as done after applyTo. When the soft bitmap is gone, a photo below PHOTO_SIZE_THRESHOLD is
     * decoded inline; a larger one returns false and waits for the loader thread to decode it.
     */
    @SuppressLint("NewApi")
    private boolean loadInto(ImageView view, ContactPhotoKey key, boolean animate) {
        CachedPhoto entry = (CachedPhoto) this.dataCache.get(key.getKey());

        if (entry == null) {
            key.applyTo(view);
            return false;
        } else if (entry.data == null) {
            key.applyTo(view);
            return entry.loaded;
        }

        Bitmap bitmap = entry.bitmapRef == null ? null : (Bitmap) entry.bitmapRef.get();
        if (bitmap == null) {
            if (entry.data.length >= PHOTO_SIZE_THRESHOLD) {
                key.applyTo(view);
                return false;
            } else {
                decodeIntoEntry(entry, key.getType());
                bitmap = entry.bitmap;
                if (bitmap == null) {
                    return false;
                }
            }
        }

        Drawable previousDrawable = view.getDrawable();
        // Cross-fades over 200 ms from the current image to the new bitmap. If the current image
        // is itself a transition, its top layer is used, so repeated binds don't nest transitions.
        if (animate && previousDrawable != null) {
            Object drawables;
            if (previousDrawable instanceof TransitionDrawable) {
                TransitionDrawable transition = (TransitionDrawable) previousDrawable;
                drawables = transition.getDrawable(transition.getNumberOfLayers() - 1);
            } else {
                drawables = previousDrawable;
            }

            BitmapDrawable b = new BitmapDrawable(context.getResources(), bitmap);
            Drawable[] drawables1 = new Drawable[]{
                    (Drawable) drawables,
                    b
            };
            TransitionDrawable transition1 = new TransitionDrawable(drawables1);
            view.setImageDrawable(transition1);
            transition1.startTransition(200);
        } else {
            view.setImageBitmap(bitmap);
        }

        // getByteCount needs API 12, so older devices skip the size test and always cache.
        // Otherwise only bitmaps under a sixth of the cache are kept, which is under 294,912 bytes
        // at full memory.
        if (Build.VERSION.SDK_INT < 12 || bitmap.getByteCount() < this.bitmapCache.maxSize() / 6) {
            this.bitmapCache.put(key.getKey(), bitmap);
        }

        // Only the strong field is dropped; the bitmap stays reachable through the soft reference
        // and, if it was cached above, through the bitmap cache.
        entry.bitmap = null;
        return entry.loaded;
    }

    /**
     * The flag merges repeated calls, so at most one loading message is queued until handleMessage
     * clears it.
     */
    private void scheduleLoading() {
        if (!this.loadingScheduled) {
            this.loadingScheduled = true;
            this.handler.sendEmptyMessage(MESSAGE_REQUEST_LOADING);
        }

    }

    /**
     * Binds at most one view per call: the first request that loadInto reports as done is removed,
     * and a new loaded message continues with the rest.
     */
    private void processLoadedPhotos() {
        Iterator i = this.pendingRequests.keySet().iterator();

        while (i.hasNext()) {
            ImageView loaded = (ImageView) i.next();
            if (this.loadInto(loaded, (ContactPhotoKey) this.pendingRequests.get(loaded), true)) {
                i.remove();
                this.handler.sendEmptyMessage(MESSAGE_PHOTOS_LOADED);
                break;
            }
        }

        // Once the iterator is exhausted (no request was done, or the done one was last), the
        // strong bitmap fields of every cached entry are cleared.
        if (!i.hasNext()) {
            this.clearCachedBitmaps();
        }

        if (!this.pendingRequests.isEmpty()) {
            this.scheduleLoading();
        }

    }

    private void clearCachedBitmaps() {
        Iterator iterator = this.dataCache.snapshot().values().iterator();

        while (iterator.hasNext()) {
            CachedPhoto photo = (CachedPhoto) iterator.next();
            photo.bitmap = null;
        }
    }

    public void startLoaderThread() {
        if (loaderThread == null) {
            loaderThread = new LoaderThread(this, context.getContentResolver());
            loaderThread.start();
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean result = true;
        switch (msg.what) {
            case MESSAGE_REQUEST_LOADING:
                Logger.debug("handleMessage(), handle MESSAGE_REQUEST_LOADING message, paused = " + paused);
                // Cleared before the pass so that a later scheduleLoading can post again.
                loadingScheduled = false;
                if (!paused) {
                    // processQueue needs a started thread, because its handler is built on that
                    // thread's looper.
                    startLoaderThread();
                    loaderThread.processQueue();
                }
                break;
            case MESSAGE_PHOTOS_LOADED:
                Logger.debug("handleMessage(), handle MESSAGE_PHOTOS_LOADED message, paused = " + paused);
                if (!paused) {
                    processLoadedPhotos();
                }
                break;
            // Unknown codes return false, so the Handler falls back to its own handleMessage.
            default:
                result = false;
                break;
        }
        return result;
    }

    /**
     * Reads the photos of the pending requests by photo id from the contacts provider, off the
     * main thread, and tells the loader's handler when they are cached.
     */
    static class LoaderThread extends HandlerThread implements Handler.Callback {
        private final ContactPhotoLoader loader;
        private final ContentResolver resolver;
        private final Set photoIds = new HashSet();
        private final Set photoIdsAsStrings = new HashSet();
        private final Set uriRequests = new HashSet();
        private final Set names = new HashSet();
        private Handler loaderHandler;

        LoaderThread(ContactPhotoLoader loader, ContentResolver resolver) {
            super("ContactPhotoLoader");
            this.loader = loader;
            this.resolver = resolver;
        }

        /**
         * Builds its handler lazily on this thread's looper and posts one message; each message
         * runs one full pass.
         */
        public void processQueue() {
            if (loaderHandler == null) {
                loaderHandler = new Handler(getLooper(), this);
            }
            loaderHandler.sendEmptyMessage(0);
        }

        @Override
        public boolean handleMessage(Message msg) {
            loader.collectPendingRequests(photoIds, photoIdsAsStrings, uriRequests, names);
            if (!photoIds.isEmpty()) {
                Cursor cursor = resolver.query(ContactsContract.Data.CONTENT_URI, PHOTO_PROJECTION,
                        ContactHelper.buildInClause(ContactsContract.Data._ID, photoIds), null, null);
                if (cursor != null) {
                    try {
                        while (cursor.moveToNext()) {
                            // Column 0 is the data row _ID, compared as a string against the
                            // requested ids.
                            photoIdsAsStrings.remove(cursor.getString(0));
                            // Caches the bytes under the numeric id without decoding them, because
                            // force is true.
                            loader.cachePhotoData(cursor.getLong(0), cursor.getBlob(1), true, -1);
                        }
                    } finally {
                        cursor.close();
                    }
                }
                // ids the provider has no photo for are cached empty, so they show their default
                for (Object id : photoIdsAsStrings) {
                    loader.cachePhotoData(Long.valueOf((String) id), null, true, -1);
                }
            }
            // Posted after every pass, even one that queried no ids, so the main thread checks the
            // views again.
            loader.handler.sendEmptyMessage(MESSAGE_PHOTOS_LOADED);
            return true;
        }
    }
}
