/*
 * Validates phone numbers with libphonenumber for one current region and caches both outcomes:
 * valid numbers map to their E.164 text and invalid ones go to a list. One instance is shared, and
 * every getInstance call passes a region; a change of region drops both caches, since parse
 * results depend on it. formatToE164 relies on isValidNumber to fill the cache before it reads
 * from it.
 */
package com.tormerio.contacts.util;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;

import java.util.ArrayList;
import java.util.HashMap;

public class PhoneNumberFormatter2 {

    private static PhoneNumberFormatter2 instance = null;
    /**
     * Maps an input number to its E.164 string, only for numbers found valid.
     */
    private HashMap formattedCache;
    /**
     * Numbers already found invalid or unparsable; being a list, lookups are linear in its size.
     */
    private ArrayList invalidNumbers;
    private String region;

    private PhoneNumberFormatter2(String region) {
        formattedCache = new HashMap();
        invalidNumbers = new ArrayList();
        this.region = region;
    }

    /**
     * Synchronized so concurrent first calls create one instance; later calls apply the given
     * region to it.
     */
    public synchronized static PhoneNumberFormatter2 getInstance(String region) {
        if (instance == null) {
            instance = new PhoneNumberFormatter2(region);
        } else {
            instance.updateRegion(region);
        }
        return instance;
    }

    private void updateRegion(String region) {
        // A null stored region is replaced without clearing, so entries made under it stay.
        if (this.region == null) {
            this.region = region;
        } else {
            if (!this.region.equals(region)) {
                this.region = region;
                // Clear cache
                formattedCache.clear();
                invalidNumbers.clear();
            }
        }
    }

    public boolean isValidNumber(String number) {
        boolean result = true;
        // A cached formatted entry answers true without parsing again.
        if (!formattedCache.containsKey(number)) {
            if (invalidNumbers.contains(number)) {
                result = false;
            } else {
                PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
                try {
                    PhoneNumber phoneNumber = phoneNumberUtil.parse(number, region);
                    if (phoneNumberUtil.isValidNumber(phoneNumber)) {
                        formattedCache.put(number, phoneNumberUtil.format(phoneNumber,
                                PhoneNumberFormat.E164));
                    } else {
                        invalidNumbers.add(number);
                        result = false;
                    }
                } catch (NumberParseException e) {
                    e.printStackTrace();
                    invalidNumbers.add(number);
                    result = false;
                }
            }
        }
        return result;
    }

    /**
     * @return E164 format phone string if valid phone number
     */
    public String formatToE164(String phone) {
        String result;
        if (isValidNumber(phone)) {
            // The cast holds because the cache only stores strings produced by format.
            result = (String) formattedCache.get(phone);
        } else {
            result = phone;
        }
        return result;
    }
}
