/*
 * Stand-in: Tapjoy's offers callback interface.
 */
package com.tapjoy;

public interface TapjoyOffersNotifier {
    void getOffersResponse();

    void getOffersResponseFailed(String error);
}
