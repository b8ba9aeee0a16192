package com.tormerio.contacts;

import static com.tormerio.contacts.PhoneFixture.names;
import static com.tormerio.contacts.api.HSPhoneContactMgr.BY_EMAIL;
import static com.tormerio.contacts.api.HSPhoneContactMgr.BY_NAME;
import static com.tormerio.contacts.api.HSPhoneContactMgr.BY_NUMBER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.tormerio.contacts.api.HSPhoneContactMgr;
import com.tormerio.contacts.api.HSPhoneContactMgr.ISearchResultItem;
import com.tormerio.contacts.api.IPhoneContact.HSContactContent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Test
    public void searchesByNameNumberAndEmailAndListsItems() throws Exception {
        PhoneFixture phone = new PhoneFixture();
        phone.addContact("Ann Lee", "201-555-0101", "ann@example.com");
        phone.addContact("Bob", "201-555-0102", "bob@example.com");
        assertTrue(phone.sync());

        assertEquals("[Ann Lee]", names(phone.call(() -> HSPhoneContactMgr.searchContacts("Ann Lee", BY_NAME))));
        // numbers match however they are written; a key that is no valid number finds nothing
        assertEquals("[Bob]", names(phone.call(() -> HSPhoneContactMgr.searchContacts("+1 201 555 0102", BY_NUMBER))));
        // "0102" is only a part of Bob's number.
        assertEquals("[]", names(phone.call(() -> HSPhoneContactMgr.searchContacts("0102", BY_NUMBER))));
        assertEquals("[Ann Lee]", names(phone.call(() -> HSPhoneContactMgr.searchContacts("ann@example.com", BY_EMAIL))));
        // The flags are OR-ed; an email key matches only when BY_EMAIL is among them.
        assertEquals("[]", names(phone.call(() -> HSPhoneContactMgr.searchContacts("ann@example.com", BY_NAME | BY_NUMBER))));
        assertEquals("[Ann Lee]", names(phone.call(() -> HSPhoneContactMgr.searchContacts("ann@example.com", BY_NAME | BY_EMAIL))));
        assertEquals("Bob", phone.call(() -> HSPhoneContactMgr.searchContact("Bob", BY_NAME)).getDisplayName());
        // No match gives null, not an exception.
        assertNull(phone.call(() -> HSPhoneContactMgr.searchContact("Zed", BY_NAME)));

        // the phone's own provider, by name and by number, with the friend flags
        HSPhoneContactMgr.markFriend("201-555-0102", true);
        // Here a part of a number, "0102", finds Bob, while BY_NUMBER alone, below, finds nothing.
        List<ISearchResultItem> items = phone.call(() -> HSPhoneContactMgr.searchItem("0102", 3));
        assertEquals("[201-555-0102 Mobile Bob]", describe(items));
        // The mark set above on Bob's number, as written on the phone, shows on his contact.
        assertTrue(items.get(0).getContact().isFriend());
        // "an" finds "Ann Lee" though the case differs.
        items = phone.call(() -> HSPhoneContactMgr.searchItem("an", 3));
        assertEquals("[201-555-0101 Mobile Ann Lee]", describe(items));
        assertFalse(items.get(0).getContact().isFriend());
        assertTrue(phone.call(() -> HSPhoneContactMgr.searchItem("0102", BY_NUMBER)).isEmpty());

        // every number or email, friends only or not
        items = phone.call(() -> HSPhoneContactMgr.searchItem(HSContactContent.TYPE_NUMBER, true));
        // Only Bob's number, the one marked friend.
        assertEquals(1, items.size());
        assertEquals("Bob 201-555-0102", items.get(0).getContact().getDisplayName() + " " + items.get(0).getContent());
        items = phone.call(() -> HSPhoneContactMgr.searchItem(HSContactContent.TYPE_EMAIL, false));
        assertEquals(2, items.size());
        // Of the two emails Ann's comes first.
        assertEquals("ann@example.com", items.get(0).getContent());
    }

    @Test
    public void itemsOfUnnamedContactsSortAsEqual() throws Exception {
        PhoneFixture phone = new PhoneFixture();
        // Null names, so each item has no display name to compare.
        phone.addContact(null, "201-555-0103");
        phone.addContact(null, "201-555-0104");
        assertTrue(phone.sync());

        List<ISearchResultItem> items = phone.call(() -> HSPhoneContactMgr.searchItem(HSContactContent.TYPE_NUMBER, false));
        assertEquals(2, items.size());
        // 0 both ways: two unnamed items neither throw nor take an order.
        assertEquals(0, items.get(0).compareTo(items.get(1)));
        assertEquals(0, items.get(1).compareTo(items.get(0)));
    }

    private static String describe(List<ISearchResultItem> items) {
        List<String> texts = new ArrayList<>();
        for (ISearchResultItem item : items) {
            texts.add(item.getContent() + " " + item.getContentLabel() + " " + item.getContact().getDisplayName());
        }
        return texts.toString();
    }
}
