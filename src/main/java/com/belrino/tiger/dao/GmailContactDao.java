/*
 * Stores Google Talk contacts in a local SQLite table and turns rows into GmailContact objects for
 * the account id reported by ProvMgr. Most reads and writes first fetch that account id. When it
 * is -1 they stop early with an empty result, null or no action; otherwise they query the shared
 * DBHelper database and close the cursor in a finally block. The private cursor reader copies the
 * stored fields from the table and takes the live presence fields from GTalkPresenceMgr. Changes
 * to friend or favorite flags are reported to registered observers, and single updates go through
 * the list form of the notification.
 */
package com.belrino.tiger.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.tormerio.sync.Logger;
import com.tormerio.contacts.api.IContactBase;
import com.belrino.tiger.api.HSGmailContactMgr;
import com.belrino.tiger.contacts.GmailContact;
import com.belrino.tiger.contacts.SearchResultItem;
import com.belrino.tiger.prov.ProvMgr;
import com.belrino.tiger.utils.WeakRefLinkedList;
import com.belrino.tiger.xmpp.GTalkPresenceMgr;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class GmailContactDao {
    public static final String TABLE_NAME = "GmailContacts";

    /**
     * _id stays private; only isPendingUser and markFriend address rows by it.
     */
    private static final String _ID = "_id";
    public static final String GMAIL = "gmail";
    public static final String NICK_NAME = "nick_name";
    public static final String ACCOUNT_ID = "account_id";
    public static final String PHOTO_HASH = "photo_hash";
    public static final String PHOTO_DATA = "photo_data";
    public static final String FORMATTED_NAME = "formatted_name";
    public static final String DISPLAY_NAME = "display_name";
    public static final String IS_FRIEND = "is_friend";
    public static final String IS_FAVORITE = "is_favorite";
    public static final String IS_PENDING = "is_pending";

    /**
     * Created lazily by getInstance; the private constructor makes it the only instance, so every
     * caller shares the same observer list.
     */
    private static GmailContactDao daoInstance;
    /**
     * Walked by notifyContactsUpdated, which skips null entries returned by its iterator.
     */
    private WeakRefLinkedList observers;

    private GmailContactDao() {
        observers = new WeakRefLinkedList();
    }

    /**
     * Synchronized so two threads racing on the first call cannot both build an instance.
     */
    public static synchronized GmailContactDao getInstance() {
        if (daoInstance == null) {
            daoInstance = new GmailContactDao();
        }
        return daoInstance;
    }

    /**
     * Column defaults apply to inserts that omit a value: account_id falls back to -1, the same
     * value the other methods treat as no account, and is_pending starts at 1, so a row counts as
     * pending unless is_pending is written. Flag columns hold 0 or 1, and readers test for
     * equality with 1.
     */
    static void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME
                + " (" + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + DISPLAY_NAME + " TEXT, "
                + FORMATTED_NAME + " TEXT, "
                + NICK_NAME + " TEXT, "
                + GMAIL + " TEXT, "
                + ACCOUNT_ID + " INTEGER DEFAULT -1, "
                + PHOTO_HASH + " TEXT, "
                + PHOTO_DATA + " BLOB, "
                + IS_FRIEND + " INTEGER DEFAULT 0, "
                + IS_FAVORITE + " INTEGER DEFAULT 0, "
                + IS_PENDING + " INTEGER DEFAULT 1, "
                + "data1 TEXT,"
                + "data2 TEXT,"
                + "data3 TEXT"
                + ");");

    }

    /**
     * Builds a contact from the cursor's current row. The account id and gmail go to the
     * constructor, the stored name, photo and flag columns are copied, and each flag is true only
     * when the stored integer is exactly 1. Status, status message, client tag and callability are
     * not stored; they are looked up in GTalkPresenceMgr by gmail at read time, so two reads of
     * the same row can differ.
     */
    private GmailContact getGmailContact(Cursor cursor) {
        GmailContact gmailContact = new GmailContact(
                cursor.getLong(cursor.getColumnIndex(ACCOUNT_ID)),
                cursor.getString(cursor.getColumnIndex(GMAIL))
        );

        gmailContact.setFormattedName(cursor.getString(cursor.getColumnIndex(FORMATTED_NAME)));
        gmailContact.setNickName(cursor.getString(cursor.getColumnIndex(NICK_NAME)));
        gmailContact.setFriend(cursor.getInt(cursor.getColumnIndex(IS_FRIEND)) == 1 ? true : false);
        gmailContact.setFavorite(cursor.getInt(cursor.getColumnIndex(IS_FAVORITE)) == 1 ? true : false);
        gmailContact.setPhotoHash(cursor.getString(cursor.getColumnIndex(PHOTO_HASH)));
        gmailContact.setPhoto(cursor.getBlob(cursor.getColumnIndex(PHOTO_DATA)));
        gmailContact.setInvitePending(cursor.getInt(cursor.getColumnIndex(IS_PENDING)) == 1 ? true : false);
        gmailContact.setStatus(GTalkPresenceMgr.getInstance().getStatus(gmailContact.getGmail()));
        gmailContact.setStatusMessage(GTalkPresenceMgr.getInstance().getStatusMessage(gmailContact.getGmail()));
        gmailContact.setAppTag(GTalkPresenceMgr.getInstance().getClientTag(gmailContact.getGmail()));
        gmailContact.setCallable(GTalkPresenceMgr.getInstance().isCallable(gmailContact.getGmail()));

        return gmailContact;
    }

    /**
     * Maps gmail to display name for the current account and skips rows whose is_pending is 1. The
     * query has no order, so when two rows share a gmail, the name from whichever row is read
     * later replaces the earlier one.
     */
    public HashMap getGmailNames() {
        HashMap gmaiNames = new HashMap();
        long gtalkAccountId = ProvMgr.getInstance().getGtalkAccountId();
        if (gtalkAccountId == -1) {
            return gmaiNames;
        }
        SQLiteDatabase db = DBHelper.getInstance().getWritableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query(TABLE_NAME, null, ACCOUNT_ID + "=?", new String[]{String.valueOf(gtalkAccountId)}, null, null, null);
            while (cursor.moveToNext()) {
                String gmail = cursor.getString(cursor.getColumnIndex(GMAIL));
                String name = cursor.getString(cursor.getColumnIndex(DISPLAY_NAME));
                boolean pending = cursor.getInt(cursor.getColumnIndex(IS_PENDING)) == 1;
                if (!pending) {
                    gmaiNames.put(gmail, name);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return gmaiNames;
    }

    /**
     * Returns every contact of the current account, pending or not. SQL puts non-pending rows
     * (is_pending 0) before pending ones and then orders by display name. The list is then
     * re-sorted by presence status, and because Collections.sort is stable, contacts with equal
     * status keep the SQL order.
     */
    public List getGmailContacts() {
        List gmailContacts = new ArrayList();
        long gtalkAccountId = ProvMgr.getInstance().getGtalkAccountId();
        if (gtalkAccountId == -1) {
            return gmailContacts;
        }
        SQLiteDatabase db = DBHelper.getInstance().getWritableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query(TABLE_NAME, null, ACCOUNT_ID + " =? ", new String[]{String.valueOf(gtalkAccountId)}, null, null, IS_PENDING + " ASC," + DISPLAY_NAME);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    GmailContact gmailContact = getGmailContact(cursor);
                    if (gmailContact != null) {
                        gmailContacts.add(gmailContact);
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        Collections.sort(gmailContacts, statusComparator);
        return gmailContacts;
    }

    /**
     * Uses the same query and order as getGmailContacts but returns a map keyed by gmail, with no
     * status sort. For a gmail held by both a non-pending and a pending row, the pending row is
     * read later and replaces the other in the map.
     */
    public HashMap getGmailContactMap() {
        HashMap gmailContacts = new HashMap();
        long gtalkAccountId = ProvMgr.getInstance().getGtalkAccountId();
        if (gtalkAccountId == -1) {
            return gmailContacts;
        }
        SQLiteDatabase db = DBHelper.getInstance().getWritableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query(TABLE_NAME, null, ACCOUNT_ID + "=?", new String[]{String.valueOf(gtalkAccountId)}, null, null, IS_PENDING + " ASC," + DISPLAY_NAME);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    GmailContact gmailContact = getGmailContact(cursor);
                    gmailContacts.put(gmailContact.getGmail(), gmailContact);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return gmailContacts;
    }

    /**
     * Returns the contacts with is_friend = 1 in the current account, ordered by display name with
     * Android's LOCALIZED collation for locale-aware sorting.
     */
    public List getFriends() {
        List friends = new ArrayList();

        long gtalkAccountId = ProvMgr.getInstance().getGtalkAccountId();
        if (gtalkAccountId == -1) {
            return friends;
        }
        SQLiteDatabase db = DBHelper.getInstance().getWritableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query(TABLE_NAME, null, IS_FRIEND + "= 1 AND " + ACCOUNT_ID + " =? ", new String[]{String.valueOf(gtalkAccountId)}, null, null, DISPLAY_NAME + " COLLATE LOCALIZED ASC");
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    GmailContact gmailContact = getGmailContact(cursor);
                    if (gmailContact != null) {
                        friends.add(gmailContact);
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return friends;
    }

    /**
     * Works like getFriends but filters on is_favorite = 1.
     */
    public List getFavorites() {
        List favorites = new ArrayList();

        long gtalkAccountId = ProvMgr.getInstance().getGtalkAccountId();
        if (gtalkAccountId == -1) {
            return favorites;
        }
        SQLiteDatabase db = DBHelper.getInstance().getWritableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query(TABLE_NAME, null, IS_FAVORITE + "= 1 AND " + ACCOUNT_ID + " =? ", new String[]{String.valueOf(gtalkAccountId)}, null, null, DISPLAY_NAME + " COLLATE LOCALIZED ASC");
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    GmailContact gmailContact = getGmailContact(cursor);
                    if (gmailContact != null) {
                        favorites.add(gmailContact);
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return favorites;
    }

    // Sorts contacts by presence status, highest value first
    private Comparator statusComparator = new Comparator<IContactBase>() {

        @Override
        public int compare(IContactBase contactBase1, IContactBase contactBase2) {
            GmailContact gmailContact1 = (GmailContact) contactBase1;
            GmailContact gmailContact2 = (GmailContact) contactBase2;
            // Both arguments are cast to GmailContact, so only lists of GmailContact can be sorted
            // with this comparator. Subtracting the first value from the second gives descending
            // order: values 3 and 1 give 1 - 3 = -2, which places the value-3 contact first.
            return gmailContact2.getStatus().value() - gmailContact1.getStatus().value();
        }

    };

    /**
     * Re-reads the stored row for this contact's gmail and returns a new object with current
     * presence. Returns null if the row or the account is missing.
     */
    public GmailContact getGmailContact(GmailContact gmailContact) {
        return getGmailContact(gmailContact.getGmail());
    }

    /**
     * Lists each stored gmail of the current account as a search result item, ordered by display
     * name. When isSys is true, gmails found in UploadedGmailDao's getAllLionUser list are left
     * out. That list is fetched before the account check, even when the method then returns an
     * empty list.
     */
    public List getInvitationGmails(boolean isSys) {

        List lionUsers = UploadedGmailDao.getInstance().getAllLionUser();

        List emails = new ArrayList();

        long gtalkAccountId = ProvMgr.getInstance().getGtalkAccountId();
        if (gtalkAccountId == -1) {
            return emails;
        }
        SQLiteDatabase db = DBHelper.getInstance().getWritableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query(TABLE_NAME, null, ACCOUNT_ID + "=?", new String[]{String.valueOf(gtalkAccountId)}, null, null, DISPLAY_NAME);
            while (cursor.moveToNext()) {
                String gmail = cursor.getString(cursor.getColumnIndex(GMAIL));
                if (isSys && lionUsers.contains(gmail)) {
                    continue;
                }
                String name = cursor.getString(cursor.getColumnIndex(DISPLAY_NAME));
                // Only the account, gmail and display name are carried over; the stored flags and
                // photo are not read here.
                GmailContact gmailContact = new GmailContact(gtalkAccountId, gmail, name, false, false);
                emails.add(new SearchResultItem(SearchResultItem.ContentType.GTALK_EMAIL, gmailContact, gmail, ""));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return emails;
    }

    /**
     * Returns true when at least one row matches the current account and gmail; save uses it to
     * choose between insert and update.
     */
    private boolean isGmailContactExist(String gmail) {
        long gtalkAccountId = ProvMgr.getInstance().getGtalkAccountId();
        if (gtalkAccountId == -1) {
            return false;
        }
        SQLiteDatabase db = DBHelper.getInstance().getWritableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query(TABLE_NAME, null, ACCOUNT_ID + " =? AND " + GMAIL + " =? ", new String[]{String.valueOf(gtalkAccountId), gmail}, null, null, null);
            if (cursor != null) {
                return cursor.getCount() > 0;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return false;
    }

    /**
     * Returns the first row matching the current account and gmail, or null when none matches or
     * no account is set. The query has no ORDER BY, so if several rows share the gmail, which one
     * comes first is not fixed.
     */
    public GmailContact getGmailContact(String gmail) {
        long gtalkAccountId = ProvMgr.getInstance().getGtalkAccountId();
        if (gtalkAccountId == -1) {
            return null;
        }
        SQLiteDatabase db = DBHelper.getInstance().getWritableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query(TABLE_NAME, null, ACCOUNT_ID + " =? AND " + GMAIL + " =? ", new String[]{String.valueOf(gtalkAccountId), gmail}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    GmailContact gmailContact = getGmailContact(cursor);
                    return gmailContact;
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return null;
    }

    /**
     * Looks the row up by its _id, not by gmail or account, with the id string as the bound
     * argument. Returns false when no row has that id.
     */
    public boolean isPendingUser(String id) {
        SQLiteDatabase db = DBHelper.getInstance().getWritableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query(TABLE_NAME, new String[]{IS_PENDING}, _ID + "=?", new String[]{String.valueOf(id)}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                boolean pendding = cursor.getInt(cursor.getColumnIndex(IS_PENDING)) == 1;
                return pendding;
            }
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Finds the row for this gmail in the current account, then updates is_friend by that row's
     * _id. Only the first matching row changes, and observers are told only when a row was found.
     */
    public void markFriend(String gmail, boolean add) {
        Logger.debug("gmail = " + gmail + ", is friend = " + add);
        long gtalkAccountId = ProvMgr.getInstance().getGtalkAccountId();
        if (gtalkAccountId == -1) {
            return;
        }
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DBHelper.getInstance().getWritableDatabase();
            cursor = db.query(TABLE_NAME, null, GMAIL + "=? AND " + ACCOUNT_ID + "=?", new String[]{gmail, String.valueOf(gtalkAccountId)}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    ContentValues values = new ContentValues();
                    values.put(IS_FRIEND, add ? 1 : 0);
                    int count = db.update(TABLE_NAME, values, _ID + "=?", new String[]{String.valueOf(cursor.getLong(cursor.getColumnIndex(_ID)))});
                    Logger.info("gmail = " + gmail + ", updated count = " + count);
                    notifyContactUpdated(gmail);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Batch form that sets is_friend on each row of the current account whose gmail is in the
     * list. Only the account id is a bound argument; the gmails go into clause text built by
     * DaoUtils.getWhereInClause. Observers get the whole list whenever it is non-empty, even if no
     * row changed; an empty list does nothing.
     */
    public void markFriend(ArrayList gmails, boolean add) {
        long gtalkAccountId = ProvMgr.getInstance().getGtalkAccountId();
        if (gtalkAccountId == -1) {
            return;
        }
        Logger.debug("contents = " + gmails + ", is friend = " + add);

        if (gmails.size() > 0) {
            String whereClause = ACCOUNT_ID + " =? AND " + DaoUtils.getWhereInClause(GMAIL, gmails);
            ContentValues values = new ContentValues();
            values.put(IS_FRIEND, add ? 1 : 0);
            int updatedCount = DBHelper.getInstance().getWritableDatabase().update(TABLE_NAME, values, whereClause, new String[]{String.valueOf(gtalkAccountId)});
            Logger.debug("updatedCount = " + updatedCount);
            notifyContactsUpdated(gmails);
        }
    }

    /**
     * Matches rows by gmail alone, with no account filter and no account check, so every row with
     * that gmail is updated. Observers are notified whether or not any row matched.
     */
    public void markFavorite(String gmail, boolean add) {
        ContentValues values = new ContentValues();
        values.put(IS_FAVORITE, add ? 1 : 0);
        DBHelper.getInstance().getWritableDatabase().update(TABLE_NAME, values, GMAIL + "=?", new String[]{gmail});
        notifyContactUpdated(gmail);
    }

    /**
     * Removes every row with this gmail regardless of account, and notifies no observer.
     */
    public void delete(String gmail) {
        Logger.debug("delete(), gmail = " + gmail);
        SQLiteDatabase db = DBHelper.getInstance().getWritableDatabase();
        db.delete(TABLE_NAME, GMAIL + "=?", new String[]{gmail});
    }

    /**
     * Synchronized on the DAO instance, so notifications from different threads do not interleave.
     * Each observer is called on the caller's thread, in iterator order, with the same list
     * object.
     */
    public synchronized void notifyContactsUpdated(final List gmails) {
        Iterator iter = observers.iterator();
        while (iter.hasNext()) {
            HSGmailContactMgr.IGmailContactChangeObserver observer = (HSGmailContactMgr.IGmailContactChangeObserver) iter.next();
            if (observer != null) {
                observer.onGmailContactsUpdated(gmails);
            }
        }
    }

    /**
     * Wraps one gmail in a list so that observers handle single and batch changes through the same
     * onGmailContactsUpdated callback.
     */
    public synchronized void notifyContactUpdated(String gmail) {
        List gmails = new ArrayList();
        gmails.add(gmail);
        notifyContactsUpdated(gmails);
    }

    public void addObserver(final HSGmailContactMgr.IGmailContactChangeObserver observer) {
        observers.add(observer);
    }

    public void removeObserver(final HSGmailContactMgr.IGmailContactChangeObserver observer) {
        observers.remove(observer);
    }

    /**
     * Inserts or updates the contact's row. Existence is checked against the current account, but
     * the account_id written comes from the contact itself. Boolean flags are bound by SQLite as 1
     * or 0, which matches the readers that test for 1. No observer is notified.
     */
    public void save(final GmailContact contact) {
        long gtalkAccountId = ProvMgr.getInstance().getGtalkAccountId();
        if (gtalkAccountId == -1) {
            return;
        }

        ContentValues values = new ContentValues();

        values.put(NICK_NAME, contact.getNickName());
        values.put(DISPLAY_NAME, contact.getDisplayName());
        values.put(FORMATTED_NAME, contact.getFormattedName());
        values.put(PHOTO_HASH, contact.getPhotoHash());
        values.put(PHOTO_DATA, contact.getPhoto());
        values.put(IS_PENDING, contact.isInvitePending());
        values.put(IS_FRIEND, contact.isFriend());
        values.put(IS_FAVORITE, contact.isFavorite());
        values.put(ACCOUNT_ID, contact.getAccountId());
        values.put(GMAIL, contact.getGmail());

        SQLiteDatabase db = DBHelper.getInstance().getWritableDatabase();
        if (!isGmailContactExist(contact.getGmail())) {
            db.insert(TABLE_NAME, null, values);
        } else {
            // Matches on the current account and gmail, so every row with that pair receives the
            // same values.
            db.update(TABLE_NAME, values, ACCOUNT_ID + " =? AND " + GMAIL + "=?", new String[]{String.valueOf(gtalkAccountId), contact.getGmail()});
        }
    }


}
