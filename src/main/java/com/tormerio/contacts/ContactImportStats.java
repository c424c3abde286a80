/*
 * Reports bucketed counts of imported phone contacts at most once while a preference flag stays
 * set. The first call commits the flag to the app's private preferences and only then starts a
 * background thread. That thread reads two maps from the local contact store, buckets their sizes
 * and the number of Gmail addresses, and flushes the results through a batch writer. Because the
 * flag is stored before the thread starts, a report that fails or is cut short is not retried by
 * later calls.
 */
package com.tormerio.contacts;

import android.content.Context;
import android.content.SharedPreferences;

import com.tormerio.contacts.database.LocalContactDao;
import com.tormerio.contacts.util.PrefsBatchWriter;

import java.util.HashMap;
import java.util.Map;

public class ContactImportStats {

    /**
     * This key is chosen when the isLocal argument is false, and the local key below when it is
     * true.
     */
    private static String gtalkImportRecordedKey = "share_pref_key_gtalk_contact_import_flurry_recorded";
    private static String localImportRecordedKey = "share_pref_key_local_contact_import_flurry_recorded";

    public static void reportImportOnce(Context context) {
        if (!isImportRecorded(context, true)) {
            markImportRecorded(context, true);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    reportImportStats();
                }
            }).start();
        }
    }

    private static boolean isImportRecorded(Context context, boolean isLocal) {
        // The check and the mark both use the preferences file named after the package, in private
        // mode, so they read and write the same flags.
        SharedPreferences sp = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);

        if (isLocal) {
            return sp.getBoolean(localImportRecordedKey, false);
        } else {
            return sp.getBoolean(gtalkImportRecordedKey, false);
        }
    }

    static void reportImportStats() {
        LocalContactDao localContactDao = LocalContactDao.getInstance();

        // Map 0 drives the contact-count bucket, and map 1 drives the email and Gmail buckets.
        HashMap<String, String> nameMap = localContactDao.getDiffNameContactMap(0);
        HashMap<String, String> emailMap = localContactDao.getDiffNameContactMap(1);

        PrefsBatchWriter sb = new PrefsBatchWriter();
        // Each size lands in exactly one bucket and upper bounds are inclusive: 50 goes to 0-50,
        // 51 goes to 50-100, and anything above 2000 reaches the final else.
        if (nameMap.size() <= 50 && nameMap.size() >= 0)
            sb.stageValue("PhoneContactsImported", "PhoneContacts", "0-50");
        else if (nameMap.size() <= 100 && nameMap.size() > 50)
            sb.stageValue("PhoneContactsImported", "PhoneContacts", "50-100");
        else if (nameMap.size() <= 300 && nameMap.size() > 100)
            sb.stageValue("PhoneContactsImported", "PhoneContacts", "101-300");
        else if (nameMap.size() <= 500 && nameMap.size() > 300)
            sb.stageValue("PhoneContactsImported", "PhoneContacts", "301-500");
        else if (nameMap.size() <= 2000 && nameMap.size() > 500)
            sb.stageValue("PhoneContactsImported", "PhoneContacts", "501-2000");
        else
            sb.stageValue("PhoneContactsImported", "PhoneContacts", "2000+");

        // Email buckets work the same way: 10 maps to 0-10, 11 to 11-50, and anything over 500 to
        // 500+.
        if (emailMap.size() <= 10 && emailMap.size() >= 0)
            sb.stageValue("PhoneContactsImported", "WithEmail", "0-10");
        else if (emailMap.size() <= 50 && emailMap.size() > 10)
            sb.stageValue("PhoneContactsImported", "WithEmail", "11-50");
        else if (emailMap.size() <= 200 && emailMap.size() > 50)
            sb.stageValue("PhoneContactsImported", "WithEmail", "51-200");
        else if (emailMap.size() <= 500 && emailMap.size() > 200)
            sb.stageValue("PhoneContactsImported", "WithEmail", "201-500");
        else
            sb.stageValue("PhoneContactsImported", "WithEmail", "500+");

        int gmails = countGmailContacts(emailMap);
        if (gmails <= 10 && gmails >= 0)
            sb.stageValue("PhoneContactsImported", "WithGmail", "0-10");
        else if (gmails <= 50 && gmails > 10)
            sb.stageValue("PhoneContactsImported", "WithGmail", "11-50");
        else if (gmails <= 200 && gmails > 50)
            sb.stageValue("PhoneContactsImported", "WithGmail", "51-200");
        else if (gmails <= 500 && gmails > 200)
            sb.stageValue("PhoneContactsImported", "WithGmail", "201-500");
        else
            sb.stageValue("PhoneContactsImported", "WithGmail", "500+");

        // None of the staged values is written until this single flush at the end.
        sb.flush();
    }

    private static int countGmailContacts(HashMap<String, String> emailMap) {
        int gmails = 0;
        if (!emailMap.isEmpty()) {
            for (Map.Entry<String, String> entry : emailMap.entrySet()) {
                // Counts each map value that contains "@gmail" once, whatever follows that text.
                if (entry.getValue().contains("@gmail")) {
                    gmails++;
                }
            }
        }
        return gmails;
    }

    private static void markImportRecorded(Context context, boolean isLocal) {
        SharedPreferences sp = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        if (isLocal) {
            // commit writes synchronously, so the flag is stored before reportImportOnce starts
            // its thread.
            sp.edit().putBoolean(localImportRecordedKey, true).commit();
        } else {
            sp.edit().putBoolean(gtalkImportRecordedKey, true).commit();
        }
    }

}
