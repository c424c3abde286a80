package com.belrino.moplusapp.setting;

import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;

import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.tormerio.sync.Logger;
import com.belrino.tiger.utils.Utils;

import java.util.Locale;

/**
 * Formats the number field as the user types and starts a rate lookup on each non-empty edit.
 */
class PhoneNumberFormattingTextWatcher implements TextWatcher {

	final CallingRateActivity activity;
	/**
	 * Indicates that the Editable is being changed by this watcher's own
	 * formatting, so that change is not formatted again.
	 */
	private boolean mSelfChange = false;

	/**
	 * Indicates whether formatting has stopped because a separator was
	 * added or removed by the user. Formatting resumes once the text
	 * becomes empty.
	 */
	private boolean mStopFormatting;

	/**
	 * The as-you-type formatter for the phone number.
	 */
	private AsYouTypeFormatter mFormatter;

	/**
	 * Create a new PhoneNumberFormattingTextWatcher with the default locale. The default
	 * locale is used to get the country code for formatting.
	 */
	public PhoneNumberFormattingTextWatcher(final CallingRateActivity activity) {
		// Falls back to US when the default locale has no country.
		this(activity, TextUtils.isEmpty(Locale.getDefault().getCountry()) ? "US" : Locale.getDefault().getCountry());
	}

	/**
	 * Create a new PhoneNumberFormattingTextWatcher for the specified country.
	 *
	 * @param countryCode the ISO 3166-1 two letters country code that indicates
	 *                    the country in which the phone number is located.
	 */
	public PhoneNumberFormattingTextWatcher(final CallingRateActivity activity, String countryCode) {
		this.activity = activity;
		mSelfChange = false;
		PhoneNumberUtil util = PhoneNumberUtil.getInstance();
		mFormatter = util.getAsYouTypeFormatter(countryCode);
	}

	/**
	 * Feeds one character to the formatter, remembering its position when the
	 * cursor follows it, and returns the formatted number so far.
	 */
	private String getFormattedNumber(char lastChar, boolean lastCharAtNewSpot) {
		return lastCharAtNewSpot ? mFormatter.inputDigitAndRememberPosition(lastChar) : mFormatter.inputDigit(lastChar);
	}

	/**
	 * Returns true if the string has a separator between start and end.
	 */
	private boolean hasSeparator(final CharSequence s, final int start, final int count) {
		// Checks count characters from start. Callers pass bounds within s.
		for (int i = start; i < start + count; i++) {
			char c = s.charAt(i);
			if (!PhoneNumberUtils.isNonSeparator(c)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Reformat s to put the phone number into the correct form, passing all
	 * non-separator characters through the formatter and remembering the
	 * position of the character left of the cursor.
	 */
	private String reformat(CharSequence s, int cursor) {
		// The index of char to the leftward of the cursor.
		cursor--;
		String formatted = null;
		mFormatter.clear();
		int len = s.length();
		// Zero means no character is pending yet.
		char lastNonSeparator = 0;
		boolean hasCursor = false;

		for (int i = 0; i < len; i++) {
			char c = s.charAt(i);
			if (PhoneNumberUtils.isNonSeparator(c)) {
				// Each character is fed one step late, so hasCursor can mark it when the cursor
				// sits on it or on a separator after it. E.g. in "12-3" with the cursor after the
				// dash, '2' is the remembered character.
				if (lastNonSeparator != 0) {
					formatted = getFormattedNumber(lastNonSeparator, hasCursor);
					hasCursor = false;
				}
				lastNonSeparator = c;
			}

			if (i == cursor) {
				hasCursor = true;
			}
		}

		// Feeds the last pending character. The result stays null when s has no non-separator
		// characters.
		if (lastNonSeparator != 0) {
			formatted = getFormattedNumber(lastNonSeparator, hasCursor);
		}
		return formatted;
	}

	private void stopFormatting() {
		mStopFormatting = true;
		mFormatter.clear();
	}

	/**
	 * The rate lookup runs on every non-empty edit, including this watcher's own reformatting,
	 * before the formatting guards below.
	 */
	public synchronized void afterTextChanged(Editable s) {
		// check calling rate
		if(TextUtils.isEmpty(s)){
			activity.rl_credit_unit.setVisibility(View.INVISIBLE);
		} else {
			Logger.info("check calling rate ,number = " + activity.et_number.getText().toString());
			if(Utils.isValidPhoneNumber(s.toString())) {
				// The runnable reads et_number itself when it runs, not this snapshot of s.
				new Thread(activity.callingRateRunnable).start();
			} else {
				activity.rl_credit_unit.setVisibility(View.INVISIBLE);
				activity.tv_region.setText("");
				activity.tv_calling_rate.setText("");
				activity.tv_sms_rate.setText("");
			}

			// Phone View formatter
			if (mStopFormatting) {
				// The user has removed formatting from the text
				mStopFormatting = (s.length() != 0);
				return;
			}
			// Ignores the callback caused by this watcher's own replace below.
			if (mSelfChange) {
				return;
			}
			String formatted = reformat(s, Selection.getSelectionEnd(s));
			int rememberedPos = mFormatter.getRememberedPosition();
			if (formatted != null) {
				// Set before replace because replace calls back into this method synchronously.
				mSelfChange = true;
				s.replace(0, s.length(), formatted, 0, formatted.length());
				if (formatted.equals(s.toString())) {
					// Restore the cursor position. There is an implicit assumption
					// that there are no changes made to s during the replace that
					// would cause rememberedPos to be out of date.
					Selection.setSelection(s, rememberedPos);
				}
				mSelfChange = false;
			}
		}
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		// Deleting or overwriting a separator turns formatting off, so the watcher does not put
		// back what the user removed.
		if (!mSelfChange && !mStopFormatting && count > 0 &&
				hasSeparator(s, start, count)) {
			stopFormatting();
		}
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Typing or pasting a separator also turns formatting off.
		if (!mSelfChange && !mStopFormatting && count > 0 && hasSeparator(s, start, count)) {
			stopFormatting();
		}
	}
}
