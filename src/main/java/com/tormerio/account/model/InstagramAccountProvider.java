/*
 * Marker interface for Instagram providers; it adds nothing to AccountProvider.
 */
package com.tormerio.account.model;

public interface InstagramAccountProvider extends AccountProvider {

}
