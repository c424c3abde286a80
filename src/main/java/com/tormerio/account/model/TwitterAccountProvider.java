/*
 * Marker interface for Twitter providers; it adds nothing to AccountProvider.
 */
package com.tormerio.account.model;

public interface TwitterAccountProvider extends AccountProvider {

}
