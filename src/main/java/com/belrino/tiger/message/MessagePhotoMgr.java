/*
 * Loads thumbnails of image files into message views and caches them in two LRU caches that use
 * the same key, the image path. loadThumbnail wraps the path in a Request and calls loadImage. On
 * a holder-cache miss, loadImage decodes the file at the thumbnail pixel size and, depending on
 * the app id, rounds the corners. It then compresses the result to JPEG bytes and caches them in a
 * BitmapHolder with a soft reference to the decoded bitmap. On a hit it reuses that bitmap, or
 * calls inflateBitmap to decode it again from the bytes. The shown bitmap is also stored in
 * bitmapCache. getInstance creates one shared instance lazily, and clear empties both caches.
 */
package com.belrino.tiger.message;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.widget.ImageView;

import com.tormerio.sync.Logger;
import com.belrino.tiger.phone.EngineTigerImpl;
import com.belrino.tiger.utils.BitmapUtil;
import com.belrino.tiger.utils.MemoryUtils;
import com.belrino.tiger.utils.Utils;

import java.io.File;
import java.lang.ref.Reference;
import java.lang.ref.SoftReference;

public class MessagePhotoMgr {
    
    /**
     * the reference to context
     */
    private Context context;
    
    /**
     * the instance of the class
     */
    private static MessagePhotoMgr instance;
    
    /**
     * Limit in bytes of the compressed JPEG data held by bitmapHolderCache. It is halved to
     * 1,000,000 on small-RAM devices.
     */
    private static final int HOLDER_CACHE_SIZE = 2000000;
    
    /**
     * Limit in bytes of decoded bitmaps, because this cache sizes entries by their pixel bytes. It
     * is halved to 884,736 on small-RAM devices.
     */
    private static final int BITMAP_CACHE_SIZE = 1769472;
    
    // Devices with at least 640 MB of ram keep the full cache sizes.
    private static final int LARGE_RAM_THRESHOLD = 640 * 1024 * 1024;
    
    /**
     * the target size when decoding a photo for a thumbnail
     */
    private static final int THUMBNAIL_DISPLAY_HEIGHT_IN_DIP = 100;
    /**
     * Computed once in the constructor from the dip constant, so it follows the screen density of
     * the context passed to the first getInstance call.
     */
    private int thumbnailDisplayHeightInPx;
    
    private static final int THUMBNAIL_DISPLAY_WIDTH_IN_DIP = 100;
    /**
     * Passed with the height as the target size to Utils.getBitmap when a file is decoded on a
     * cache miss.
     */
    private int thumbnailDisplayWidthInPx;
    
    /**
     * Caches the compressed bytes of the thumbnails, limited by their total byte size.
     */
    private final LruCache bitmapHolderCache;
    
    /**
     * Holds the bitmap last shown for each request key, charged by pixel bytes against the
     * possibly halved BITMAP_CACHE_SIZE.
     */
    private final LruCache bitmapCache;
    
    
    /**
     * Both cache limits are scaled by the same factor. Below 640 MB of total memory the factor is
     * 0.5, giving 884,736 bytes for bitmaps and 1,000,000 bytes for JPEG holders.
     */
    private MessagePhotoMgr(Context context) {
        this.context = context;
        
        float sizeAdjust = 1.0f;
        long totalMemorySize = MemoryUtils.getTotalMemorySize();
        // If MemTotal is less than 640MB, adjust the size.
        if (totalMemorySize < LARGE_RAM_THRESHOLD) {
            sizeAdjust = 0.5f;
        }
        
        int bitmapSize = (int) (BITMAP_CACHE_SIZE * sizeAdjust);
        bitmapCache = new LruCache(bitmapSize) {
            @Override
            protected int sizeOf(Object key, Object value) {
                Bitmap bitmap = (Bitmap) value;
                // Charges the bitmap's pixel memory. A 200x200 ARGB_8888 bitmap costs 800 * 200 =
                // 160,000 bytes, so the full limit fits 11 of them.
                return bitmap.getRowBytes() * bitmap.getHeight();
            }
            
            @Override
            protected void entryRemoved(boolean evicted, Object key, Object oldValue, Object newValue) {
            }
        };
        
        int holderCacheSize = (int) (HOLDER_CACHE_SIZE * sizeAdjust);
        bitmapHolderCache = new LruCache(holderCacheSize) {
            @Override
            protected int sizeOf(Object key, Object value) {
                BitmapHolder v = (BitmapHolder) value;
                // A holder with null bytes costs 0, so it never counts toward the limit or
                // triggers eviction.
                return v.bytes != null ? v.bytes.length : 0;
            }
            
            @Override
            protected void entryRemoved(boolean evicted, Object key, Object oldValue, Object newValue) {
            }
        };
        
        Logger.debug("Cache adj: " + sizeAdjust);
        
        thumbnailDisplayWidthInPx = Utils.dip2px(context, THUMBNAIL_DISPLAY_WIDTH_IN_DIP);
        thumbnailDisplayHeightInPx = Utils.dip2px(context, THUMBNAIL_DISPLAY_HEIGHT_IN_DIP);
    }
    
    /**
     * Synchronized so that concurrent first calls build only one instance. The context from the
     * first call is kept, and the context passed to any later call is ignored.
     */
    public static synchronized MessagePhotoMgr getInstance(Context context) {
        if (instance == null) {
            instance = new MessagePhotoMgr(context);
        }
        return instance;
    }
    
    /**
     * Restores holder.bitmap from the soft reference if it is still live. Otherwise it decodes the
     * JPEG bytes and rounds the corners again, storing the result both strongly and softly. With
     * null or empty bytes it returns and leaves holder.bitmap as it was, so loadImage may then
     * display null.
     */
    private void inflateBitmap(final BitmapHolder holder) {
        byte[] bytes = holder.bytes;
        if (bytes == null || bytes.length == 0) {
            Logger.debug("inflateBitmap(), bytes is null or bytes length is 0");
            return;
        }
        
        Bitmap oldBitmap = null;
        if (holder.bitmapRef != null) {
            oldBitmap = (Bitmap) holder.bitmapRef.get();
            if (oldBitmap != null) {
                holder.bitmap = oldBitmap;
                return;
            }
        }
        
        final int sampleSize = -1;
        oldBitmap = BitmapUtil.decodeBitmapFromBytes(bytes, sampleSize);
        Bitmap bm = BitmapUtil.getRoundedCornerBitmap(context, oldBitmap);
        
        holder.bitmap = bm;
        holder.bitmapRef = new SoftReference<Bitmap>(bm);
    }
    
    /**
     * Resolves the holder for the request key, building and caching it from the file on a miss. It
     * then makes sure a live bitmap exists, shows it and records it in bitmapCache. Any failure
     * before the holder is cached returns early without caching anything, so the next call for the
     * same path tries the file again.
     */
    private void loadImage(final ImageView view, final Request request) {
        Logger.debug("loadCachedPhoto(), view = " + view + ", request = " + request);
        
        BitmapHolder holder = (BitmapHolder) bitmapHolderCache.get(request.getKey());
        
        if (holder == null) {
            Logger.debug("loadCachedPhoto(), holder is null or holder.bytes is null");
            Uri uri = Uri.fromFile(new File(request.getImagePath()));
            // Index 0 and index 1 are passed to Utils.getBitmap as the source dimensions, ahead of
            // the thumbnail target size.
            int[] widthAndLength = Utils.getBitmapFileWidthAndLength(context, uri);
            Bitmap bitmap = null;
            Bitmap roundedCornerBitmap = null;
            bitmap = Utils.getBitmap(context, uri, widthAndLength[0], widthAndLength[1], thumbnailDisplayWidthInPx, thumbnailDisplayHeightInPx);
            // A failed decode clears the view so that it does not keep an image from a recycled
            // row.
            if (bitmap == null) {
                Logger.debug("loadCachedPhoto(), bitmap is null");
                view.setImageDrawable(null);
                return;
            }

            // The app id decides corner rounding: GVPHONE and BELRINO round, and HITALK uses the
            // bitmap as is. Any other id returns with the view untouched and nothing cached.
            switch (EngineTigerImpl.getInstance().getConfig().getAppId()) {
                case GVPHONE:
                case BELRINO:
                    roundedCornerBitmap = null;
                    try {
                        roundedCornerBitmap = BitmapUtil.getRoundedCornerBitmap(context, bitmap);
                        
                        if (roundedCornerBitmap == null) {
                            Logger.debug("loadCachedPhoto(), round corner bitmap is null");
                            view.setImageDrawable(null);
                            return;
                        }
                    } finally {
                        // the source bitmap is no longer needed once a rounded copy exists
                        if (bitmap != roundedCornerBitmap && bitmap != null && !bitmap.isRecycled()) {
                            bitmap.recycle();
                        }
                    }
                    break;

                case HITALK:
                    roundedCornerBitmap = bitmap;
                    break;

                default:
                    return;
            }
            
            // The holder is sized by these quality-60 JPEG bytes. JPEG stores no alpha channel,
            // and inflateBitmap rounds the corners again whenever it decodes these bytes.
            holder = new BitmapHolder(
                    Utils.Bitmap2Bytes(roundedCornerBitmap, Bitmap.CompressFormat.JPEG, 60));
            
            holder.bitmap = roundedCornerBitmap;
            holder.bitmapRef = new SoftReference<Bitmap>(roundedCornerBitmap);
            // Putting the holder may evict the least recently used holders until the total JPEG
            // bytes fit the limit.
            bitmapHolderCache.put(request.getKey(), holder);
        }
        
        // The garbage collector may clear the soft reference under memory pressure. In that case
        // the bitmap is decoded again from the cached bytes instead of the file.
        Bitmap cachedBitmap = holder.bitmapRef == null ? null : (Bitmap) holder.bitmapRef.get();
        if (cachedBitmap == null) {
            Logger.debug("loadCachedPhoto(), bitmap in BitmapHolder is null");
            inflateBitmap(holder);
            cachedBitmap = holder.bitmap;
        }
        
        Logger.debug("loadCachedPhoto(), set image bitmap, view = " + view);
        view.setImageBitmap(cachedBitmap);
        
        Logger.debug("loadCachedPhoto(), put cached bitmap to mBitmapCache");
        // A put with the same path replaces the earlier entry, and the old bitmap's size is
        // released from the limit.
        bitmapCache.put(request.getKey(), cachedBitmap);
        
        // Drops the strong reference, so the holder keeps only its soft reference and bytes while
        // the view and bitmapCache hold the bitmap.
        holder.bitmap = null;
    }
    
    /**
     * Empties both caches but keeps the singleton and its thumbnail sizes. The next load decodes
     * from the file again.
     */
    public void clear() {
        Logger.debug("clear");
        bitmapHolderCache.evictAll();
        bitmapCache.evictAll();
    }
    /**
     * load a thumbnail of the image at the given path into the view
     */
    public void loadThumbnail(final ImageView imageView, String imagePath) {
        Logger.debug("loadThumbnail() request: image path = "  + imagePath);
        // A null or empty path clears the view and leaves both caches unchanged.
        if (TextUtils.isEmpty(imagePath)) {
            imageView.setImageDrawable(null);
        } else {
            Request request = Request.createFromImagePath(imagePath);
            loadImage(imageView, request);
        }
    }

    /**
     * Cache entry pairing the compressed JPEG bytes, which are charged against the holder limit,
     * with a soft and a transient strong reference to the decoded bitmap.
     */
    static class BitmapHolder {
        Reference bitmapRef;
        
        /**
         * Set only during a load and reset to null at the end of loadImage.
         */
        Bitmap bitmap;
        
        byte[] bytes;
        
        public BitmapHolder(byte[] bytes) {
            this.bytes = bytes;
        }
    }

    /**
     * Identifies a load by image path alone. Two requests for the same path are equal and produce
     * the same cache key.
     */
    static final class Request {
        
        private final String imagePath;
        
        private Request(String imagePath) {
            this.imagePath = imagePath;
        }
        
        /**
         * Null-safe equality: two nulls are equal, and one null is never equal to a non-null
         * value.
         */
        private boolean areObjectEqual(Object lhs, Object rhs) {
            boolean result = false;
            if (lhs == null && rhs == null) {
                result = true;
            } else if (lhs != null && rhs != null) {
                result = lhs.equals(rhs);
            }
            return result;
        }
        public static Request createFromImagePath(String imagePath) {
            return new Request(imagePath);
        }
        
        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            // Compares exact classes rather than using instanceof, so a subclass instance never
            // equals a Request.
            if (getClass() != obj.getClass()) {
                return false;
            }
            Request other = (Request) obj;
            if (!areObjectEqual(imagePath, other.imagePath)) {
                return false;
            }
            return true;
        }

        public String getImagePath() {
            return imagePath;
        }
        
        /**
         * get the key of the request, which should be unique in the app so we can be sure all the image can not be confused with
         * each other
         */
        public Object getKey() {
            // The key is the path string itself, so cache lookups use String equality and never
            // call Request.equals.
            Object key = imagePath;
            return key;
        }
        
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // Gives 31 * 1 + the path's hash, or 31 for a null path, which matches equals
            // comparing only the path.
            result = prime * result + (imagePath == null ? 0 : imagePath.hashCode());
            return result;
        }
        
    }
}
