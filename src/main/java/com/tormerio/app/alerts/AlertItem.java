/*
 * Plain holder pairing a condition with its action and a persistent flag, in public mutable
 * fields.
 */
package com.tormerio.app.alerts;

public class AlertItem {
    public AlertCondition condition;
    public Runnable action;
    public boolean persistent;

    public AlertItem(AlertCondition condition, Runnable action, boolean persistent) {
        this.condition = condition;
        this.action = action;
        this.persistent = persistent;
    }
}
