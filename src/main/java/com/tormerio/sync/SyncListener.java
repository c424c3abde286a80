/*
 * Callbacks through which a MessageSynchronizer reports batches and how a sync ended.
 */
package com.tormerio.sync;

import org.json.JSONArray;

public interface SyncListener {

    void onSyncFailed(MessageSynchronizer sync, int errorCode);

    /**
     * Returning true lets the synchronizer save its progress and continue; false stops it.
     */
    boolean onNewMessageReceived(MessageSynchronizer sync, JSONArray array);
    
    void onSyncFinished(MessageSynchronizer sync, int errorCode);
}
