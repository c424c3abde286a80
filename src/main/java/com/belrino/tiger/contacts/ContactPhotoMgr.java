/*
 * Shows contact photos in ImageViews, decoding each photo once with rounded corners and keeping it
 * in an LRU cache keyed by contact id. loadThumbnail serves a cached bitmap at once. On a cache
 * miss it either reads the photo now or, while paused, shows the loading image and records the
 * view. A Gmail contact's photo comes from its stored row, and a phone contact's photo comes from
 * the contacts provider. resume replays the recorded views, and refreshCache empties the cache.
 */
package com.belrino.tiger.contacts;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.provider.ContactsContract;
import android.util.LruCache;
import android.widget.ImageView;

import com.tormerio.contacts.api.IContactBase;
import com.tormerio.contacts.api.IPhoneContact;
import com.tormerio.sync.Logger;
import com.belrino.tiger.api.IGmailContact;
import com.belrino.tiger.dao.DBHelper;
import com.belrino.tiger.dao.GmailContactDao;
import com.belrino.tiger.utils.BitmapUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Loads the round-cornered photos of Gmail contacts (stored with them) and phone-book contacts
 * (from the contacts provider) into ImageViews, keeping the decoded bitmaps in a cache. While
 * paused, views get their loading image and are filled on resume.
 */
public class ContactPhotoMgr
{
    /**
     * LruCache's default sizeOf counts each entry as 1, so this caps the cache at 200 bitmaps and
     * evicts the least recently used one.
     */
    private static final int CACHE_SIZE = 200;

    /**
     * Created lazily under the class lock by getInstance.
     */
    private static ContactPhotoMgr instance;

    private Context context;
    private LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(CACHE_SIZE);
    /**
     * One entry per view, so a later paused request for the same view replaces the earlier one and
     * only the last contact asked for is loaded on resume.
     */
    private Map<ImageView, IContactBase> pendingViews = new HashMap<ImageView, IContactBase>();
    /**
     * The failed image per pending view, read back by resume because the replayed call has no
     * other way to know it.
     */
    private Map<ImageView, Integer> pendingFailedResIds = new HashMap<ImageView, Integer>();
    /**
     * Set by pause and cleared by resume; while set, cache misses are deferred instead of read.
     */
    private boolean paused;

    private ContactPhotoMgr(Context theContext)
    {
        context = theContext;
    }

    public static synchronized ContactPhotoMgr getInstance()
    {
        if (instance == null)
        {
            // The context comes from DBHelper's singleton, so DBHelper must be set up before the
            // first call here.
            instance = new ContactPhotoMgr(DBHelper.getInstance().getContext());
        }
        return instance;
    }

    public void loadThumbnail(ImageView theView, String theGmail)
    {
        // An unknown address yields null, which with -1 clears the view.
        loadThumbnail(theView, GmailContactDao.getInstance().getGmailContact(theGmail), -1, -1);
    }

    /**
     * A resource id of -1 (or 0) leaves the view empty while loading or when there is no photo.
     */
    public void loadThumbnail(ImageView theView, IContactBase theContact, int theLoadingResId, int theFailedResId)
    {
        if (theContact == null)
        {
            // Drops any deferred load so resume cannot later overwrite this view with an older
            // contact.
            pendingViews.remove(theView);
            setResource(theView, theFailedResId);
            return;
        }
        // A cache hit is served even while paused.
        Bitmap bitmap = cache.get(theContact.getContactId());
        if (bitmap == null && paused)
        {
            setResource(theView, theLoadingResId);
            pendingViews.put(theView, theContact);
            pendingFailedResIds.put(theView, theFailedResId);
            return;
        }
        // The view is filled now, so a deferred load recorded earlier must not replace it on
        // resume.
        pendingViews.remove(theView);
        if (bitmap == null)
        {
            // The photo is read and decoded on the calling thread.
            bitmap = BitmapUtil.getRoundedCornerBitmap(context, BitmapUtil.decodeBitmapFromBytes(readPhoto(theContact), 1));
            if (bitmap != null)
            {
                // Only successes are cached, so a contact without a photo is read again on every
                // call.
                cache.put(theContact.getContactId(), bitmap);
            }
        }
        if (bitmap != null)
        {
            theView.setImageBitmap(bitmap);
        }
        else
        {
            setResource(theView, theFailedResId);
        }
    }

    private void setResource(ImageView theView, int theResId)
    {
        // Both -1 and 0 fail this test and clear the view.
        if (theResId > 0)
        {
            theView.setImageResource(theResId);
        }
        else
        {
            theView.setImageDrawable(null);
        }
    }

    private byte[] readPhoto(IContactBase theContact)
    {
        if (theContact instanceof IGmailContact)
        {
            // The photo is taken from the stored row, looked up again by id, not from the contact
            // object passed in.
            GmailContact stored = GmailContactDao.getInstance().getGmailContact(theContact.getContactId());
            return stored == null ? null : stored.getPhoto();
        }
        if (theContact instanceof IPhoneContact)
        {
            InputStream in = null;
            try
            {
                in = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(),
                        ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(theContact.getContactId())));
                if (in == null)
                {
                    // The provider gives no stream when the contact has no photo.
                    return null;
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // Copies the stream 4096 bytes at a time until read returns -1.
                for (int n; (n = in.read(buffer)) > 0;)
                {
                    out.write(buffer, 0, n);
                }
                return out.toByteArray();
            }
            catch (IOException e)
            {
                // After a read error the method falls through to return null, so the view gets its
                // failed image.
                Logger.debug("readPhoto(), " + e);
            }
            finally
            {
                try
                {
                    if (in != null)
                    {
                        in.close();
                    }
                }
                catch (IOException e)
                {
                }
            }
        }
        // Contacts of any other type have no photo.
        return null;
    }

    public void pause()
    {
        paused = true;
    }

    public void resume()
    {
        paused = false;
        // Works on copies and clears the originals first, because loadThumbnail removes from
        // pendingViews while the loop runs; iterating the live map would throw
        // ConcurrentModificationException.
        Map<ImageView, IContactBase> views = new HashMap<ImageView, IContactBase>(pendingViews);
        pendingViews.clear();
        Map<ImageView, Integer> failedResIds = new HashMap<ImageView, Integer>(pendingFailedResIds);
        pendingFailedResIds.clear();
        for (Iterator<Map.Entry<ImageView, IContactBase>> it = views.entrySet().iterator(); it.hasNext();)
        {
            Map.Entry<ImageView, IContactBase> entry = it.next();
            Integer failedResId = failedResIds.get(entry.getKey());
            // The loading image is used only while paused, and paused is already false here, so -1
            // has no effect.
            loadThumbnail(entry.getKey(), entry.getValue(), -1, failedResId == null ? -1 : failedResId);
        }
    }

    /**
     * Drops the cached bitmaps, so changed photos are read again.
     */
    public void refreshCache()
    {
        cache.evictAll();
    }
}
