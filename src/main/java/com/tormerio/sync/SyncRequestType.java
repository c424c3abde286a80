/*
 * Chooses the URL for a synchronizer POST: fetch or acknowledge.
 */
package com.tormerio.sync;

enum SyncRequestType {
    SYNC_REQUEST_GET,
    SYNC_REQUEST_ACK
}
