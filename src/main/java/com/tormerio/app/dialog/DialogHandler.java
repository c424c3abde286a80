/*
 * Callback that takes an AlertDialog to show and returns a boolean.
 */
package com.tormerio.app.dialog;

import android.app.AlertDialog;

public interface DialogHandler {
    boolean showDialog(AlertDialog dialog);
}
