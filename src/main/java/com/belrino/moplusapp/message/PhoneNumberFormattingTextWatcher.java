/*
 * Reformats the recipient number field on each user edit using libphonenumber's AsYouTypeFormatter
 * and keeps the activity's remoteNumber in step with the text. afterTextChanged feeds every
 * non-separator character to the formatter, replaces the whole text and puts the cursor back at
 * the formatter's remembered position. mSelfChange stops that replacement from being handled as a
 * user edit. If the user inserts or deletes a separator, formatting stops until the field is
 * emptied.
 */
package com.belrino.moplusapp.message;

import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;

import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

/**
 * Formats the typed number as you type and keeps the activity's remote number
 * in step with the input.
 */
class PhoneNumberFormattingTextWatcher implements TextWatcher
{

	/**
	 * Built for one region code in the constructor and cleared at the start of each reformat, so
	 * each pass formats the whole text from scratch.
	 */
	private AsYouTypeFormatter mFormatter;
	/**
	 * True only while afterTextChanged writes its own formatted text, so the callbacks fired by
	 * that replace are ignored.
	 */
	private boolean mSelfChange;
	/**
	 * Set when the user edits a separator by hand; afterTextChanged resets it only once the field
	 * is empty.
	 */
	private boolean mStopFormatting;
	final SendMessageActivity activity;

	public PhoneNumberFormattingTextWatcher(SendMessageActivity activity,
			String countryCode)
	{
		super();
		this.activity = activity;
		mSelfChange = false;
		if (countryCode == null)
			throw new IllegalArgumentException();
		mFormatter = PhoneNumberUtil.getInstance().getAsYouTypeFormatter(countryCode);
	}

	/**
	 * When the flag is true the formatter remembers where this digit lands in its output, which
	 * afterTextChanged later reads as the new cursor position.
	 */
	private String getFormattedNumber(char lastNonSeparator, boolean lastStabsent)
	{
		return lastStabsent ? mFormatter.inputDigitAndRememberPosition(lastNonSeparator) : mFormatter
				.inputDigit(lastNonSeparator);
	}

	private boolean hasSeparator(CharSequence s, int start, int count)
	{
		for (int i = start; i < start + count; i++)
		{
			char c = s.charAt(i);
			if (!PhoneNumberUtils.isNonSeparator(c))
				return true;
		}
		return false;
	}

	/**
	 * Each digit is fed one step late, so the digit at or before the cursor is fed with hasCursor
	 * true. For "123" with cursor 2, '2' is remembered. Returns null when the text has no
	 * non-separator characters. Cursor 0 gives index -1, so no position is remembered.
	 */
	private String reformat(CharSequence s, int cursor)
	{
		// The index of char to the leftward of the cursor.
		int curIndex = cursor - 1;
		String formatted = null;
		mFormatter.clear();
		char lastNonSeparator = 0;
		boolean hasCursor = false;
		int len = s.length();
		for (int i = 0; i < len; i++)
		{
			char c = s.charAt(i);
			if (PhoneNumberUtils.isNonSeparator(c))
			{
				if (lastNonSeparator != 0)
				{
					formatted = getFormattedNumber(lastNonSeparator, hasCursor);
					hasCursor = false;
				}
				lastNonSeparator = c;
			}
			if (i == curIndex)
				hasCursor = true;
		}
		if (lastNonSeparator != 0)
			formatted = getFormattedNumber(lastNonSeparator, hasCursor);
		return formatted;
	}

	private void stopFormatting()
	{
		mStopFormatting = true;
		mFormatter.clear();
	}

	@Override
	public synchronized void afterTextChanged(Editable s)
	{
		if (mStopFormatting)
		{
			// Formatting resumes only after the user clears the field; any non-empty text keeps it
			// off.
			mStopFormatting = (s.length() != 0);
		}
		if (!mSelfChange)
		{
			String formatted = mStopFormatting ? null : reformat(s, Selection.getSelectionEnd(s));
			if (formatted != null)
			{
				int rememberedPos = mFormatter.getRememberedPosition();
				mSelfChange = true;
				s.replace(0, s.length(), formatted, 0, formatted.length());
				// The cursor is moved only if the editable now holds exactly the formatted string,
				// because the remembered position indexes that string.
				if (formatted.equals(s.toString()))
					Selection.setSelection(s, rememberedPos);
				mSelfChange = false;
			}
			if (!TextUtils.isEmpty(s))
			{
				// A single character does not count as a recipient, so remoteNumber stays null
				// until at least two characters are typed.
				activity.msgSendingInfo.remoteNumber = s.toString().length() > 1 ? s
						.toString() : null;

				// Editing the number while a matched recipient label is shown drops that
				// recipient, its contact and the message hint.
				if ((activity.tv_sms_number.getVisibility() == View.VISIBLE)
						&& (activity.et_sms_number.hasFocus()))
				{
					activity.tv_sms_number.setText("");
					activity.tv_sms_number.setVisibility(View.GONE);
					activity.contact = null;
					activity.msgSendingInfo.remoteNumber = null;
					activity.et_sms_content.setHint("");
				}
			} else if (activity.tv_sms_number.getVisibility() != View.VISIBLE)
			{
				activity.msgSendingInfo.remoteNumber = null;
			}

		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
		// Catches separators about to be removed, such as a backspace over a dash.
		if (!mSelfChange && !mStopFormatting && count > 0 && hasSeparator(s, start, count))
		{
			stopFormatting();
		}
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
		// Catches separators just inserted, such as a typed or pasted space.
		if (!mSelfChange && !mStopFormatting && count > 0 && hasSeparator(s, start, count))
		{
			stopFormatting();
		}
	}

}
