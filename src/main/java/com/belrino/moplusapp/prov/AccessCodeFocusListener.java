/*
 * Focus handler for the access code field that logs each focus change and swaps the underline
 * image between focused and normal looks.
 */
package com.belrino.moplusapp.prov;

import android.view.View;

import com.tormerio.sync.Logger;
import com.belrino.moplusapp.R;

class AccessCodeFocusListener implements View.OnFocusChangeListener{
	final DownVerificationActivity activity;

	AccessCodeFocusListener(DownVerificationActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		Logger.logDebug("onFocusChange(View" + v + ", boolean " + hasFocus + ")");
		// Losing focus restores the normal line, so the click handler's focused look lasts only
		// while the field holds focus.
		if(hasFocus){
            activity.iv_line.setBackgroundResource(R.drawable.enter_line_focus);
        }else{
            activity.iv_line.setBackgroundResource(R.drawable.enter_line_normal);
        }
	}

}
