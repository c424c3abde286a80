/*
 * Runs the friends sync on a background thread. It POSTs the app key and secret with the account's
 * mid and session id, reads the JSON reply, and passes its "friends" array to markFriends, which
 * subclasses override to store them. Every registered listener then gets the success flag and the
 * array entries. Lookups go straight to ContactFriendsDao, filtered by account type or by sid.
 */
package com.belrino.tiger.friends;

import android.content.Context;

import com.tormerio.account.api.AccountApi;
import com.tormerio.account.api.AccountBase;
import com.tormerio.commons.config.ConfigReader;
import com.tormerio.sync.Logger;
import com.belrino.tiger.friends.api.HSBelrinoFriendsMgr.IFriendSyncListener;
import com.belrino.tiger.friends.dao.ContactFriendsDao;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Finds which contacts use the app: a sync asks the contacts server (config libContacts/ServerURL)
 * for the friends of this app (app key and secret), hands the answer's "friends" array to
 * markFriends, and tells the listeners.
 */
public class ContactFriendsMgr {

    /**
     * Account types of friends' sub-accounts, stored lower-case as the server names them.
     */
    public enum AccountType {
        /**
         * getFriendsContent lower-cases the name, so GOOGLE queries account_type "google".
         */
        GOOGLE, PHONE, EMAIL
    }

    protected Context context;
    private String appKey;
    private String appSecret;
    /**
     * Copy-on-write, so listeners can be added or removed while the sync thread iterates over
     * them.
     */
    private CopyOnWriteArrayList<IFriendSyncListener> syncListeners = new CopyOnWriteArrayList<IFriendSyncListener>();

    public ContactFriendsMgr(Context context, String appKey, String appSecret) {
        this.context = context;
        this.appKey = appKey;
        this.appSecret = appSecret;
    }

    public void addSyncFinishListener(IFriendSyncListener listener) {
        syncListeners.add(listener);
    }

    public void removeSyncFinishListener(IFriendSyncListener listener) {
        syncListeners.remove(listener);
    }

    public ArrayList getFriendsContent(AccountType accountType) {
        return ContactFriendsDao.getInstance().getSids(accountType.name().toLowerCase());
    }

    public boolean isFriend(String sid) {
        return ContactFriendsDao.getInstance().isFriend(sid);
    }

    /**
     * Runs on a thread of its own.
     */
    public void startSync() {
        // Each call starts a new thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean success = false;
                JSONArray friends = new JSONArray();
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) new URL(ConfigReader.getString("libContacts", "ServerURL")
                            + "/friends").openConnection();
                    // Output enabled makes the request a POST with the form body written below.
                    conn.setDoOutput(true);
                    OutputStream out = conn.getOutputStream();
                    // the server answers with the friends among what this account uploaded
                    AccountBase account = AccountApi.getInstance().getAccount();
                    out.write(("app_key=" + URLEncoder.encode(appKey, "UTF-8") + "&app_secret="
                            + URLEncoder.encode(appSecret, "UTF-8") + "&mid=" + account.getMid() + "&sesn_id="
                            + account.getSessionId()).getBytes("UTF-8"));
                    out.close();
                    InputStream in = conn.getInputStream();
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        body.write(buffer, 0, n);
                    }
                    in.close();
                    // A reply without a "friends" array throws here, and the catch below handles
                    // it.
                    friends = new JSONObject(body.toString("UTF-8")).getJSONArray("friends");
                    // success is true only when markFriends returns true.
                    success = markFriends(friends);
                } catch (Exception e) {
                    // Network, HTTP and JSON failures all end here and leave success false. An
                    // HTTP error status makes getInputStream throw.
                    Logger.log("startSync(), " + e);
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
                // If the failure came before parsing, friends is still the empty array from the
                // start, so listeners get an empty list. If markFriends threw, they get the parsed
                // entries with success false.
                ArrayList newFriends = new ArrayList();
                for (int i = 0; i < friends.length(); i++) {
                    newFriends.add(friends.opt(i));
                }
                // Listeners are called on this sync thread, not the UI thread.
                for (IFriendSyncListener listener : syncListeners) {
                    listener.onFriendsSyncFinished(success, newFriends);
                }
            }
        }).start();
    }

    /**
     * Marks the friends found; subclasses do the marking.
     */
    protected boolean markFriends(JSONArray jsonArray) {
        // The base version stores nothing and reports success.
        return true;
    }
}
