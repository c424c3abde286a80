/*
 * Link span laid over the no-code action words; a tap opens the activity's list of other ways to
 * get a code and logs an analytics event tagged Login or Bind.
 */
package com.belrino.moplusapp.prov;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.tormerio.app.analytics.AnalyticsTracker;
import com.tormerio.sync.Logger;
import com.belrino.moplusapp.utils.UIConstant.PreviousFunction;

import java.util.HashMap;
import java.util.Map;

class ClickableText extends ClickableSpan {
	final DownVerificationActivity activity;
    private int color;

    ClickableText(DownVerificationActivity activity, int color) {
        super();
        this.activity = activity;
        this.color = color;
    }

    @Override
    public void onClick(View widget) {
        // Id 1 is the activity's DIALOG_NO_CODE_CLICK, which onCreateDialog builds as the resend
        // or text-me list.
        activity.showDialog(1);
        
        Map<String, String> parameters = new HashMap<String, String>();
        // Only the PROVISION previous function counts as Login; a missing or other value is
        // reported as Bind.
        parameters.put("From", PreviousFunction.PROVISION.equals(activity.getIntent().getSerializableExtra("previous_function")) ? "Login" : "Bind");

        AnalyticsTracker.logEvent("Login_EnterCode_NoCode_Clicked", parameters);
        Logger.log("Login_EnterCode_NoCode_Clicked = " + parameters.toString());
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // Draws the span in the colour passed in, underlined, in place of the default link colour.
        ds.setColor(color);
        ds.setUnderlineText(true);
    }
}
