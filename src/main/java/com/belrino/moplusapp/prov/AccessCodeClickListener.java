/*
 * Click handler for the access code field that switches the underline image beneath it to its
 * focused look.
 */
package com.belrino.moplusapp.prov;

import android.view.View;

import com.belrino.moplusapp.R;

class AccessCodeClickListener implements View.OnClickListener{

	final DownVerificationActivity activity;
	
	AccessCodeClickListener(DownVerificationActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.iv_line.setBackgroundResource(R.drawable.enter_line_focus);
		
	}

}
