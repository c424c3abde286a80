/*
 * Stand-in: Tapjoy's view callback interface.
 */
package com.tapjoy;

public interface TapjoyViewNotifier {
    void viewDidClose(int type);

    void viewDidOpen(int type);

    void viewWillClose(int type);

    void viewWillOpen(int type);
}
