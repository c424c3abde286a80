/*
 * Collects static helpers the contact code shares: region detection, SQL text and binding helpers,
 * gzip compression, phone number checks and a main-thread guard. Phone validation and E.164
 * formatting go through the shared PhoneNumberFormatter2, using as region the country code that
 * the ContactService singleton reports, so both depend on that service existing.
 */
package com.tormerio.contacts.util;

import android.database.sqlite.SQLiteStatement;
import android.os.Looper;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.tormerio.account.api.AccountApi;
import com.tormerio.account.api.AccountBase;
import com.tormerio.account.api.SubAccountBase;
import com.tormerio.account.model.AccountType;
import com.tormerio.contacts.ContactService;
import com.tormerio.sync.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPOutputStream;

public class ContactHelper {

    /**
     * Takes the region from the first phone-type sub-account whose sid parses as a number; sids
     * containing '@' are skipped, and a parse failure moves on to the next sub-account. If none
     * yields a region, the default Locale's country is returned.
     */
    public static String getRegion() {
        AccountBase account = AccountApi.getInstance().getAccount();
        if (account != null) {
            List<? extends SubAccountBase> subAccounts = account.getSubAccounts();
            if (subAccounts != null) {
                for (SubAccountBase subAccount: subAccounts) {
                    if (subAccount.getAccountType().equals(AccountType.PHONE)) {
                        String number = subAccount.getSid();
                        if (!number.contains("@")) {
                            PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
                            try {
                                // With an empty default region only numbers written with a leading
                                // + and country code can parse; others throw NumberParseException.
                                return phoneNumberUtil.getRegionCodeForNumber(phoneNumberUtil.parse(number, ""));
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

    /**
     * Builds SQL IN text with each value turned to a string, wrapped in single quotes and with
     * embedded quotes doubled. For column id and values [7, o'k] the result is id IN ('7','o''k');
     * a null element becomes 'null', and an empty collection gives id IN ().
     */
    public static String buildInClause(String columnName, Collection values) {
    
        String inClause = columnName + " IN (";
        Iterator iterator = values.iterator();
        // The first value is written without a leading comma, every later one with it.
        if (iterator.hasNext()) {
            String value = "'" + String.valueOf(iterator.next()).replace("'", "''");
            value += "'";
            inClause += value;
        }
        while (iterator.hasNext()) {
            String value = ",'" + String.valueOf(iterator.next()).replace("'", "''");
            value += "'";
            inClause += value;
        }
        inClause += ")";
        return inClause;
    }

    /**
     * Chooses bindNull for null because SQLiteStatement.bindString does not accept null.
     */
    public static void bindNullableString(SQLiteStatement statement, int index, String value) {
        if (value == null) {
            statement.bindNull(index);
        } else {
            statement.bindString(index, value);
        }
    }

    /**
     * Gzips the string's bytes in the platform default charset; null or empty input returns null.
     */
    public static byte[] compressString(String strInput) {
        byte[] outbyteArray = null;
        if (strInput != null && strInput.length() > 0) {

            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

            try {
                GZIPOutputStream gzipOutputStream = new GZIPOutputStream(byteArrayOutputStream);
                gzipOutputStream.write(strInput.getBytes());
                // close finishes the gzip stream and writes its trailer, so the buffer is read
                // only after it.
                gzipOutputStream.close();
            } catch (IOException e) {
                // After an IOException the method still returns whatever bytes reached the buffer.
                Logger.error("IOException : " + strInput);
            }

            Logger.debug("outbyteArray:" + byteArrayOutputStream.toByteArray().length);
            outbyteArray = byteArrayOutputStream.toByteArray();
        }

        return outbyteArray;
    }

    public static String getDatabaseName() {
        // The country code from ContactService doubles as the region handed to
        // PhoneNumberFormatter2 below.
        return ContactService.getInstance().getCountryCode();
    }

    public static boolean isValidPhoneNumber(String number) {
        // Each call passes the current region, which clears the shared formatter's caches if it
        // changed.
        return PhoneNumberFormatter2.getInstance(getDatabaseName()).isValidNumber(number);
    }

    public static String formatPhoneNumber(String number) {
        // Returns the input unchanged when it is not a valid number for the current region.
        return PhoneNumberFormatter2.getInstance(getDatabaseName()).formatToE164(number);
    }

    /**
     * Add an assertion to catch project violations for contact sync.
     */
    public static void assertNotOnMainThread() {
        // Checks only when debug logging is on, so main-thread calls pass silently otherwise; when
        // it fires it logs and throws a bare RuntimeException.
        if (Logger.isDebugEnabled() && Looper.myLooper() == Looper.getMainLooper()) {
            Logger.error("Accessing contact databases in UI Thread, should run your code in worker thread!");
            throw new RuntimeException();
        }
    }
}
