/*
 * Static shortcut asking the AlertManager singleton to show its alerts.
 */
package com.tormerio.app.alerts;

import com.tormerio.app.alerts.impl.AlertManager;

public class Alerts {
    public static void show() {
        AlertManager.getInstance().show();
    }
}
