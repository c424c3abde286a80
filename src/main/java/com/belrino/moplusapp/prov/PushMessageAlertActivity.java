/*
 * Shows a modal alert above the lock screen for push events whose intent extra
 * "activity_dialog_type" is "kick_off" or "subaccount_unbind"; any other value, including a
 * missing extra, finishes the activity in onCreate. The dialog is rebuilt on each onResume, its
 * message chosen by type and filled in with "account_display_name". Confirming or cancelling it
 * finishes the activity, and for kick_off WelcomeActivity is opened first. onDestroy dismisses a
 * dialog that is still showing.
 */
package com.belrino.moplusapp.prov;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.tormerio.sync.Logger;
import com.belrino.moplusapp.R;
import com.belrino.moplusapp.ui.BaseActivity;

public class PushMessageAlertActivity extends BaseActivity implements View.OnClickListener {

    private AlertDialog dialog;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        Logger.info("onCreate()");
        // make the window appear correctly on lock screen
        // FLAG_SHOW_WHEN_LOCKED: Display the window above the keyguard or lock screen.
        // FLAG_DISMISS_KEYGUARD: When the window displays, dismiss the keyguard.
        // FLAG_KEEP_SCREEN_ON: The window keeps the screen on.
    final    Window window = PushMessageAlertActivity.this.getWindow();
        // The flags are added before the content view is set; FLAG_TURN_SCREEN_ON additionally
        // wakes a sleeping screen when the window appears.
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        setContentView(R.layout.activity_prov_background_alert_dialog);
        super.onCreate(savedInstanceState);

        // Calling equals on the constants makes a null extra simply fail both tests rather than
        // throw.
        if (!"kick_off".equals(getIntent().getStringExtra("activity_dialog_type"))
                && !"subaccount_unbind".equals(getIntent().getStringExtra("activity_dialog_type"))) {
            finish();
        }
        else { 
            findViewById(R.id.btn_ok).setOnClickListener(this);
        }
    }

    @Override
    protected void onResume() {
        Logger.info("onResume()");
        // Runs on every resume, so returning from the background builds and shows a fresh dialog.
        showAlertDialog();
        super.onResume();
    }
    
    @Override
    protected void onPause() {
        Logger.info("onPause()");
        super.onPause();
    }
    
    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Logger.info("onDestroy()");
        super.onDestroy();
        if (null != dialog && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    private void showAlertDialog() {
        Logger.info("showDialog()");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // "kick_off" selects kick_off_description; any other type reaching here (only
        // "subaccount_unbind" passes onCreate) selects unbind_mobileme_description, both formatted
        // with the account display name.
        builder.setMessage(this.getString((("kick_off".equals(getIntent().getStringExtra("activity_dialog_type")))) ?
                        R.string.kick_off_description : R.string.unbind_mobileme_description,
                        getIntent().getStringExtra("account_display_name")));
        builder.setPositiveButton(R.string.general_text_ok, new DialogInterface.OnClickListener() {
            // 当按钮被点击时调用
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if ("kick_off".equals(getIntent().getStringExtra("activity_dialog_type"))) {
                    Intent intent = new Intent(PushMessageAlertActivity.this, WelcomeActivity.class);
                    startActivity(intent);
                }
                dialog.dismiss(); // 关闭对话框
                finish();
            }
        });

        // Back or touching outside the dialog cancels it, which follows the same route as OK:
        // WelcomeActivity for kick_off, then finish.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface arg0) {
                Logger.info("onCancel()");
                if ("kick_off".equals(getIntent().getStringExtra("activity_dialog_type"))) {
                    Intent intent = new Intent(PushMessageAlertActivity.this, WelcomeActivity.class);
                    startActivity(intent);
                }
                finish();
            }
        });

        // Dismissing the previous dialog before replacing the field keeps only one dialog on
        // screen across repeated resumes.
        if (null != dialog && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        // The layout's own OK button only finishes; unlike the dialog button, it never opens
        // WelcomeActivity.
        if (v.getId() == R.id.btn_ok) {
            Logger.info("onClick()");
            finish();
        }
    }
}
