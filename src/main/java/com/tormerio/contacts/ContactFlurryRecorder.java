package com.tormerio.contacts;

import android.content.Context;
import android.content.SharedPreferences;

import com.tormerio.contacts.api.IPhoneContact;
import com.tormerio.contacts.dao.LocalContactDao;
import com.tormerio.contacts.utils.FlurryRecorder;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Sends contact-count analytics from the local import at most once per install, tracked by a flag
 * in SharedPreferences.
 */
public class ContactFlurryRecorder {

    private static String SHARE_PREF_KEY_LOCAL_CONTACT_IMPORT_FLURRY_RECORDED = "share_pref_key_local_contact_import_flurry_recorded";
    private static String SHARE_PREF_KEY_GTALK_CONTACT_IMPORT_FLURRY_RECORDED = "share_pref_key_gtalk_contact_import_flurry_recorded";


    public static void recordLocalImportedContactsFlurry(Context context) {
        // The flag is set before the background thread runs, so a failed or interrupted upload is
        // never retried.
        if (alreadyRecorded(context, true)) {
            return;
        }
        setRecordedFlag(context, true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                recordLocalImportedContactFlurryInternal();
            }
        }).start();
    }

    /**
     * isLocalContact chooses between the local and gtalk flags; both live in the preferences file
     * named after the package.
     */
    private static boolean alreadyRecorded(Context context, boolean isLocalContact) {
        SharedPreferences sp = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        return isLocalContact ? sp.getBoolean(SHARE_PREF_KEY_LOCAL_CONTACT_IMPORT_FLURRY_RECORDED, false) : sp.getBoolean(SHARE_PREF_KEY_GTALK_CONTACT_IMPORT_FLURRY_RECORDED, false);
    }

    private static void setRecordedFlag(Context context, boolean isLocalContact) {
        SharedPreferences sp = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        if (isLocalContact) {
            // commit() writes synchronously, so the flag is stored before the thread starts.
            sp.edit().putBoolean(SHARE_PREF_KEY_LOCAL_CONTACT_IMPORT_FLURRY_RECORDED, true).commit();
        } else {
            sp.edit().putBoolean(SHARE_PREF_KEY_GTALK_CONTACT_IMPORT_FLURRY_RECORDED, true).commit();
        }
    }

    /**
     * Runs off the main thread. The bucket counts are the sizes of the phone and email maps.
     */
    private static void recordLocalImportedContactFlurryInternal() {
        LocalContactDao localContactDao = LocalContactDao.getInstance();
        HashMap<String, String> localTels = localContactDao.getLocalContentNamePairs(IPhoneContact.HSContactContent.TYPE_NUMBER);
        HashMap<String, String> localEmails = localContactDao.getLocalContentNamePairs(IPhoneContact.HSContactContent.TYPE_EMAIL);

        FlurryRecorder recorder = new FlurryRecorder();
        // size() is never negative, so the >= 0 check always holds. Example: 75 phone entries fall
        // in "50-100". Note that 50 falls in "0-50" and 101 in "101-300".
        if (localTels.size() <= 50 && localTels.size() >= 0) {
            recorder.addFlurry("PhoneContactsImported", "PhoneContacts", "0-50");
        } else if (localTels.size() <= 100 && localTels.size() > 50) {
            recorder.addFlurry("PhoneContactsImported", "PhoneContacts", "50-100");
        } else if (localTels.size() <= 300 && localTels.size() > 100) {
            recorder.addFlurry("PhoneContactsImported", "PhoneContacts", "101-300");
        } else if (localTels.size() <= 500 && localTels.size() > 300) {
            recorder.addFlurry("PhoneContactsImported", "PhoneContacts", "301-500");
        } else if (localTels.size() <= 2000 && localTels.size() > 500) {
            recorder.addFlurry("PhoneContactsImported", "PhoneContacts", "501-2000");
        } else {
            recorder.addFlurry("PhoneContactsImported", "PhoneContacts", "2000+");
        }

        // Email buckets use different bounds than phone buckets: 10, 50, 200 and 500.
        if (localEmails.size() <= 10 && localEmails.size() >= 0) {
            recorder.addFlurry("PhoneContactsImported", "WithEmail", "0-10");
        } else if (localEmails.size() <= 50 && localEmails.size() > 10) {
            recorder.addFlurry("PhoneContactsImported", "WithEmail", "11-50");
        } else if (localEmails.size() <= 200 && localEmails.size() > 50) {
            recorder.addFlurry("PhoneContactsImported", "WithEmail", "51-200");
        } else if (localEmails.size() <= 500 && localEmails.size() > 200) {
            recorder.addFlurry("PhoneContactsImported", "WithEmail", "201-500");
        } else {
            recorder.addFlurry("PhoneContactsImported", "WithEmail", "500+");
        }

        int gmailCount = getGmailCount(localEmails);
        if (gmailCount <= 10 && gmailCount >= 0) {
            recorder.addFlurry("PhoneContactsImported", "WithGmail", "0-10");
        } else if (gmailCount <= 50 && gmailCount > 10) {
            recorder.addFlurry("PhoneContactsImported", "WithGmail", "11-50");
        } else if (gmailCount <= 200 && gmailCount > 50) {
            recorder.addFlurry("PhoneContactsImported", "WithGmail", "51-200");
        } else if (gmailCount <= 500 && gmailCount > 200) {
            recorder.addFlurry("PhoneContactsImported", "WithGmail", "201-500");
        } else {
            recorder.addFlurry("PhoneContactsImported", "WithGmail", "500+");
        }

        // Nothing is sent until commit, so all three events go out together.
        recorder.commit();
    }

    private static int getGmailCount(HashMap<String, String> localEmails) {
        if (!localEmails.isEmpty()) {
            int gmailCount = 0;
            Set<Map.Entry<String, String>> entrySet = localEmails.entrySet();
            for (Map.Entry<String, String> emailEntry : entrySet) {
                if (emailEntry.getKey() != null && emailEntry.getKey().contains("@gmail")) {
                    gmailCount++;
                }
            }
            return gmailCount;
        }
        return 0;
    }
}
