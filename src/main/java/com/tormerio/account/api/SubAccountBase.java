/*
 * Read-only view of a linked sub-account: its type, sid and two nested verification levels.
 */
package com.tormerio.account.api;

import com.tormerio.account.model.AccountType;

public abstract class SubAccountBase {
    public abstract AccountType getAccountType();

    public abstract String getSid();

    public abstract boolean isClientVerified();

    public abstract boolean isServerVerified();
}
