package com.tormerio.contacts;

import static com.tormerio.contacts.PhoneFixture.contents;
import static com.tormerio.contacts.PhoneFixture.names;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.tormerio.contacts.api.HSPhoneContactMgr;
import com.tormerio.contacts.api.IPhoneContact;
import com.tormerio.contacts.api.IPhoneContact.HSContactContent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReadTest {

    /**
     * The same phone in each test, so the second import changes nothing.
     */
    private static PhoneFixture importPhone() throws Exception {
        // A new fixture on each call.
        PhoneFixture phone = new PhoneFixture();
        phone.addContact("Ann Lee", "201-555-0101", "ann@example.com");
        phone.addContact("Bob", "201-555-0102");
        // Eve has an email but no number.
        phone.addContact("Eve", "eve@example.com");
        assertTrue(phone.sync());
        return phone;
    }

    @Test
    public void readsTheImportedContactsAndTheirContents() throws Exception {
        PhoneFixture phone = importPhone();

        // a contact with no number is no contact of the lists
        assertEquals("[Ann Lee, Bob]", names(phone.call(HSPhoneContactMgr::getContacts)));
        // Eve's email is listed though Eve is left out of getContacts.
        assertEquals("[201-555-0101 Mobile, ann@example.com Home, 201-555-0102 Mobile, eve@example.com Home]",
                contents(phone.call(HSPhoneContactMgr::getContents)));
        assertEquals("[ann@example.com Home, eve@example.com Home]",
                contents(phone.call(() -> HSPhoneContactMgr.getContents(HSContactContent.TYPE_EMAIL))));
        // Index 0 is Ann, by the order asserted above.
        String annId = phone.call(HSPhoneContactMgr::getContacts).get(0).getContactId();
        assertEquals("[201-555-0101 Mobile, ann@example.com Home]",
                contents(phone.call(() -> HSPhoneContactMgr.getContactContents(annId))));

        IPhoneContact ann = phone.call(() -> HSPhoneContactMgr.retrieveContact(annId));
        assertEquals("Ann Lee", ann.getDisplayName());
        // getNumbers leaves out Ann's email.
        assertEquals("[201-555-0101 Mobile]", contents(ann.getNumbers()));
        // An unknown id gives a contact with that id, an empty name and no numbers, not null.
        IPhoneContact unknown = phone.call(() -> HSPhoneContactMgr.retrieveContact("4242"));
        assertEquals("", unknown.getDisplayName());
        assertEquals("4242", unknown.getContactId());
        assertTrue(unknown.getNumbers().isEmpty());
        // Nothing was marked friend or favorite.
        assertTrue(phone.call(HSPhoneContactMgr::getFriends).isEmpty());
        assertTrue(phone.call(HSPhoneContactMgr::getFavorites).isEmpty());
    }

    @Test
    public void aContactComesBackWholeFromAParcel() throws Exception {
        PhoneFixture phone = importPhone();
        PhoneContact ann = (PhoneContact) phone.call(HSPhoneContactMgr::getContacts).get(0);

        Parcel parcel = Parcel.obtain();
        ann.writeToParcel(parcel, 0);
        // Rewound, or the read would start past the written data.
        parcel.setDataPosition(0);
        PhoneContact copy = PhoneContact.CREATOR.createFromParcel(parcel);

        // Equality alone may not cover every field, so they are compared one by one below.
        assertEquals(ann, copy);
        assertEquals("Ann Lee", copy.getDisplayName());
        assertEquals(ann.getLookupUri(), copy.getLookupUri());
        assertEquals(ann.getSortKey(), copy.getSortKey());
        assertTrue(copy.hasPhoneNumber());
        assertEquals("[201-555-0101 Mobile]", contents(copy.getNumbers()));
        assertEquals("[ann@example.com Home]", contents(copy.getEmails()));
        // The email keeps its contact id through the parcel.
        assertEquals(ann.getContactId(), copy.getEmails().get(0).getContactId());
    }
}
