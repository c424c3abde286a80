/*
 * Exposes the friends manager through static calls, so callers need no reference to it. init
 * creates the shared BelrinoFriendsMgr, and each other method forwards to that instance. Sync
 * results reach registered IFriendSyncListener objects.
 */
package com.belrino.tiger.friends.api;

import android.content.Context;
import android.content.Intent;

import com.belrino.tiger.friends.ContactFriendsMgr;
import com.belrino.tiger.friends.BelrinoFriendsMgr;

import java.util.ArrayList;

/**
 * Static facade over the BelrinoFriendsMgr singleton. init must run first; every other method
 * dereferences getInstance and throws NullPointerException before that.
 */
public class HSBelrinoFriendsMgr {

    public static void init(Context context, String appKey, String appSecret) {
        // Only the first call's context and keys take effect.
        BelrinoFriendsMgr.init(context, appKey, appSecret);
    }

    public static void addSyncFinishListener(IFriendSyncListener listener) {
        BelrinoFriendsMgr.getInstance().addSyncFinishListener(listener);
    }

    public static void removeSyncFinishListener(IFriendSyncListener listener) {
        BelrinoFriendsMgr.getInstance().removeSyncFinishListener(listener);
    }

    public static ArrayList getFriendsContent(ContactFriendsMgr.AccountType accountType) {
        return BelrinoFriendsMgr.getInstance().getFriendsContent(accountType);
    }

    public static boolean handlePushInfo(Intent intent) {
        // True only for a contacts-nfs push, which also starts a sync.
        return BelrinoFriendsMgr.getInstance().handlePushInfo(intent);
    }

    public static boolean isFriend(String sid) {
        return BelrinoFriendsMgr.getInstance().isFriend(sid);
    }

    public static void startSync() {
        BelrinoFriendsMgr.getInstance().startSync();
    }

    /**
     * 同步优信朋友，同步过程完成后的回调。
     */
    public interface IFriendSyncListener {
        /**
         * @param success    此次同步是否成功
         * @param newFriends 新的好友列表
         */
        public void onFriendsSyncFinished(boolean success, ArrayList newFriends);
    }
}
