/*
 * Adds to ContactFriendsMgr a lazily created shared instance, a push handler that starts a friend
 * sync, and the markFriends step that records the friends the sync returns. markFriends walks each
 * entry's persona sub-accounts and saves one FriendInfo per sub-account through ContactFriendsDao.
 * After all entries are parsed, it flags every sid in ContactManager and the google sids through
 * HSGmailContactMgr. getInstance returns null until init has run.
 */
package com.belrino.tiger.friends;

import android.content.Context;
import android.content.Intent;

import com.tormerio.sync.Logger;
import com.tormerio.contacts.api.ContactManager;
import com.belrino.tiger.api.HSGmailContactMgr;
import com.belrino.tiger.friends.dao.ContactFriendsDao;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BelrinoFriendsMgr extends ContactFriendsMgr {

    /**
     * Volatile so that the double-checked locking in init never exposes a half-built instance to
     * another thread.
     */
    private static volatile BelrinoFriendsMgr instance;

    public static BelrinoFriendsMgr getInstance() {
        return instance;
    }

    /**
     * Only the first call builds the instance, and later calls return it and ignore their
     * arguments.
     */
    public static BelrinoFriendsMgr init(Context context, String appKey, String appSecret) {
        if (instance == null) {
            synchronized (BelrinoFriendsMgr.class) {
                if (instance == null) {
                    instance = new BelrinoFriendsMgr(context, appKey, appSecret);
                }
            }
        }
        return instance;
    }

    public BelrinoFriendsMgr(Context context, String appKey, String appSecret) {
        super(context, appKey, appSecret);
    }

    /**
     * 接收到推送需要做的处理
     */
    public boolean handlePushInfo(Intent intent) {
        Logger.log("handlePushInfo: new friend push");
        String act = intent.getExtras().getString("act");
        // Any other or absent act returns false without starting a sync.
        if (act != null && act.equals("contacts-nfs")) {
            // 触发Moplus 服务，同步联系人好友
            startSync();
            return true;
        }
        return false;
    }

    @Override
    protected boolean markFriends(JSONArray jsonArray) {
        // An empty result counts as success, with nothing saved or flagged.
        if (jsonArray.length() == 0) {

            return true;
        } else {
            ArrayList<String> sids = new ArrayList<String>();
            ArrayList<String> gmails = new ArrayList<String>();
            try {
                // Records are saved as they are parsed, so if a later entry lacks a field, earlier
                // saves remain, the flag updates below are skipped, and false is returned.
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsObj = (JSONObject) jsonArray.get(i);
                    String mid = jsObj.getString("mid");
                    JSONObject personaObject = jsObj.getJSONObject("persona");
                    JSONArray subAcunts = personaObject.getJSONArray("sub_accounts");
                    for (int j = 0; j < subAcunts.length(); j++) {
                        JSONObject subObj = (JSONObject) subAcunts.get(j);
                        String sid = subObj.getString("sid");
                        String accountType = subObj.getString("acnt_typ");
                        String verifyType = subObj.getString("vrfy_typ");
                        FriendInfo friendInfo = new FriendInfo();
                        friendInfo.sid = sid;
                        friendInfo.accountType = (accountType);
                        friendInfo.verifyType = (verifyType);
                        friendInfo.mid = (mid);
                        ContactFriendsDao.getInstance().save(friendInfo);

                        sids.add(sid);
                        // For example, a sub-account with acnt_typ "google" and sid "a" lands in
                        // both sids and gmails, while any other type lands only in sids.
                        if (accountType.equals("google")) {
                            gmails.add(sid);
                        }
                    }
                }
                // 标记全局内存Mgr 中的好友标示。
                ContactManager.updateContacts(sids, true);

                // 标记优信朋友中的gmail联系人
                HSGmailContactMgr.markFriend(gmails, true);

                return true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

}
