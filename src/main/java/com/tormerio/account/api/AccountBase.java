/*
 * Common base for account views. Subclasses fill the raw subAccounts list.
 */
package com.tormerio.account.api;

import java.util.ArrayList;
import java.util.List;

public abstract class AccountBase {
    protected ArrayList subAccounts;

    public abstract String getMid();

    public abstract String getSessionId();

    /**
     * Returns the subclass's list itself, which can be null if a subclass never assigned it.
     */
    public final List getSubAccounts() {
        return this.subAccounts;
    }
}
