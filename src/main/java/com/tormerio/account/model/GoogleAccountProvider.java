/*
 * Provider contract that also accepts an access token for Google accounts.
 */
package com.tormerio.account.model;

public interface GoogleAccountProvider extends AccountProvider {

	public void setAccessToken(String accessToken);
}
