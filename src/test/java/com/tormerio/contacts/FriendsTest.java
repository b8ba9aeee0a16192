package com.tormerio.contacts;

import static com.tormerio.contacts.PhoneFixture.names;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.tormerio.account.api.account.HSAccountManager;
import com.tormerio.account.api.account.HSMainAccount;
import com.tormerio.contacts.api.HSPhoneContactMgr;
import com.tormerio.contacts.api.HSPhoneContactMgr.ISearchResultItem;
import com.tormerio.contacts.api.IPhoneContact.HSContactContent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FriendsTest {

    @Test
    public void marksFriendsByContentAndByContact() throws Exception {
        PhoneFixture phone = new PhoneFixture();
        phone.addContact("Ann Lee", "201-555-0101", "201-555-0111");
        long bob = phone.addContact("Bob", "201-555-0102");
        phone.addContact("Cy", "201-555-0103", "cy@example.com");
        assertTrue(phone.sync());

        HSPhoneContactMgr.markFriend("201-555-0101", true);
        assertEquals("[Ann Lee]", names(phone.call(HSPhoneContactMgr::getFriends)));
        phone.call(() -> {
            HSPhoneContactMgr.markFriendsByContent(List.of("201-555-0111", "201-555-0102"), true);
            return null;
        });
        assertEquals("[Ann Lee, Bob]", names(phone.call(HSPhoneContactMgr::getFriends)));

        // a contact stays a friend while one of its numbers is
        HSPhoneContactMgr.markFriend("201-555-0101", false);
        assertEquals("[Ann Lee, Bob]", names(phone.call(HSPhoneContactMgr::getFriends)));
        HSPhoneContactMgr.markFriend("201-555-0111", false);
        assertEquals("[Bob]", names(phone.call(HSPhoneContactMgr::getFriends)));

        String cyId = phone.call(() -> HSPhoneContactMgr.searchContact("Cy", HSPhoneContactMgr.BY_NAME)).getContactId();
        phone.call(() -> {
            HSPhoneContactMgr.markFriendsByIds(Collections.singletonList(Long.valueOf(cyId)), true);
            return null;
        });
        assertEquals("[Bob, Cy]", names(phone.call(HSPhoneContactMgr::getFriends)));

        // a signed-in account's friends are marked again after an import that changes them
        HSAccountManager.getInstance().signIn(new HSMainAccount("mid-friends", null));
        HSPhoneContactMgr.markFriend("201-555-0102", true);
        phone.addData(bob, Phone.CONTENT_ITEM_TYPE, "201-555-0104", Phone.TYPE_HOME);
        assertTrue(phone.sync());
        assertTrue(names(phone.call(HSPhoneContactMgr::getFriends)).contains("Bob"));
        List<ISearchResultItem> friendNumbers = phone.call(() -> HSPhoneContactMgr.searchItem(HSContactContent.TYPE_NUMBER, true));
        assertEquals(1, friendNumbers.size());
        assertEquals("201-555-0102", friendNumbers.get(0).getContent());
    }
}
