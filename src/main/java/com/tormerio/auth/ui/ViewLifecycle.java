/*
 * Lifecycle contract; implementers must handle being detached from their view.
 */
package com.tormerio.auth.ui;

public interface ViewLifecycle {
    public void onDetach();
}
