/*
 * Marker interface for Facebook providers; it adds nothing to AccountProvider.
 */
package com.tormerio.account.model;

public interface FacebookAccountProvider extends AccountProvider {

}
