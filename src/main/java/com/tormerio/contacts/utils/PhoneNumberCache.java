/*
 * Memoises phone-number validity and E.164 formatting for one default region through a single
 * shared instance. getInstance switches that instance to the caller's region, clearing both caches
 * on a change. isValidNumber checks the valid map, then the invalid list, and only then parses
 * with libphonenumber; getFormattedNumber reuses that result.
 */
package com.tormerio.contacts.utils;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.ArrayList;
import java.util.HashMap;

public class PhoneNumberCache {
    /**
     * Maps each number found valid to its E.164 form; the presence of a key is what marks a number
     * valid.
     */
    private HashMap<String, String> formattedNumbers = new HashMap<>();
    private ArrayList<String> invalidNumbers = new ArrayList<>();
    private static PhoneNumberCache instance = null;
    private String region;

    public static synchronized PhoneNumberCache getInstance(String region) {
        if (instance == null) {
            instance = new PhoneNumberCache(region);
        } else {
            instance.setRegion(region);
        }
        return instance;
    }

    private PhoneNumberCache(String region) {
        this.region = region;
    }

    /**
     * Both caches are cleared on a region change, because validity and formatting depend on the
     * default region, also when the old region was null.
     */
    private void setRegion (String region) {
        if (this.region == null || !this.region.equals(region)) {
            this.region = region;
            formattedNumbers.clear();
            invalidNumbers.clear();
        }
    }

    public boolean isValidNumber(String number) {
        if (formattedNumbers.containsKey(number)) {
            return true;
        }

        if (invalidNumbers.contains(number)) {
            return false;
        }

        try {
            PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
            // The stored region applies to numbers without a '+' prefix, e.g. '650 253 0000' in
            // region 'US' is stored as '+16502530000'.
            Phonenumber.PhoneNumber phoneNumberProto = phoneNumberUtil.parse(number, this.region);
            if (phoneNumberUtil.isValidNumber(phoneNumberProto)) {
                formattedNumbers.put(number, phoneNumberUtil.format(phoneNumberProto, PhoneNumberUtil.PhoneNumberFormat.E164));
                return true;
            }
        } catch (NumberParseException e) {
            e.printStackTrace();
        }
        // Parse failures and parsed-but-invalid numbers both land here, so later calls return
        // false without parsing again.
        invalidNumbers.add(number);
        return false;
    }

    public String getFormattedNumber (String number) {
        if (isValidNumber(number)) {
            return formattedNumbers.get(number);
        }
        return number;
    }

}
