/*
 * Validates and formats phone numbers with PhoneNumberUtil, using the region from
 * Utils.getVirtualOperatorCountryCode() as the default region for numbers given without an
 * international prefix. checkPhoneNumber() and the private getFormattedNumber() drop everything
 * from the first "/" onwards before parsing. The three public format methods share that private
 * helper, which returns the input unchanged for strings containing "@", for numbers that fail
 * validation and on parse errors.
 */
package com.belrino.moplusapp.utils;

import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;
import com.tormerio.sync.Logger;
import com.belrino.tiger.utils.Utils;

import java.util.regex.Pattern;

public class PhoneNumberFormatter {
    /**
     * Matches every character that is not a digit or "+"; getUnFormatted() deletes them, so "(02)
     * 123-45" becomes "0212345".
     */
    private static final Pattern unFormattedPattern = Pattern.compile("[^0-9\\+]");

    private static final int OperatorCode = 1;

    /**
     * Only the part before the first "/" is checked: "12345/home" is parsed as "12345". Returns
     * false on a parse error as well as for numbers that parse but are not valid.
     */
    public static boolean checkPhoneNumber(String num) {
        String[] result = num.split("\\/", 2);
        num = result[0];
        String countryCode = getDisplayRegion();
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        PhoneNumber phoneNumber;
        try {
            phoneNumber = phoneUtil.parse(num, countryCode);
        } catch (NumberParseException e) {
            Logger.error(e.getMessage());
            return false;
        }
        return phoneUtil.isValidNumber(phoneNumber);
    }

    /**
     * Feeds accepted characters one by one to a new formatter and keeps the text returned after
     * the last one. Other characters are skipped, and if none is accepted the input comes back
     * unchanged.
     */
    public static String formatAsYouType(String number) {
        String countryCode = getDisplayRegion();
        Logger.info("userRegion", countryCode);
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        AsYouTypeFormatter asYouTypeFormatter = phoneUtil.getAsYouTypeFormatter(countryCode);
        char temp;
        String formattedNumber = number;
        for (int i = 0; i < number.length(); i++) {
            temp = number.charAt(i);
            if ("01234567890*#+".indexOf(temp) != -1) {
                formattedNumber = asYouTypeFormatter.inputDigit(temp);
            }
        }
        return formattedNumber;
    }

    private static String getDisplayRegion() {
        return Utils.getVirtualOperatorCountryCode();
    }

    public static String getFormattedByRegion(String number) {
        return getFormattedNumber(number, getDisplayRegion(), FormatType.REGION);
    }

    public static String getFormattedNumber(String number) {
        return getFormattedNumber(number, getDisplayRegion(), FormatType.PLUS);
    }

    /**
     * REGION gives national format when the number's calling code matches the display region and
     * international otherwise; PLUS gives international only when the input starts with "+" or
     * "00"; FULL gives E.164.
     */
    private static String getFormattedNumber(String number, String countryIso, FormatType formatType) {
        String result = "";
        if (number.contains("@")) {
            return number;
        }

        if (!checkPhoneNumber(number)) {
            return number;
        }
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        try {
            // The "/" split matches checkPhoneNumber(), so the validated text and the formatted
            // text are the same.
            PhoneNumber phoneNumber = phoneUtil.parse(number.split("\\/", 2)[0], countryIso);
            switch (formatType) {
                case REGION:
                    if (isSameWithUserRegion(phoneNumber.getCountryCode())) {
                        result = phoneUtil.format(phoneNumber, PhoneNumberFormat.NATIONAL);
                    } else {
                        result = phoneUtil.format(phoneNumber, PhoneNumberFormat.INTERNATIONAL);
                    }
                    break;
                case PLUS:
                    if (number.startsWith("+") || number.startsWith("00")) {
                        result = phoneUtil.format(phoneNumber, PhoneNumberFormat.INTERNATIONAL);
                    } else {
                        result = phoneUtil.format(phoneNumber, PhoneNumberFormat.NATIONAL);
                    }
                    break;
                case FULL:
                    result = phoneUtil.format(phoneNumber, PhoneNumberFormat.E164);
                    break;
            }
        } catch (NumberParseException e) {
            e.printStackTrace();
            return number;
        }
        return result;
    }

    public static String getFullNumber(String number) {
        return getFormattedNumber(number, getDisplayRegion(), FormatType.FULL);
    }

    /**
     * Parses with UIUtils.getSelfRegion() as the default region, not the display region; returns
     * null when parsing fails.
     */
    public static String getRegionCode(String number) {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        PhoneNumber phoneNumber;
        try {
            phoneNumber = phoneUtil.parse(number, UIUtils.getSelfRegion());
        } catch (NumberParseException e) {
            Logger.error(e.getMessage());
            return null;
        }
        return phoneUtil.getRegionCodeForNumber(phoneNumber);
    }

    /**
     * Throws for null explicitly; otherwise removes all characters matched by unFormattedPattern.
     */
    public static String getUnFormatted(String str) {
        if (str == null) {
            throw new NullPointerException();
        }
        return unFormattedPattern.matcher(str).replaceAll("");
    }

    /**
     * True only when the display region's country calling code equals OperatorCode.
     */
    public static boolean isNum1EqualNum2() {
        if (OperatorCode == PhoneNumberUtil.getInstance().getCountryCodeForRegion(getDisplayRegion())) {
            return true;
        }
        return false;
    }

    private static boolean isSameWithUserRegion(int regionCode) {
        // The zero check stops a number with calling code 0 from matching when the display region
        // is unknown and also maps to 0.
        if (regionCode != 0 && regionCode == PhoneNumberUtil.getInstance().getCountryCodeForRegion(getDisplayRegion())) {
            return true;
        }
        return false;
    }

    /**
     * True only when parsing succeeds and the calling code is 1; a parse error gives false.
     */
    public static boolean isUSorCANumber(String number) {
        boolean result = false;
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        try {
            String m_cDisplay = getDisplayRegion();
            PhoneNumber phoneNumber = phoneUtil.parse(number, m_cDisplay);
            if (phoneNumber.getCountryCode() == 1) {
                result = true;
            }
        } catch (NumberParseException e) {
            e.printStackTrace();
        }
        return result;
    }

    enum FormatType {
        REGION, PLUS, FULL
    }
}
