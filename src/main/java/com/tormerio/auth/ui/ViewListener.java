/*
 * Empty marker interface for observers registered on provider views.
 */
package com.tormerio.auth.ui;

public interface ViewListener {

}
