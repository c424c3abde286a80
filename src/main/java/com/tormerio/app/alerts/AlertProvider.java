/*
 * Supplies a raw, untyped list of alerts for an integer scope.
 */
package com.tormerio.app.alerts;

import java.util.List;

public interface AlertProvider {
    List getAlerts(int scope);
}
