package com.tormerio.contacts;

import static com.tormerio.contacts.PhoneFixture.contents;
import static com.tormerio.contacts.PhoneFixture.names;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.tormerio.contacts.api.HSPhoneContactMgr;
import com.tormerio.contacts.api.IPhoneContact;
import com.tormerio.contacts.dao.LocalRawContactDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class ImportTest {
    private final List<Set<String>> updates = new CopyOnWriteArrayList<>();
    private final HSPhoneContactMgr.IContactChangeObserver observer = updates::add;

    /**
     * One phone, imported again after each change, as an app runs it.
     */
    @Test
    public void importsNewEditedAndDeletedContacts() throws Exception {
        PhoneFixture phone = new PhoneFixture();
        HSPhoneContactMgr.addObserver(observer);
        long ann = phone.addContact("Ann Lee", "201-555-0101", "ann@example.com");
        phone.addData(ann, Phone.CONTENT_ITEM_TYPE, "201-555-0111", Phone.TYPE_WORK);
        ContentValues boat = new ContentValues();
        boat.put(Data.RAW_CONTACT_ID, ann);
        boat.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        boat.put(Phone.NUMBER, "201-555-0121");
        boat.put(Phone.TYPE, Phone.TYPE_CUSTOM);
        boat.put(Phone.LABEL, "Boat");
        phone.resolver.insert(Data.CONTENT_URI, boat);
        long bob = phone.addContact("Bob", "201-555-0102");

        // new contacts, with their typed and labelled numbers and emails
        assertTrue(phone.sync());
        List<IPhoneContact> contacts = phone.call(HSPhoneContactMgr::getContacts);
        assertEquals("[Ann Lee, Bob]", names(contacts));
        IPhoneContact annContact = contacts.get(0);
        assertEquals("[201-555-0101 Mobile, 201-555-0111 Work, 201-555-0121 Boat]", contents(annContact.getNumbers()));
        assertEquals("[ann@example.com Home]", contents(annContact.getEmails()));
        assertTrue(updates.get(0).containsAll(List.of(annContact.getContactId(), contacts.get(1).getContactId())));
        assertFalse(HSPhoneContactMgr.isImporting());

        // no change: success, and nothing written
        updates.clear();
        assertTrue(phone.sync());
        assertTrue(updates.isEmpty());

        // an edited number and a deleted contact
        ContentValues number = new ContentValues();
        number.put(Phone.NUMBER, "201-555-0199");
        phone.resolver.update(Data.CONTENT_URI, number, Phone.NUMBER + " = ?", new String[] { "201-555-0101" });
        phone.resolver.delete(RawContacts.CONTENT_URI, RawContacts._ID + " = " + bob, null);
        assertTrue(phone.sync());
        assertEquals("[Ann Lee]", names(phone.call(HSPhoneContactMgr::getContacts)));
        assertEquals("[201-555-0199 Mobile, ann@example.com Home, 201-555-0111 Work, 201-555-0121 Boat]",
                contents(phone.call(HSPhoneContactMgr::getContents)));

        // no contacts on the phone: failure, and the tables stay
        phone.resolver.delete(RawContacts.CONTENT_URI, RawContacts._ID + " = " + ann, null);
        assertFalse(phone.sync());
        assertEquals("[Ann Lee]", names(phone.call(HSPhoneContactMgr::getContacts)));
    }

    @Test
    public void deletedRawContactsAreRemovedByTheirRawId() {
        new PhoneFixture();
        LocalRawContactDao dao = LocalRawContactDao.getInstance();
        dao.truncateTable();
        LocalRawContactDao.RawContact rawContact = new LocalRawContactDao.RawContact();
        rawContact.rawId = 5L;
        rawContact.contactId = 9;
        LocalRawContactDao.RawContact other = new LocalRawContactDao.RawContact();
        other.rawId = 9L;
        other.contactId = 5;
        dao.saveAll(List.of(rawContact, other));

        dao.deleteByRawId(Collections.singleton(5L));

        assertEquals(Set.of(9L), dao.getRawContactsMap().keySet());
    }
}
