/*
 * Brings the app's contact tables in line with the device's system contacts by comparing raw
 * contacts keyed by raw id. A system raw contact missing from the app map counts as new, one whose
 * version or contactId differs counts as modified, and app entries left unmatched count as
 * deleted; the contact ids behind all three sets are collected. The raw-contact table is written
 * first and local content is reloaded. Contacts are then re-imported for the collected ids in one
 * transaction, and ids the import did not return are purged in a second. Friend marks are rebuilt
 * last, and the call reports success, no change or failure.
 */
package com.tormerio.contacts;

import android.database.sqlite.SQLiteDatabase;

import com.tormerio.commons.utils.HSLog;
import com.tormerio.contacts.dao.ContactsDBHelper;
import com.tormerio.contacts.dao.FriendsContentDao;
import com.tormerio.contacts.dao.LocalContactDao;
import com.tormerio.contacts.dao.LocalContentDao;
import com.tormerio.contacts.dao.LocalRawContactDao;
import com.tormerio.contacts.dao.SystemContactDao;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("ConstantConditions")
public class LocalContactsImporter {
    private static final String TAG = "LocalContactsImporter";

    public LocalContactsImporter() {
    }

    /**
     * Import the local/system contacts into the local content tables of the app.
     *
     * @return state: SYNC_RESULT_IMPORT_LOCAL_CONTACT_SUCCESS when contacts were updated,
     *         SYNC_RESULT_IMPORT_LOCAL_CONTACT_SUCCESS_NO_CHANGES when nothing changed,
     *         SYNC_RESULT_IMPORT_LOCAL_CONTACT_FAIL when the system contacts could not be read
     */
    public int importPhoneContacts() {
        HSLog.i("importPhoneContacts()");
        SystemContactDao sysContactDao = SystemContactDao.getInstance();
        LocalRawContactDao localRawContactDao = LocalRawContactDao.getInstance();
        LocalContactDao localContactDao = LocalContactDao.getInstance();
        FriendsContentDao friendsContentDao = FriendsContentDao.getInstance();

        // startTime is reset before each phase to time that phase alone, while totalStartTime
        // times the whole run for the final performance log.
        long startTime = System.currentTimeMillis();
        long totalStartTime = System.currentTimeMillis();

        Map<Long, LocalRawContactDao.RawContact> systemRawContactsMap = sysContactDao.getLocalRawContactsMap();
        if (systemRawContactsMap == null || systemRawContactsMap.isEmpty()) {
            HSLog.d(TAG, "importPhoneContacts(), Cannot Access Local Contact!!!");
            // An empty system map is treated the same as no access, so a device with no contacts
            // returns the failure and the app tables are not cleared.
            return PhoneContactMgr.SYNC_RESULT_IMPORT_LOCAL_CONTACT_FAIL;
        }
        HSLog.d(TAG, "system RawContacts size:" + systemRawContactsMap.size() + ", time=" + (System.currentTimeMillis() - startTime));
        startTime = System.currentTimeMillis();

        // The loop below removes each matched raw id from this map, so afterwards it holds only
        // raw contacts the system no longer has, which are the deletions.
        Map<Long, LocalRawContactDao.RawContact> appRawContactsMap = localRawContactDao.getRawContactsMap();
        HSLog.d(TAG, "app RawContacts size:" + appRawContactsMap.size() + ", time=" + (System.currentTimeMillis() - startTime));

        startTime = System.currentTimeMillis();
        ArrayList<LocalRawContactDao.RawContact> newRawContacts = new ArrayList<>();
        ArrayList<LocalRawContactDao.RawContact> modifiedRawContacts = new ArrayList<>();
        Set<Long> deletedRawContactIDs = null;
        // Holds contact ids, not raw ids, so several changed raw contacts of one contact yield a
        // single entry.
        HashSet<Long> changedRelatedIds = new HashSet<>();

        Set<Long> systemRawContactSet = systemRawContactsMap.keySet();
        for (Long rawId : systemRawContactSet) {
            LocalRawContactDao.RawContact appRawContact = appRawContactsMap.get(rawId);
            LocalRawContactDao.RawContact sysRawContact = systemRawContactsMap.get(rawId);
            if (appRawContact == null) {
                // brand new contact created/added
                newRawContacts.add(sysRawContact);
                changedRelatedIds.add(sysRawContact.contactId);
                continue;
            }

            appRawContactsMap.remove(rawId);
            // A raw contact is unchanged only if both its version and its contactId match; either
            // a version change or a move to another contact puts it in the modified list.
            if (appRawContact.version == sysRawContact.version && appRawContact.contactId == sysRawContact.contactId) {
                // contact NOT modified
                continue;
            }
            modifiedRawContacts.add(sysRawContact);
            changedRelatedIds.add(sysRawContact.contactId);
        }
        // keySet is backed by the map, so these ids are exactly the raw contacts the loop did not
        // remove.
        deletedRawContactIDs = appRawContactsMap.keySet();
        HSLog.d(TAG, "newRawContacts size:" + newRawContacts.size());
        HSLog.d(TAG, "modifiedRawContacts size:" + modifiedRawContacts.size());
        HSLog.d(TAG, "deletedRawContactIDs size:" + deletedRawContactIDs.size());

        // Contact ids of deleted raw contacts are also collected, so their contacts are
        // re-imported or purged below.
        Collection<LocalRawContactDao.RawContact> deletedRawContacts = appRawContactsMap.values();
        for (LocalRawContactDao.RawContact rawContact : deletedRawContacts) {
            changedRelatedIds.add(rawContact.contactId);
        }
        HSLog.d(TAG, "changed RelatedIds:" + changedRelatedIds.size() + ", time=" + (System.currentTimeMillis() - startTime));

        // With no new, modified or deleted raw contacts nothing is written.
        if (changedRelatedIds.isEmpty()) {
            HSLog.d(TAG, "importPhoneContacts(), No contact changes!!!");
            HSLog.d("Performance", "entire importing process took time= " + (System.currentTimeMillis() - totalStartTime));
            return PhoneContactMgr.SYNC_RESULT_IMPORT_LOCAL_CONTACT_SUCCESS_NO_CHANGES;
        }

        startTime = System.currentTimeMillis();

        // Each write runs only when its list is non-empty; at least one of the three is non-empty
        // here, because changedRelatedIds is not empty.
        if (!newRawContacts.isEmpty()) {
            localRawContactDao.saveAll(newRawContacts);
        }
        if (!modifiedRawContacts.isEmpty()) {
            localRawContactDao.updateAll(modifiedRawContacts);

        }
        if (!deletedRawContactIDs.isEmpty()) {
            localRawContactDao.deleteByRawId(deletedRawContactIDs);
        }

        HSLog.d(TAG, "sync system changed contact to local_raw_contacts table, time = " + (System.currentTimeMillis() - startTime));

        SQLiteDatabase database = ContactsDBHelper.getInstance().getWritableDatabase();

        startTime = System.currentTimeMillis();
        // Local content is reloaded after the raw-contact table is written and before the contact
        // import.
        LocalContentDao.getInstance().importLocalContents();
        HSLog.d(TAG, "reloaded local_content table, time= " + (System.currentTimeMillis() - startTime));

        startTime = System.currentTimeMillis();

        ArrayList<Long> deleteRelatedIds = new ArrayList<Long>();
        // If anything throws before setTransactionSuccessful, endTransaction rolls the import
        // back.
        database.beginTransaction();
        try {
            // Changed ids that the import does not return are treated as removed. Example: changed
            // {5, 8}, returned {5}, so deleteRelatedIds becomes [8].
            HashSet<Long> contactIds = localContactDao.importFromSystemContacts(changedRelatedIds);
            // A clone is trimmed so changedRelatedIds keeps every changed id for both
            // notifyContactUpdated calls.
            HashSet<Long> tempIds = (HashSet<Long>) changedRelatedIds.clone();
            tempIds.removeAll(contactIds);
            deleteRelatedIds.addAll(tempIds);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }

        HSLog.d(TAG, "sync system changed contact to local_contacts table, time = " + (System.currentTimeMillis() - startTime));

        startTime = System.currentTimeMillis();

        if (!deleteRelatedIds.isEmpty()) {
            // The three deletes share one transaction, so contacts, raw contacts and friends
            // content for those ids are removed together or not at all.
            database.beginTransaction();
            try {
                localContactDao.deleteLocalContacts(deleteRelatedIds);
                localRawContactDao.delete(deleteRelatedIds);
                friendsContentDao.deleteContactFriends(deleteRelatedIds);
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        }

        // Listeners are told about every changed id, including purged ones, before friend marks
        // are rebuilt; they are told again at the end.
        localContactDao.notifyContactUpdated(changedRelatedIds);

        HSLog.d(TAG, "remove the deleted contact in local_contacts/local_raw_contacts table " + ", size:"
                + deleteRelatedIds.size() + ", time= " + (System.currentTimeMillis() - startTime));

        startTime = System.currentTimeMillis();

        // The friend sids are read before deleteCurrentFriendsContent runs and are then passed to
        // markFriendsByContent with true to mark friends again. Nothing happens when there are
        // none.
        ArrayList<String> oldFriendsContents = friendsContentDao.getFriendSids();
        if (!oldFriendsContents.isEmpty()) {
            friendsContentDao.deleteCurrentFriendsContent();
            PhoneContactMgr.getInstance().markFriendsByContent(oldFriendsContents, true);
        }


        HSLog.d(TAG, "remark friends tag in local contact and friends content tables, time= "
                + (System.currentTimeMillis() - startTime));

        localContactDao.notifyContactUpdated(changedRelatedIds);
        ContactFlurryRecorder.recordLocalImportedContactsFlurry(ContactsDBHelper.getInstance().getContext());
        HSLog.d("Performance", "entire importing process took time= " + (System.currentTimeMillis() - totalStartTime));
        return PhoneContactMgr.SYNC_RESULT_IMPORT_LOCAL_CONTACT_SUCCESS;
    }


}
