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
public class FavoritesTest {
    private final List<Set<String>> updates = new CopyOnWriteArrayList<>();
    private final HSPhoneContactMgr.IContactChangeObserver observer = updates::add;

    @Test
    public void marksFavoritesAndTellsTheObservers() throws Exception {
        PhoneFixture phone = new PhoneFixture();
        phone.addContact("Ann Lee", "201-555-0101");
        phone.addContact("Bob", "201-555-0102");
        assertTrue(phone.sync());
        List<IPhoneContact> contacts = phone.call(HSPhoneContactMgr::getContacts);
        String annId = contacts.get(0).getContactId();
        String bobId = contacts.get(1).getContactId();
        HSPhoneContactMgr.addObserver(observer);

        phone.call(() -> {
            HSPhoneContactMgr.markFavorites(List.of(Long.valueOf(annId), Long.valueOf(bobId)), true);
            return null;
        });
        List<IPhoneContact> favorites = phone.call(HSPhoneContactMgr::getFavorites);
        assertEquals("[Ann Lee, Bob]", names(favorites));
        assertEquals(Set.of(annId, bobId), updates.get(0));

        IPhoneContact bob = favorites.get(1);
        phone.call(() -> {
            bob.markFavorite(false);
            return null;
        });
        assertEquals("[Ann Lee]", names(phone.call(HSPhoneContactMgr::getFavorites)));
        assertEquals(Set.of(bobId), updates.get(1));
    }
}
