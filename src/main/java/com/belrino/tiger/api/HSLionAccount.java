/*
 * Abstract account with a main id, an editable display name, and sub-accounts grouped by
 * SubAccountType. Subclasses supply the data, and hasSubAccount is built on getSubAccounts.
 */
package com.belrino.tiger.api;

import java.util.ArrayList;
import java.util.Locale;

public abstract class HSLionAccount {
    public enum SubAccountType {
        TEL,
        GOOGLE;

        /**
         * Lowercases with Locale.US so the result does not depend on the device locale; TEL
         * becomes "tel".
         */
        public String getString() {
            return this.toString().toLowerCase(Locale.US);
        }
    }

    public abstract String getMainId();

    public abstract String getDisplayName();
    public abstract void setDisplayName(String name);

    public abstract ArrayList<ILionSubAccount> getSubAccounts(SubAccountType type);

    /**
     * Requires getSubAccounts to return a list; a null return would throw NullPointerException on
     * isEmpty().
     */
    public boolean hasSubAccount(SubAccountType type) {
        ArrayList<ILionSubAccount> accounts = getSubAccounts(type);
        return !accounts.isEmpty();
    }

	public interface ILionSubAccount {

		public String getSubId();

		public String getAccountName();

		public String getOldSipId();

		public String getSipId();

		public String getSipName();

		public String getSipPwd();
	}
}
