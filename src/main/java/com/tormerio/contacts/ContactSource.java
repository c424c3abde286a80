/*
 * Selects which local contact kind and uploaded-contact store an upload step uses.
 */
package com.tormerio.contacts;

enum ContactSource {
    DEVICE_TEL, DEVICE_EMAIL
}
