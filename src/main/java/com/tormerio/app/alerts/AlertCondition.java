/*
 * Single-method check reporting whether some alert condition currently holds.
 */
package com.tormerio.app.alerts;

public interface AlertCondition {
    boolean isSatisfied();
}
