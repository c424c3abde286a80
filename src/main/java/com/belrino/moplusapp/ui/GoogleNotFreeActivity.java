/*
 * Alert screen that appears over the lock screen and wakes the display. On creation it records a
 * view event and opens a dialog with the AlertContent extra. Confirming or cancelling the dialog
 * starts the buy-one-get-one promotion through doFirstShow and closes the screen. Tapping the
 * background view only closes the screen.
 */
package com.belrino.moplusapp.ui;

import app.config.ResourceIds;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.belrino.moplusapp.utils.UIUtils;
import com.belrino.tiger.utils.FlurryRecorder;

public class GoogleNotFreeActivity extends BaseActivity implements View.OnClickListener {
    private AlertDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Window window = this.getWindow();
        // Lets the window appear over the keyguard and turn on and keep on the screen.
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(ResourceIds.layouts.googlevoice_not_free_layout);
        super.onCreate(savedInstanceState);

        View googleVoiceNotFreeClickView = findViewById(ResourceIds.ids.googleVoiceNotFreeClickView);
        googleVoiceNotFreeClickView.setOnClickListener(this);
        showEarnCreditAlertWhenGVoiceUnavailable(this);

        recordGoogleNotFree_FirstAlert_Viewed();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps the dialog window from outliving the activity.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void recordGoogleNotFree_FirstAlert_Viewed() {
        String accountType = UIUtils.getFlurryUserTypeString();
        if (accountType != null) {
            FlurryRecorder flurryRecorder = new FlurryRecorder();
            flurryRecorder.addFlurry("GoogleNotFree_FirstAlert_Viewed", "AccountType", accountType);
            flurryRecorder.commit();
        }

    }

    private boolean showEarnCreditAlertWhenGVoiceUnavailable(Activity activity) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // Not cancelable, so a back press or outside touch does not dismiss it; the button is the
        // way out.
        builder.setMessage(getIntent().getStringExtra("AlertContent")).setCancelable(false).setNegativeButton(ResourceIds.strings.not_secure_dialog_ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                        BuyOneGetOne.getInstance().doFirstShow(GoogleNotFreeActivity.this);
                        dialog.dismiss();
                        finish();
                    }
                });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface arg0) {
                // Cancelling also starts the promotion before closing, as the button does.
                BuyOneGetOne.getInstance().doFirstShow(GoogleNotFreeActivity.this);
                finish();
            }
        });

        // Any earlier dialog is dismissed before the field is replaced.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = builder.create();
        dialog.show();
        return true;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == ResourceIds.ids.googleVoiceNotFreeClickView) {
            finish();
        }
    }
}
