/*
 * Callback interface that receives AccountUpdate objects describing account authentication
 * progress.
 */
package com.tormerio.account.model;

public interface AccountListener {

	public void onTPAccountUpdated(AccountUpdate accountUpdate);

}
