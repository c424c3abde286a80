/*
 * Keeps a local copy of phone-book contacts in the LocalContacts table and reads them back joined
 * with their phone numbers and e-mail addresses from LocalContent. insertContacts copies rows from
 * ContactsLoader.queryByIds into LocalContacts, and the flag methods set is_friend and
 * is_favorite. The query methods run an inner join that yields one row per content entry;
 * buildContact and buildContent fold those rows into PhoneContact objects. Among the writers, only
 * setFavorite and markFavorites2 notify listeners. The context field reads the ContactsDbHelper
 * singleton, so that helper must exist before this DAO is constructed.
 */
package com.tormerio.contacts.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Build;
import android.provider.ContactsContract;

import com.tormerio.sync.Logger;
import com.tormerio.sync.WeakReferenceList;
import com.tormerio.contacts.ContactBase;
import com.tormerio.contacts.ContactMatch;
import com.tormerio.contacts.PhoneContact;
import com.tormerio.contacts.api.ContactUpdateListener;
import com.tormerio.contacts.api.IPhoneContact.HSContactContent;
import com.tormerio.contacts.util.ContactHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LocalContactDao {

    private SQLiteDatabase database;
    /**
     * addListener and removeListener change this list. notifyContactsChanged iterates it and skips
     * null entries.
     */
    private WeakReferenceList listeners = new WeakReferenceList();
    /**
     * Read once when the DAO is constructed. If ContactsDbHelper.getOrCreateInstance has not run
     * yet, getInstance returns null and construction fails with NullPointerException. buildContent
     * uses this context for label resources.
     */
    private Context context = ContactsDbHelper.getInstance()
            .getContext();

    LocalContactDao() {
    }

    /**
     * Turns the LocalContent columns of the cursor's current joined row into one HSContactContent.
     * The column names are the aliases used by the join queries in this class, so a query that
     * drops or renames one breaks this lookup. The _id alias is LocalContacts._id, which means the
     * content carries its contact's id, not its own LocalContent row id.
     */
    private HSContactContent buildContent(Cursor cursor) {
        int pos = cursor.getColumnIndex("_id");
        String id = String.valueOf(cursor.getLong(pos));

        pos = cursor.getColumnIndex("label");
        String label = cursor.getString(pos);

        pos = cursor.getColumnIndex("content");
        String content = cursor.getString(pos);

        pos = cursor.getColumnIndex("is_content_friend");
        // is_content_friend is the alias of LocalContent.is_friend. Any value other than 1 counts
        // as not a friend.
        boolean isFriend = cursor.getInt(pos) == 1;

        pos = cursor.getColumnIndex("content_type");
        int contentType = cursor.getInt(pos);

        pos = cursor.getColumnIndex("label_type");
        int labelType = cursor.getInt(pos);

        // content type 0 is a phone number, 1 an e-mail address
        if (labelType > 0) {
            if (contentType == 0) {
                label = ContactsContract.CommonDataKinds.Phone.getTypeLabel(context.getResources(), labelType,
                        context.getResources()
                                .getString(android.R.string.unknownName))
                        .toString();
            } else if (contentType == 1) {
                label = ContactsContract.CommonDataKinds.Email.getTypeLabel(context.getResources(), labelType,
                        context.getResources()
                                .getString(android.R.string.unknownName))
                        .toString();
            }
        }

        // A label that is still null, because nothing was stored and no type label applied, falls
        // back to the platform's unknown-name string.
        if (label == null) {
            label = context.getResources()
                    .getString(android.R.string.unknownName);
        }

        return new HSContactContent(content, label, String.valueOf(id), contentType, isFriend);
    }

    public static LocalContactDao getInstance() {
        return ContactsStoreHolder.instance;
    }

    /**
     * insertContacts supplies _id as the phone-book contact id rather than letting it be
     * generated. That is why INSERT OR REPLACE there overwrites an existing stored contact.
     */
    static void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS LocalContacts (_id INTEGER PRIMARY KEY,"
                + "display_name TEXT,has_phone_number INTEGER,photo_id INTEGER,"
                + "photo_uri TEXT,lookup_uri TEXT,sort_key TEXT,is_friend"
                + " INTEGER,is_favorite INTEGER,data1 TEXT,data2 TEXT,"
                + "data3 TEXT);");
    }

    /**
     * Builds a PhoneContact from the LocalContacts columns of the current joined row. Callers
     * attach that contact's further rows with buildContent. Like buildContent, it relies on the
     * column aliases of the join queries in this class.
     */
    private ContactBase buildContact(Cursor cursor) {
        int pos = cursor.getColumnIndex("_id");
        String id = String.valueOf(cursor.getLong(pos));

        pos = cursor.getColumnIndex("display_name");
        String name = cursor.getString(pos);

        pos = cursor.getColumnIndex("is_friend");
        boolean isFriend = cursor.getInt(pos) == 1;

        pos = cursor.getColumnIndex("is_favorite");
        boolean isFavorite = cursor.getInt(pos) == 1;

        pos = cursor.getColumnIndex("photo_id");
        long photoId = cursor.getLong(pos);
        pos = cursor.getColumnIndex("photo_uri");
        String photoUri = cursor.getString(pos);

        PhoneContact phoneContact = new PhoneContact(id, name, photoId, photoUri, isFriend, isFavorite);

        pos = cursor.getColumnIndex("has_phone_number");
        boolean hasNumber = cursor.getInt(pos) == 1;
        phoneContact.setHasPhoneNumber(hasNumber);

        pos = cursor.getColumnIndex("lookup_uri");
        String lookupUri = cursor.getString(pos);
        phoneContact.setLookupUri(lookupUri);

        pos = cursor.getColumnIndex("sort_key");
        phoneContact.setSortKey(cursor.getString(pos));
        // Nothing else set the flag, so queryContacts dropped every contact: a stored contact is
        // one the phone book shows.
        phoneContact.setVisible(true);

        // Each joined row carries one content entry, so the new contact starts with the entry of
        // the row it was built from.
        phoneContact.addContent(buildContent(cursor));

        return phoneContact;
    }

    /**
     * The first joined row builds the contact, and every further row adds one content entry. A
     * contact with no LocalContent row matches nothing in the inner join. Such a contact comes
     * back as the placeholder below even though LocalContacts holds it.
     */
    public PhoneContact getContactById(String contactId) {
        database = ContactsDbHelper.getInstance()
                .getWritableDatabase();
        final String LEFT_JOIN =
                "SELECT LocalContacts._id AS _id , LocalContacts.display_name AS display_name , "
                        + "LocalContacts.is_favorite AS is_favorite , LocalContacts.is_friend AS is_friend , "
                        + "LocalContacts.has_phone_number AS has_phone_number , LocalContacts.lookup_uri AS lookup_uri , "
                        + "LocalContacts.photo_id AS photo_id , LocalContacts.photo_uri AS photo_uri , "
                        + "LocalContacts.sort_key AS sort_key , LocalContent.content AS content , "
                        + "LocalContent.content_type AS content_type , LocalContent.label AS label , "
                        + "LocalContent.label_type AS label_type , LocalContent.is_friend AS is_content_friend "
                        + "From LocalContacts INNER JOIN LocalContent ON LocalContacts._id=LocalContent.contact_id"
                        + " WHERE LocalContacts._id = ?";

        Cursor cursor = null;
        PhoneContact phoneContact = null;
        try {
            // contactId is bound as a query parameter, so it is not concatenated into the SQL.
            cursor = database.rawQuery(LEFT_JOIN, new String[] { contactId });
            while (cursor.moveToNext()) {
                if (phoneContact == null) {
                    phoneContact = (PhoneContact) buildContact(cursor);
                } else {
                    HSContactContent contactContent = buildContent(cursor);
                    phoneContact.addContent(contactContent);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (phoneContact == null) {
            // An id with no joined rows gets an empty name, photo id 0, no photo URI, and both
            // flags false. As a result the method does not return null.
            phoneContact = new PhoneContact(contactId, "", 0, null, false, false);
        }
        return phoneContact;
    }

    /**
     * Returns one ContactMatch per distinct content string of the given type and content-level
     * friend flag, in sort_key order. type and isFriend are concatenated into the SQL as numbers.
     */
    public ArrayList getContentList(int type, boolean isFriend) {
        database = ContactsDbHelper.getInstance()
                .getWritableDatabase();

        final String SORT_ORDER = "sort_key COLLATE LOCALIZED ASC";
        final String LEFT_JOIN =
                "SELECT LocalContacts._id AS _id , LocalContacts.display_name AS display_name , "
                        + "LocalContacts.is_favorite AS is_favorite , LocalContacts.is_friend AS is_friend , "
                        + "LocalContacts.has_phone_number AS has_phone_number , LocalContacts.lookup_uri AS lookup_uri , "
                        + "LocalContacts.photo_id AS photo_id , LocalContacts.photo_uri AS photo_uri , "
                        + "LocalContacts.sort_key AS sort_key , LocalContent.content AS content , "
                        + "LocalContent.content_type AS content_type , LocalContent.label AS label , "
                        + "LocalContent.label_type AS label_type , LocalContent.is_friend AS is_content_friend "
                        + "From LocalContacts INNER JOIN LocalContent ON LocalContacts._id=LocalContent.contact_id"
                        + " WHERE LocalContent.is_friend = " + (isFriend ? 1 : 0) + " AND LocalContent.content_type = "
                        + type + " ORDER BY " + SORT_ORDER;

        ArrayList results = new ArrayList();
        Cursor cursor = null;
        HashMap map = new HashMap();
        try {
            cursor = database.rawQuery(LEFT_JOIN, null);
            while (cursor.moveToNext()) {
                String label = cursor.getString(cursor.getColumnIndex("label"));
                String content = cursor.getString(cursor.getColumnIndex("content"));
                // The map is keyed on content, so a value shared by several contacts yields only
                // the contact whose row sorts first. Each returned contact carries just the
                // content entry of that row. For example, rows (Ann, 555), (Bob, 555), (Bob, 777)
                // give the matches Ann/555 and Bob/777.
                if (!map.keySet()
                        .contains(content)) {
                    PhoneContact phoneContact = (PhoneContact) buildContact(cursor);
                    map.put(content, phoneContact);
                    results.add(new ContactMatch(phoneContact, content, label));
                }
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return results;
    }

    /**
     * Maps each content string of the given type to a display name, covering only contacts that
     * have a LocalContent row. The query has no ORDER BY and put overwrites earlier entries. So
     * when two contacts share a content value, the name read last wins.
     */
    public HashMap getDiffNameContactMap(int type) {
        database = ContactsDbHelper.getInstance()
                .getWritableDatabase();

        final String LEFT_JOIN =
                "SELECT LocalContacts._id AS _id , LocalContacts.display_name AS display_name , "
                        + "LocalContacts.is_favorite AS is_favorite , LocalContacts.is_friend AS is_friend , "
                        + "LocalContacts.has_phone_number AS has_phone_number , LocalContacts.lookup_uri AS lookup_uri , "
                        + "LocalContacts.photo_id AS photo_id , LocalContacts.photo_uri AS photo_uri , "
                        + "LocalContacts.sort_key AS sort_key , LocalContent.content AS content , "
                        + "LocalContent.content_type AS content_type , LocalContent.label AS label , "
                        + "LocalContent.label_type AS label_type , LocalContent.is_friend AS is_content_friend "
                        + "From LocalContacts INNER JOIN LocalContent ON LocalContacts._id=LocalContent.contact_id"
                        + " WHERE LocalContent.content_type = " + type;

        Cursor cursor = null;
        // The elapsed time is measured only for the debug log at the end.
        long timeStart = System.currentTimeMillis();
        HashMap diff = new HashMap();
        try {
            cursor = database.rawQuery(LEFT_JOIN, null);
            while (cursor.moveToNext()) {
                String displayName = null;
                String content = cursor.getString(cursor.getColumnIndex("content"));
                if (content != null) {
                    displayName = cursor.getString(cursor.getColumnIndex("display_name"));
                    // Rows whose content or display_name is null are skipped.
                    if (content != null && displayName != null) {
                        // phone numbers are keyed by their formatted form, invalid ones are skipped
                        if (type == 0) {
                            if (ContactHelper.isValidPhoneNumber(content)) {
                                String number = ContactHelper.formatPhoneNumber(content);
                                diff.put(number, displayName);
                            }
                        } else {
                            // Any type other than 0 is keyed by the raw stored text, with no
                            // validation or formatting.
                            diff.put(content, displayName);
                        }
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        long timeEnd = System.currentTimeMillis();
        long time = timeEnd - timeStart;
        Logger.debug("getNumberDiffNameContact time = " + time);
        return diff;
    }

    /**
     * Copies the phone-book rows that ContactsLoader.queryByIds returns for the given ids into
     * LocalContacts. Returns the ids it actually wrote, as Long values. No transaction is opened
     * here, so each INSERT OR REPLACE commits on its own unless the caller already holds one. Ids
     * with no phone-book row are missing from both the table and the result.
     */
    public HashSet insertContacts(Set relatedContactIds) {
        database = ContactsDbHelper.getInstance()
                .getWritableDatabase();

        HashSet contacts = new HashSet();
        SQLiteStatement statement = null;
        statement = database.compileStatement("INSERT OR REPLACE INTO LocalContacts(_id,"
                + "display_name,photo_id,lookup_uri,photo_uri,"
                + "sort_key,is_friend,is_favorite,has_phone_number"
                + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)");
        Cursor relatedContacts = null;
        try {
            List subList = new ArrayList(relatedContactIds);
            relatedContacts = ContactsLoader.getInstance()
                    .queryByIds(subList);
            while (relatedContacts.moveToNext()) {
                long contactId = relatedContacts.getLong(relatedContacts.getColumnIndex("_id"));
                // The primitive long is autoboxed to Long, which is the element type
                // notifyContactsChanged casts to.
                contacts.add(contactId);
                statement.bindLong(1, contactId);
                ContactHelper.bindNullableString(statement, 2, relatedContacts.getString(relatedContacts.getColumnIndex("display_name")));
                statement.bindLong(3, relatedContacts.getLong(relatedContacts.getColumnIndex("photo_id")));
                ContactHelper.bindNullableString(statement, 4, relatedContacts.getString(relatedContacts.getColumnIndex("lookup")));
                // Below API level 11 the photo_uri column is not read from the cursor, and the
                // stored photo_uri is null.
                if (Build.VERSION.SDK_INT >= 11) {
                    ContactHelper.bindNullableString(statement, 5, relatedContacts.getString(relatedContacts.getColumnIndex("photo_uri")));
                }else{
                    ContactHelper.bindNullableString(statement, 5, null);
                }
                String sortKey = relatedContacts.getString(relatedContacts.getColumnIndex("sort_key_alt"));
                // A null sort_key_alt is stored as "#", so every inserted row has a non-null key
                // for the sort_key ordering used by the queries.
                statement.bindString(6, sortKey != null ? sortKey : "#");
                // Both flags are written as 0, and the statement replaces the whole row.
                // Re-inserting a contact therefore clears any is_friend or is_favorite set earlier
                // by markFriend2, setFavorite or markFavorites2.
                statement.bindLong(7, 0);
                statement.bindLong(8, 0);//is_favorite
                // The provider's integer is stored as it comes. buildContact treats only 1 as
                // true.
                statement.bindLong(9, relatedContacts.getInt(relatedContacts.getColumnIndex("has_phone_number")));
                statement.executeInsert();
                statement.clearBindings();
            }
        } finally {
            if (relatedContacts != null) {
                relatedContacts.close();
            }
            if (statement != null) {
                statement.close();
            }
        }

        return contacts;
    }

    public void addListener(ContactUpdateListener listener) {
        listeners.add(listener);
    }

    /**
     * Wraps the id in a set and delegates. Both notify methods synchronize on this DAO, so the
     * nested call re-enters the same lock.
     */
    public synchronized void notifyContactChanged(Long id) {
        HashSet changedContacts = new HashSet();
        changedContacts.add(id);
        notifyContactsChanged(changedContacts);
    }

    /**
     * Updates at most one row, but notifies listeners even when no row matched the id.
     */
    public void setFavorite(Long contactId, boolean isFavourite) {
        database = ContactsDbHelper.getInstance()
                .getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("is_favorite", isFavourite ? 1 : 0);
        database.update("LocalContacts", values, "_id=?", new String[] { String.valueOf(contactId) });
        notifyContactChanged(contactId);
    }

    /**
     * Converts the ids to strings before calling listeners. changedContacts must hold only Long
     * values, because any other element throws ClassCastException in the first loop. Every
     * listener receives the same set instance.
     */
    public synchronized void notifyContactsChanged(HashSet changedContacts) {
        Logger.debug("contact changed, notify ui");
        HashSet diff = new HashSet();
        for (Long id : (HashSet<Long>) changedContacts) {
            diff.add(String.valueOf(id));
        }
        for (ContactUpdateListener listener : (Iterable<ContactUpdateListener>) listeners) {
            if (listener != null) {
                listener.onContactUpdated(diff);
            }
        }
    }

    /**
     * Sets is_friend for all listed ids with a single UPDATE through an IN clause. An empty set
     * skips the update, and in neither case are listeners notified.
     */
    public void markFriend2(HashSet relatedContactIds, boolean isFriend) {
        database = ContactsDbHelper.getInstance()
                .getWritableDatabase();

        Logger.info("markFriend(), contact id = " + relatedContactIds + ", is friend = " + isFriend);
        if (!relatedContactIds.isEmpty()) {
            String selection = ContactHelper.buildInClause("_id", relatedContactIds);
            ContentValues values = new ContentValues();
            values.put("is_friend", isFriend ? 1 : 0);
            int count = database.update("LocalContacts", values, selection, null);
            Logger.info("markFriend(), updated count = " + count);
        }
    }

    /**
     * Removes LocalContacts rows only, leaving the contacts' LocalContent rows in place, and sends
     * no notification.
     */
    public void deleteContacts(List contactIds) {
        database = ContactsDbHelper.getInstance()
                .getWritableDatabase();

        String selection = ContactHelper.buildInClause("_id", contactIds);
        database.delete("LocalContacts", selection, null);
    }

    /**
     * After the update, every listed id is passed to notifyContactsChanged, whether or not its row
     * existed. The ids go into the set unchanged, so the list must hold Long values.
     */
    public void markFavorites2(List contactIds, boolean isFavorite) {
        database = ContactsDbHelper.getInstance()
                .getWritableDatabase();

        Logger.info("markFavorites(relatedIds.size=" + contactIds.size() + ", " + isFavorite + ")");
        if (!contactIds.isEmpty()) {
            String selection = ContactHelper.buildInClause("_id", contactIds);
            ContentValues values = new ContentValues();
            values.put("is_favorite", isFavorite ? 1 : 0);
            int count = database.update("LocalContacts", values, selection, null);
            Logger.info("markFavorites(), updatedCount = " + count);

            HashSet contacts = new HashSet();
            contacts.addAll(contactIds);
            notifyContactsChanged(contacts);
        }
    }

    /**
     * Loads every contact that has at least one content row, with all of its entries, through
     * queryContacts.
     */
    public ArrayList getAllContacts() {
        final String BASE_EXECUTE = "SELECT LocalContacts._id AS _id , LocalContacts.display_name AS display_name , "
                + "LocalContacts.is_favorite AS is_favorite , LocalContacts.is_friend AS is_friend , "
                + "LocalContacts.has_phone_number AS has_phone_number , LocalContacts.lookup_uri AS lookup_uri , "
                + "LocalContacts.photo_id AS photo_id , LocalContacts.photo_uri AS photo_uri , "
                + "LocalContacts.sort_key AS sort_key , LocalContent.content AS content , "
                + "LocalContent.content_type AS content_type , LocalContent.label AS label , "
                + "LocalContent.label_type AS label_type , LocalContent.is_friend AS is_content_friend "
                + "From LocalContacts INNER JOIN LocalContent ON LocalContacts._id=LocalContent.contact_id";

        return queryContacts(BASE_EXECUTE);
    }

    /**
     * baseExecute must be a join using the aliases buildContact reads, and it must not end with
     * its own ORDER BY, because the sort order is appended. The first row of an id builds the
     * contact and later rows add content to it. The result follows the order in which each
     * contact's first row appears. For example, rows (7, 555), (9, 111), (7, 777) give contact 7
     * with two entries, then contact 9. buildContact marks every contact visible, so the
     * visibility check keeps all of them.
     */
    public ArrayList queryContacts(String baseExecute) {
        database = ContactsDbHelper.getInstance()
                .getWritableDatabase();
        HashMap mapContact = new HashMap();
        Cursor cursor = null;
        ArrayList fileterContacts = new ArrayList();
        try {
            String execute = baseExecute + " ORDER BY sort_key COLLATE LOCALIZED ASC";
            cursor = database.rawQuery(execute, null);
            while (cursor.moveToNext()) {
                int pos = cursor.getColumnIndex("_id");
                String id = String.valueOf(cursor.getLong(pos));
                if (!mapContact.keySet()
                        .contains(id)) {
                    PhoneContact phoneContact = (PhoneContact) buildContact(cursor);
                    mapContact.put(id, phoneContact);
                    if (phoneContact.isVisible()) {
                        fileterContacts.add(phoneContact);
                    }
                } else {
                    PhoneContact phoneContact = (PhoneContact) mapContact.get(id);
                    phoneContact.addContent(buildContent(cursor));
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return fileterContacts;
    }

    public void removeListener(ContactUpdateListener listener) {
        listeners.remove(listener);
    }

    /**
     * Filters on the contact-level is_favorite flag, so each favorite comes back with all of its
     * content rows.
     */
    public ArrayList getFavoriteContacts() {
        final String BASE_EXECUTE =
                "SELECT LocalContacts._id AS _id , LocalContacts.display_name AS display_name , "
                        + "LocalContacts.is_favorite AS is_favorite , LocalContacts.is_friend AS is_friend , "
                        + "LocalContacts.has_phone_number AS has_phone_number , LocalContacts.lookup_uri AS lookup_uri , "
                        + "LocalContacts.photo_id AS photo_id , LocalContacts.photo_uri AS photo_uri , "
                        + "LocalContacts.sort_key AS sort_key , LocalContent.content AS content , "
                        + "LocalContent.content_type AS content_type , LocalContent.label AS label , "
                        + "LocalContent.label_type AS label_type , LocalContent.is_friend AS is_content_friend "
                        + "From LocalContacts INNER JOIN LocalContent ON LocalContacts._id=LocalContent.contact_id";

        final String FAVORITE = BASE_EXECUTE + " WHERE LocalContacts.is_favorite = 1";

        return queryContacts(FAVORITE);

    }

    /**
     * Only the content rows that satisfy the comparison are joined. Each returned contact
     * therefore holds just the entries equal to phoneNumber, not its full list. The argument is
     * quoted with sqlEscapeString, and a null phoneNumber becomes the text "null".
     */
    public ArrayList getContactsByPhoneNumber(String phoneNumber) {
        final String BASE_EXECUTE =
                "SELECT LocalContacts._id AS _id , LocalContacts.display_name AS display_name , "
                        + "LocalContacts.is_favorite AS is_favorite , LocalContacts.is_friend AS is_friend , "
                        + "LocalContacts.has_phone_number AS has_phone_number , LocalContacts.lookup_uri AS lookup_uri , "
                        + "LocalContacts.photo_id AS photo_id , LocalContacts.photo_uri AS photo_uri , "
                        + "LocalContacts.sort_key AS sort_key , LocalContent.content AS content , "
                        + "LocalContent.content_type AS content_type , LocalContent.label AS label , "
                        + "LocalContent.label_type AS label_type , LocalContent.is_friend AS is_content_friend "
                        + "From LocalContacts INNER JOIN LocalContent ON LocalContacts._id=LocalContent.contact_id";

        final String FAVORITE =
                BASE_EXECUTE + " WHERE PHONE_NUMBERS_EQUAL(LocalContent.content , "
                        + DatabaseUtils.sqlEscapeString(String.valueOf(phoneNumber)) + " , " + 0 + ")";

        return queryContacts(FAVORITE);

    }

    /**
     * Filters on the contact-level is_friend flag set by markFriend2, not on the per-content
     * LocalContent.is_friend.
     */
    public ArrayList getFriendContacts() {
        final String BASE_EXECUTE =
                "SELECT LocalContacts._id AS _id , LocalContacts.display_name AS display_name , "
                        + "LocalContacts.is_favorite AS is_favorite , LocalContacts.is_friend AS is_friend , "
                        + "LocalContacts.has_phone_number AS has_phone_number , LocalContacts.lookup_uri AS lookup_uri , "
                        + "LocalContacts.photo_id AS photo_id , LocalContacts.photo_uri AS photo_uri , "
                        + "LocalContacts.sort_key AS sort_key , LocalContent.content AS content , "
                        + "LocalContent.content_type AS content_type , LocalContent.label AS label , "
                        + "LocalContent.label_type AS label_type , LocalContent.is_friend AS is_content_friend "
                        + "From LocalContacts INNER JOIN LocalContent ON LocalContacts._id=LocalContent.contact_id";

        final String FRIEND = BASE_EXECUTE + " WHERE LocalContacts.is_friend = 1";

        return queryContacts(FRIEND);

    }

    /**
     * Exact text match on the stored content. As in the phone-number query above, contacts carry
     * only their matching entries.
     */
    public ArrayList getContactsByContent(String content) {
        final String BASE_EXECUTE =
                "SELECT LocalContacts._id AS _id , LocalContacts.display_name AS display_name , "
                        + "LocalContacts.is_favorite AS is_favorite , LocalContacts.is_friend AS is_friend , "
                        + "LocalContacts.has_phone_number AS has_phone_number , LocalContacts.lookup_uri AS lookup_uri , "
                        + "LocalContacts.photo_id AS photo_id , LocalContacts.photo_uri AS photo_uri , "
                        + "LocalContacts.sort_key AS sort_key , LocalContent.content AS content , "
                        + "LocalContent.content_type AS content_type , LocalContent.label AS label , "
                        + "LocalContent.label_type AS label_type , LocalContent.is_friend AS is_content_friend "
                        + "From LocalContacts INNER JOIN LocalContent ON LocalContacts._id=LocalContent.contact_id";

        final String FRIEND = BASE_EXECUTE + " WHERE LocalContent.content = "
                + DatabaseUtils.sqlEscapeString(String.valueOf(content));

        return queryContacts(FRIEND);
    }

    /**
     * Matches display_name exactly. Because the filter is on the contact, each match comes back
     * with all of its content rows.
     */
    public ArrayList getContactsByDisplayName(String displayName) {
        final String BASE_EXECUTE =
                "SELECT LocalContacts._id AS _id , LocalContacts.display_name AS display_name , "
                        + "LocalContacts.is_favorite AS is_favorite , LocalContacts.is_friend AS is_friend , "
                        + "LocalContacts.has_phone_number AS has_phone_number , LocalContacts.lookup_uri AS lookup_uri , "
                        + "LocalContacts.photo_id AS photo_id , LocalContacts.photo_uri AS photo_uri , "
                        + "LocalContacts.sort_key AS sort_key , LocalContent.content AS content , "
                        + "LocalContent.content_type AS content_type , LocalContent.label AS label , "
                        + "LocalContent.label_type AS label_type , LocalContent.is_friend AS is_content_friend "
                        + "From LocalContacts INNER JOIN LocalContent ON LocalContacts._id=LocalContent.contact_id";

        final String FRIEND = BASE_EXECUTE + " WHERE LocalContacts.display_name = "
                + DatabaseUtils.sqlEscapeString(String.valueOf(displayName));

        return queryContacts(FRIEND);
    }

    /**
     * Resets is_friend on every LocalContacts row without notifying listeners.
     * LocalContent.is_friend is left unchanged.
     */
    public void clearFriendTags() {
        database = ContactsDbHelper.getInstance()
                .getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("is_friend", 0);
        int count = database.update("LocalContacts", values, null, null);
        Logger.info("clearFriendTag(), updated count = " + count);
    }

    /**
     * Resets is_favorite on every row. Unlike markFavorites2, it sends no notification.
     */
    public void clearFavoriteTags() {
        database = ContactsDbHelper.getInstance()
                .getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("is_favorite", 0);
        int count = database.update("LocalContacts", values, null, null);
        Logger.info("clearFavoriteTag(), count = " + count);
    }
}
