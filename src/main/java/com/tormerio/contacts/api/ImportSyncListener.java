package com.tormerio.contacts.api;

/**
 * Each callback reports through its flag whether that import or sync succeeded.
 */
public interface ImportSyncListener {
    /**
     * Invoked after each import of local contacts.
     */
    public void onImportFinished(boolean success);
    
    /**
     * Invoked after each sync.
     */
    public void onSyncFinished(boolean success);
}
