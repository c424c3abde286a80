/*
 * Shows or hides a clear icon beside a text field as its text changes, so that the icon is visible
 * only while the field has focus and holds text.
 */
package com.belrino.moplusapp.prov;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

class GmailProvTextWatcher implements TextWatcher {

	final GmailProvisionActivity activity;

	EditText et;

	ImageView iv_clear;

	GmailProvTextWatcher(final GmailProvisionActivity activity,
						 final EditText et, final ImageView iv_clear) {
		
		this.activity = activity;
		this.et = et;
		this.iv_clear = iv_clear;
		
	}

	@Override
	public void afterTextChanged(Editable s) {
		
		// Focus is checked as well, so text set into an unfocused field, such as the prefilled
		// account name, leaves the icon hidden.
		if (et.isFocused() && !TextUtils.isEmpty(s)) {
			iv_clear.setVisibility(View.VISIBLE);
		} else {
			iv_clear.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}

}
