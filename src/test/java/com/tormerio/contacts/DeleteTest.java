package com.tormerio.contacts;

import static com.tormerio.contacts.PhoneFixture.names;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tormerio.contacts.api.HSPhoneContactMgr;
import com.tormerio.contacts.api.IPhoneContact;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class DeleteTest {
    private final List<Set<String>> updates = new CopyOnWriteArrayList<>();
    private final HSPhoneContactMgr.IContactChangeObserver observer = updates::add;

    @Test
    public void deletesAContactWithItsContents() throws Exception {
        PhoneFixture phone = new PhoneFixture();
        phone.addContact("Ann Lee", "201-555-0101");
        phone.addContact("Bob", "201-555-0102", "bob@example.com");
        assertTrue(phone.sync());
        IPhoneContact bob = phone.call(HSPhoneContactMgr::getContacts).get(1);
        HSPhoneContactMgr.addObserver(observer);

        assertTrue(phone.call(() -> HSPhoneContactMgr.deleteContact(bob)));

        assertEquals("[Ann Lee]", names(phone.call(HSPhoneContactMgr::getContacts)));
        assertTrue(phone.call(() -> HSPhoneContactMgr.getContactContents(bob.getContactId())).isEmpty());
        assertEquals(List.of(Set.of(bob.getContactId())), updates);
    }
}
