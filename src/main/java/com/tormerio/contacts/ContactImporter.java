/*
 * Brings the app's copy of the device contacts up to date with the system contacts in one pass. It
 * diffs the system raw contacts against the app's raw contact table by id and writes the inserts,
 * updates and deletes back to that table. It then rebuilds the local content table and reinserts
 * every affected local contact inside a transaction. Contacts that fail to reinsert are purged
 * from the contact, raw contact and friends tables, and friend marks are reapplied from the stored
 * sids. Listeners are notified with the set of affected contact ids.
 */
package com.tormerio.contacts;

import android.database.sqlite.SQLiteDatabase;

import com.tormerio.sync.Logger;
import com.tormerio.contacts.database.ContactsDbHelper;
import com.tormerio.contacts.database.ContactsLoader;
import com.tormerio.contacts.database.FriendsContentDao;
import com.tormerio.contacts.database.LocalContactDao;
import com.tormerio.contacts.database.LocalContentStore;
import com.tormerio.contacts.database.LocalRawContact;
import com.tormerio.contacts.database.LocalRawContactStore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds no state of its own; every store and DAO it drives is a singleton fetched at the start of
 * each call.
 */
public class ContactImporter {

    /**
     * @return 11 - imported, 12 - no contact changes, 21 - cannot access the local contacts
     */
    public int importPhoneContacts2() {
        Logger.info("importPhoneContacts()");

        ContactsLoader contactsLoader = ContactsLoader.getInstance();
        LocalRawContactStore localRawContactStore = LocalRawContactStore.getInstance();
        LocalContactDao localContactDao = LocalContactDao.getInstance();
        FriendsContentDao friendsContentDao = FriendsContentDao.getInstance();

        // startTime is reset before each phase for the per-phase log lines, while startTimeAll
        // measures the whole import.
        long startTime = System.currentTimeMillis();
        long startTimeAll = System.currentTimeMillis();
        //the System RawContacts map
        Map<Long, LocalRawContact> systemRawContactsMap = contactsLoader.getRawContactsByLocalId();
        // A null or empty system map is treated as no access and returns 21 before any app table
        // is touched, so a device with zero contacts takes this path too and no app rows are
        // removed.
        if (systemRawContactsMap == null || systemRawContactsMap.isEmpty()) {
            Logger.debugWithTag("LocalContactsImporter", "importPhoneContacts(), Cannot Access Local Contact!!!");
            return 21;
        }

        Logger.debugWithTag("LocalContactsImporter", "system RawContacts size:" + systemRawContactsMap.size() + ", time=" + (System.currentTimeMillis() - startTime));
        startTime = System.currentTimeMillis();
        //the App RawContacts map
        Map<Long, LocalRawContact> appRawContactsMap = localRawContactStore.queryAll();
        Logger.debugWithTag("LocalContactsImporter", "app RawContacts size:" + appRawContactsMap.size() + ", time=" + (System
                .currentTimeMillis() - startTime));
        startTime = System.currentTimeMillis();
        List<LocalRawContact> newRawContacts = new ArrayList<>();
        List<LocalRawContact> modifiedRawContacts = new ArrayList<>();
        // A HashSet, so a local contact id reached through several raw contacts is recorded once;
        // it collects every contact whose rows must be rebuilt.
        HashSet<Long> modifiedLocalContactIDs = new HashSet<>();
        //find the New and Modified raw contact IDs
        Set<Long> rawContactIDs = systemRawContactsMap.keySet();
        // Both maps share the same id keys. Example: system {1: version 2, contact 10; 2: version
        // 1, contact 11} and app {1: version 1, contact 10; 3: version 1, contact 12} give new [2]
        // and modified [1], and after the loop deleted {3}, so the affected ids become {11, 10,
        // 12}.
        for (Long id : rawContactIDs) {
            LocalRawContact appRawContact = appRawContactsMap.get(id);
            LocalRawContact systemRawContact = systemRawContactsMap.get(id);
            if (appRawContact == null) {
                newRawContacts.add(systemRawContact);

                // A new raw contact changes the contact it belongs to, so that contact must be
                // rebuilt.
                modifiedLocalContactIDs.add(systemRawContact.localContactId);
            } else {
                //remove the RawContact from the App database map
                appRawContactsMap.remove(id);
                // Removing each matched id from the app map leaves in it only rows the system no
                // longer has. A raw contact counts as modified when its version changed or it
                // moved to another contact; both the old and the new contact id are recorded,
                // since a move changes both.
                if (appRawContact.rawVersion != systemRawContact.rawVersion || appRawContact.localContactId != systemRawContact.localContactId) {
                    modifiedRawContacts.add(systemRawContact);
                    modifiedLocalContactIDs.add(systemRawContact.localContactId);
                    modifiedLocalContactIDs.add(appRawContact.localContactId);
                }
            }
        }

        //The remainder data of App RawContacts database map are Deleted raw contact data, delete from database
        Set<Long> deletedRawContactIDs = appRawContactsMap.keySet();
        // deletedRawContactIDs is a live key view of the app map, so it holds exactly the
        // unmatched rows.
        Logger.debugWithTag("LocalContactsImporter", "newRawContacts size:" + newRawContacts.size());
        Logger.debugWithTag("LocalContactsImporter", "modifiedRawContacts size:" + modifiedRawContacts.size());
        Logger.debugWithTag("LocalContactsImporter", "deletedRawContactIDs size:" + deletedRawContactIDs.size());

        // Get all local Contact IDs being impact
        Collection<LocalRawContact> impactedRawContacts = appRawContactsMap.values();
        // The unmatched app rows still carry their former contact ids, and those contacts lose a
        // raw contact, so they are rebuilt too.
        for (LocalRawContact rc : impactedRawContacts) {
            modifiedLocalContactIDs.add(rc.localContactId);
        }

        Logger.debugWithTag("LocalContactsImporter", "changed RelatedIds:" + modifiedLocalContactIDs.size() + ", time=" +
                (System.currentTimeMillis() - startTime));
        // Nothing new, changed or removed: returns 12 without writing to any table.
        if (modifiedLocalContactIDs.isEmpty()) {
            Logger.debugWithTag("LocalContactsImporter", "importPhoneContacts(), No contact changes!!!");
            Logger.debugWithTag("Performance", "entire importing process took time= " + (System.currentTimeMillis() - startTimeAll));
            return 12;
        }

        startTime = System.currentTimeMillis();
        // The raw contact table is brought in line with the system before the rebuild steps below
        // run.
        if (!newRawContacts.isEmpty()) {
            //new - insert
            localRawContactStore.insert(newRawContacts);
        }

        if (!modifiedRawContacts.isEmpty()) {
            //Modified - replace
            localRawContactStore.update(modifiedRawContacts);
        }

        // Rows whose ids the system no longer reports are removed last among the raw contact
        // writes.
        if (!deletedRawContactIDs.isEmpty()) {
            //deleted - delete
            localRawContactStore.deleteByContactIds(deletedRawContactIDs);
        }
        Logger.debugWithTag("LocalContactsImporter", "sync system changed contact to local_raw_contacts table, time = " + (System.currentTimeMillis() - startTime));

        // Used here only to open and close the transactions around the DAO calls below.
        SQLiteDatabase db = ContactsDbHelper.getInstance().getWritableDatabase();

        //Need to re-calculate the LocalContent table data once data changed
        startTime = System.currentTimeMillis();
        LocalContentStore.getInstance().saveLocalContent();
        Logger.debugWithTag("LocalContactsImporter", "reloaded local_content table, time= " + (System.currentTimeMillis() - startTime));

        startTime = System.currentTimeMillis();
        List<Long> failedIDs = new ArrayList<>();
        // The transaction is committed only if insertContacts and the set arithmetic return
        // without throwing; endTransaction in finally otherwise rolls it back.
        db.beginTransaction();
        try {
            // insertContacts returns the ids it could insert; every other affected id counts as
            // failed.
            Set<Long> insertSuccessIDs= localContactDao.insertContacts(modifiedLocalContactIDs);

            // A clone is taken because removeAll would otherwise strip the successful ids from
            // modifiedLocalContactIDs, which is still needed for the change notifications; the
            // cast holds since the set was created as a HashSet. Example: affected {10, 11, 12}
            // and inserted {10, 11} leave failed [12].
            Set<Long> idCopy = (Set) ((HashSet) modifiedLocalContactIDs).clone();
            idCopy.removeAll(insertSuccessIDs);
            //ids that could not be inserted are removed below
            failedIDs.addAll(idCopy);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        Logger.debugWithTag("LocalContactsImporter", "sync system changed contact to local_contacts table, time = " + (System.currentTimeMillis() - startTime));

        startTime = System.currentTimeMillis();
        // Failed ids are purged from the contact, raw contact and friends tables in one
        // transaction, so a throw in any of the three deletes commits none of them.
        if (!failedIDs.isEmpty()) {
            db.beginTransaction();
            try{
                localContactDao.deleteContacts(failedIDs);
                localRawContactStore.deleteByLocalContactIds(failedIDs);
                friendsContentDao.deleteByContactIds(failedIDs);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
        // Listeners are told about every affected id, failed ones included.
        localContactDao.notifyContactsChanged(modifiedLocalContactIDs);
        Logger.debugWithTag("LocalContactsImporter", "remove the deleted contact in local_contacts/local_raw_contacts table , size:" + failedIDs.size() + ", time= "
                + (System.currentTimeMillis() - startTime));

        startTime = System.currentTimeMillis();
        // Friend marks are rebuilt from the stored sids: the friends table is cleared first, then
        // markFriends reapplies the marks against the updated contacts. With no stored sids this
        // step is skipped and the table is left as it is.
        ArrayList<String> friendSids = friendsContentDao.getSids();
        if (!friendSids.isEmpty()) {
            //clear all before doing the remark again
            friendsContentDao.clearAll();
            //do the remark friend
            ContactService.getInstance().markFriends(friendSids, true);
        }
        Logger.debugWithTag("LocalContactsImporter", "remark friends tag in local contact and friends content tables, time= " + (System.currentTimeMillis() - startTime));
        // Sent again after the remark step, so the last notice follows the refreshed friend marks.
        localContactDao.notifyContactsChanged(modifiedLocalContactIDs);
        // Runs only on imports that reached this point, that is only when some contact changed.
        ContactImportStats.reportImportOnce(ContactsDbHelper.getInstance().getContext());
        Logger.debugWithTag("Performance", "entire importing process took time= " + (System.currentTimeMillis() - startTimeAll));
        // Reached only when at least one contact id was affected.
        return 11;

    }

}
