/*
 * Runs on the UI thread when the countdown ends and rebuilds the hint with the action words as a
 * link. The HTML anchor only marks where the link goes. Its URLSpan positions are copied onto a
 * new builder with all spans cleared, and a ClickableText takes each one's place, so a tap opens
 * the no-code list and follows no URL.
 */
package com.belrino.moplusapp.prov;

import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;

import com.belrino.moplusapp.R;

class ShowResendLinkRunnable implements Runnable{
    final CountDownThread thread;

	ShowResendLinkRunnable(CountDownThread thread) {
		this.thread = thread;
	}

	@Override
    public void run() {
        thread.textView.setText("");
        // The final text reuses the count message, with 60 filled in.
        thread.textView.append(String.format(thread.activity.getString(R.string.no_code), 60) + " ");
        thread.textView.append(Html.fromHtml("<a href=\"\"><u>" + thread.activity.getString(R.string.no_code_action_tv) + "</u></a>"));
        thread.textView.append(thread.activity.getString(R.string.no_code_suffix));
        CharSequence charSequence = thread.textView.getText();
        Spannable span = (Spannable) charSequence;
        // LinkMovementMethod is what lets the view pass taps on to the ClickableText span.
        thread.textView.setMovementMethod(LinkMovementMethod.getInstance());
        SpannableStringBuilder spannedString = new SpannableStringBuilder(charSequence);
        // remove all previous spans
        spannedString.clearSpans();
        // add our customized span
        URLSpan[] spans = span.getSpans(0, charSequence.length(), URLSpan.class);
        for (URLSpan urlSpan : spans) {
            ClickableText no = new ClickableText(thread.activity,thread.textView.getCurrentTextColor());
            // The positions stay valid in the builder because it copies the same characters as the
            // view's text.
            int start = span.getSpanStart(urlSpan);
            int end = span.getSpanEnd(urlSpan);
            int flags = Spanned.SPAN_EXCLUSIVE_EXCLUSIVE;
            spannedString.setSpan(no, start, end, flags);

        }
        thread.textView.setText(spannedString);

    }
}
