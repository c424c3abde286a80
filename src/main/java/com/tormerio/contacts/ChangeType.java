/*
 * Lists three change kinds: a contact added, deleted or updated.
 */
package com.tormerio.contacts;

public enum ChangeType {
    ADD,
    DELETE,
    UPDATE
}
