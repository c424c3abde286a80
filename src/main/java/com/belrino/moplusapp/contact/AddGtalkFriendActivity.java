/*
 * Shows a friend-request prompt over the lock screen for the sender named in the launching
 * intent's "from" extra. onResume opens an AlertDialog whose Accept and Decline buttons pass true
 * or false for that sender to the contact manager's acknowledgeFriendRequest, while Ignore sends
 * nothing. Every choice, and cancelling the dialog, finishes the activity. The shown dialog is
 * kept in a field so a later showDialog or onDestroy can dismiss it first.
 */
package com.belrino.moplusapp.contact;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.belrino.moplusapp.R;
import com.belrino.moplusapp.ui.BaseActivity;
import com.belrino.tiger.api.HSEngineTiger;

public class AddGtalkFriendActivity extends BaseActivity implements View.OnClickListener{

    /**
     * The dialog currently or last shown; each showDialog call replaces it.
     */
    private AlertDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Window window = getWindow();

        // These flags are distinct single bits, so adding them is the same as OR-ing them.
        // Together they show the window over the lock screen, dismiss the keyguard, turn the
        // screen on and keep it on.
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED +
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON +
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_addgtalk);
        super.onCreate(savedInstanceState);

        findViewById(R.id.btn_back).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
		switch(v.getId()) {		
			case R.id.btn_back: {
                finish();
				break;
			}
		}
    }

    @Override
    protected void onResume() {
        Intent intent = getIntent();
        String from = intent.getStringExtra("from");
        // The extra is read again on every resume, so returning to the activity shows the prompt
        // again. With no "from" or an empty one, no prompt appears and only the back button is
        // left.
        if(!TextUtils.isEmpty(from)) {
            showDialog(from);
        }
        super.onResume();
    }

    private void showDialog(final String from){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.gtalkfriedialog_title));
        builder.setMessage(getResources().getString(R.string.gtalkfriedialog_invite, from));
        builder.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Inside these listeners, dialog is the DialogInterface parameter, which hides the
                // field of the same name.
                HSEngineTiger.getInstance().getContactMgr().acknowledgeFriendRequest(from, true);
                dialog.dismiss();
                finish();
            }
        });
        builder.setNeutralButton(R.string.ignore, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        builder.setNegativeButton(R.string.decline, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                HSEngineTiger.getInstance().getContactMgr().acknowledgeFriendRequest(from, false);
                finish();
            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });

        // Dismissing the earlier dialog keeps repeated resumes from stacking several prompts.
        if(dialog != null && dialog.isShowing()){
            dialog.dismiss();
        }
        dialog = builder.create();
        dialog.show();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A dialog still showing when its activity is destroyed leaks its window, so it is
        // dismissed here.
        if(dialog != null && dialog.isShowing()){
            dialog.dismiss();
        }
    }

}
