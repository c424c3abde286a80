/*
 * Dialog button listener that dismisses the dialog and then opens a fixed help web page through an
 * ACTION_VIEW intent started from the owning activity.
 */
package com.belrino.moplusapp.prov;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

class GoogleLoginHelpClickListener implements android.content.DialogInterface.OnClickListener{

	private final ProvBaseActivity activity;
	GoogleLoginHelpClickListener(final ProvBaseActivity activity){
		this.activity = activity;
	}
	
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The which argument is never checked, so any button wired to this listener dismisses the
        // dialog and opens the page.
        dialog.dismiss();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("http://support.google.com/mail?p=client_login"));
        activity.startActivity(intent);
    }
	
}
