/*
 * Abstract factory that creates a provider for an account type; getInstance delegates to the
 * provider-package subclass.
 */
package com.tormerio.account.model;

public abstract class AccountProviderFactory {

	public abstract AccountProvider createProvider(AccountType type);

	public static AccountProviderFactory getInstance() {
		return com.tormerio.account.provider.AccountProviderFactory.getInstance();
	}
}
