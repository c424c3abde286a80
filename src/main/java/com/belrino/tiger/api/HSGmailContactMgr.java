/*
 * Static front for Gmail contact handling that forwards every call unchanged. init hands the
 * context to GmailContactMgr.init, and every other method goes through
 * GmailContactMgr.getInstance(). Observers receive updated contact lists, while sync-finish
 * listeners use ImportSyncListener.
 */
package com.belrino.tiger.api;

import android.content.Context;

import com.tormerio.contacts.api.IContactBase;
import com.tormerio.contacts.api.ImportSyncListener;
import com.belrino.tiger.contacts.GmailContactMgr;

import java.util.ArrayList;
import java.util.List;

public class HSGmailContactMgr {

    /**
     * Called with the full updated list of IGmailContact rather than a change set.
     */
    public interface IGmailContactChangeObserver {
        public void onGmailContactsUpdated(List<IGmailContact> gmailContactsList);
    }

    public static void addObserver(IGmailContactChangeObserver observer) {
        GmailContactMgr.getInstance().addObserver(observer);
    }

    public static void addSyncFinishListener(ImportSyncListener syncListener) {
        GmailContactMgr.getInstance().addSyncFinishListener(syncListener);
    }

    public static void clearServerData(){
        GmailContactMgr.getInstance().clearServerData();
    }

    public static List<IContactBase> getContacts() {
        return GmailContactMgr.getInstance().getContacts();
    }

    public static List<IContactBase> getFavorites() {
        return GmailContactMgr.getInstance().getFavorites();
    }

    public static List<IGmailContact> getFriends() {
        return GmailContactMgr.getInstance().getFriends();
    }

    public static void init(Context context) {
        GmailContactMgr.init(context);
    }

    /**
     * The list of contacts and the delete flag are passed through as given, and the result is left
     * to GmailContactMgr.
     */
    public static void markFriend(ArrayList<String> contacts, boolean delete) {
        GmailContactMgr.getInstance().markFriend(contacts, delete);
    }

    public static void removeObserver(IGmailContactChangeObserver observer) {
        GmailContactMgr.getInstance().removeObserver(observer);
    }

    public static void removeSyncFinishListener(ImportSyncListener syncListener) {
        GmailContactMgr.getInstance().removeSyncFinishListener(syncListener);
    }

    public static void startSync() {
        GmailContactMgr.getInstance().startSync();
    }

}
