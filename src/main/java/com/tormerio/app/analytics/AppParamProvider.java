/*
 * Supplies untyped maps of extra parameters for app open and close events.
 */
package com.tormerio.app.analytics;

import java.util.Map;

public interface AppParamProvider {
    Map getAppOpenParam();

    Map getAppCloseParam();
}
