/*
 * Session validity. MainAccountInfo stores the name and treats any unrecognized stored value as
 * INVALID.
 */
package com.tormerio.account.api;

public enum AccountSessionState {
    VALID,
    INVALID
}
