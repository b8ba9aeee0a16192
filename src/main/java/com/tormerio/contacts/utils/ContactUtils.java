/*
 * Helpers for the contacts module: gzip conversion of strings, phone-number validation and
 * formatting, country and dialing-prefix lookup, and small SQLite helpers. Validation and
 * formatting go through the shared PhoneNumberCache, which is keyed to the region that
 * PhoneContactMgr supplies, so a region change clears that cache. Country lookups fall back from
 * SIM or account data to the default locale's country.
 */
package com.tormerio.contacts.utils;

import android.content.Context;
import android.database.sqlite.SQLiteStatement;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.tormerio.account.api.account.HSAccountManager;
import com.tormerio.account.api.account.HSMainAccount;
import com.tormerio.account.api.account.HSSubAccount;
import com.tormerio.account.api.tpaccount.HSTPAccountManager;
import com.tormerio.commons.utils.HSLog;
import com.tormerio.contacts.PhoneContactMgr;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class ContactUtils {

    /**
     * Gzips the string's bytes in the platform default charset; null or empty input gives null
     * rather than an empty array.
     */
    public static byte[] compress(String str) {
        if (null == str || str.length() <= 0) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GZIPOutputStream gzip = null;

        try {
            gzip = new GZIPOutputStream(out);
            gzip.write(str.getBytes());
            // Closing the gzip stream writes its trailer, so the output is complete only after
            // this; on IOException the error is logged and the bytes written so far are returned.
            gzip.close();
        } catch (IOException e) {
            HSLog.e("IOException : " + str);
        }

        HSLog.d("outbyteArray:" + out.toByteArray().length);
        return out.toByteArray();
    }

    /**
     * Treats the string's UTF-8 bytes as gzip data and returns the inflated text as UTF-8; null,
     * empty or non-gzip input, or any IOException, returns the input unchanged.
     */
    public static String unCompress(String str) {
        if (null == str || str.length() <= 0) {
            return str;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayInputStream in = null;

        GZIPInputStream gzip = null;
        try {
            in = new ByteArrayInputStream(str.getBytes("UTF-8"));
            gzip = new GZIPInputStream(in);
            byte[] buffer = new byte[256];
            int n = 0;
            while ((n = gzip.read(buffer)) >= 0) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            HSLog.e("IOException : " + str);
        } finally {
            if (gzip != null) {
                try {
                    gzip.close();
                } catch (IOException e) {
                    HSLog.e("IOException : " + str);
                }
            }
        }
        return str;
    }

    public static boolean isValidPhoneNumber(String number) {
        PhoneNumberCache phoneNumberCache = PhoneNumberCache.getInstance(getVirtualOperatorCountryCode());
        return phoneNumberCache.isValidNumber(number);
    }

    public static String getFormattedNumber(String number) {
        PhoneNumberCache phoneNumberCache = PhoneNumberCache.getInstance(getVirtualOperatorCountryCode());
        return phoneNumberCache.getFormattedNumber(number);
    }

    /**
     * Uses the SIM country only when the SIM is ready and reports a non-empty ISO code,
     * upper-cased with an English locale so 'us' becomes 'US'; otherwise the default locale's
     * country is used.
     */
    public static String getPhoneCountryCode(Context context) {
        TelephonyManager telMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        int simState = telMgr.getSimState();
        switch (simState) {
            case TelephonyManager.SIM_STATE_READY:
                final String country = telMgr.getSimCountryIso();
                if (!TextUtils.isEmpty(country)) {
                    return country.toUpperCase(Locale.ENGLISH);
                }
                break;
        }

        return Locale.getDefault().getCountry();
    }

    /**
     * Takes the region from the first phone sub-account whose SID has no '@' and parses; with an
     * empty region only '+' numbers parse, e.g. '+442071234567' gives 'GB'. A parse failure moves
     * on to the next sub-account, and with no match the locale country is returned.
     */
    public static String getCountryCodeDefault() {
        HSMainAccount mainAccount = HSAccountManager.getInstance().getMainAccount();
        if (mainAccount != null) {
            List<HSSubAccount> subAccounts = mainAccount.getSubAccounts();
            if (subAccounts != null) {
                for (HSSubAccount subAccount : subAccounts) {
                    if (subAccount.getType().equals(HSTPAccountManager.HSSocialType.PHONE)) {
                        String sid = subAccount.getSID();
                        if (!sid.contains("@")) {
                            PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
                            try {
                                Phonenumber.PhoneNumber phoneNumberProto = phoneNumberUtil.parse(sid, "");
                                return phoneNumberUtil.getRegionCodeForNumber(phoneNumberProto);
                            } catch (NumberParseException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
        return Locale.getDefault().getCountry();
    }

    public static String getVirtualOperatorCountryCode() {
        return PhoneContactMgr.getInstance().getCountryCode();
    }

    /**
     * Parses with the virtual operator region as default and returns the calling code, so '020
     * 7123 4567' in region 'GB' gives '+44'; an unparseable number gives an empty string.
     */
    public static String getCountryPrefix(String number, Context context) {
        PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
        try {
            Phonenumber.PhoneNumber phoneNumberProto = phoneNumberUtil.parse(number, getVirtualOperatorCountryCode());
            return "+" + phoneNumberProto.getCountryCode();
        } catch (NumberParseException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * An operator region matching the SIM or locale country, ignoring case, needs no prefix;
     * otherwise its calling code is returned, e.g. 'DE' gives '+49'.
     */
    public static String getCountyPrefix(Context context) {
        if (getVirtualOperatorCountryCode().equalsIgnoreCase(getPhoneCountryCode(context))) {
            return "";
        }
        PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
        return "+" + phoneNumberUtil.getCountryCodeForRegion(getVirtualOperatorCountryCode());
    }

    public static String getVirtualOperatorCountryPrefix() {
        PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
        return "+" + phoneNumberUtil.getCountryCodeForRegion(getVirtualOperatorCountryCode());
    }

    /**
     * Check if the calling thread is main thread, denying access to contact databases in main thread.
     */
    public static void checkIsMainThread() throws RuntimeException {
        // When HSLog is not debugging the check is skipped, so no exception is thrown then.
        if (!HSLog.isDebugging()) {
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            HSLog.e("Accessing contact databases in UI Thread, should run your code in worker thread!");
            throw new RuntimeException();
        }
    }

    /**
     * SQLiteStatement.bindString rejects null, so null values are bound as SQL NULL instead.
     */
    public static void bindString(SQLiteStatement stmt, int index, String value) {
        if (null == value) {
            stmt.bindNull(index);
        } else {
            stmt.bindString(index, value);
        }
    }

    /**
     * Builds a quoted IN clause, e.g. key 'id' with [3, 7] gives "id IN ('3','7')" and an empty
     * collection gives "id IN ()"; writing the first element before the loop keeps commas between
     * values only.
     */
    public static String getWhereInClause(String key, Collection<Long> collection) {
        String result = key + " IN (";
        Iterator<Long> iter = collection.iterator();
        if (iter.hasNext()) {
            result += "'";
            result += iter.next();
            result += "'";
        }
        while (iter.hasNext()) {
            result += ",";
            result += "'";
            result += iter.next();
            result += "'";
        }
        result += ")";
        return result;
    }
}
