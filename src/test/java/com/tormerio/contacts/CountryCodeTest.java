package com.tormerio.contacts;

import static com.tormerio.contacts.PhoneFixture.names;
import static com.tormerio.contacts.api.HSPhoneContactMgr.BY_NUMBER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tormerio.account.api.account.HSAccountManager;
import com.tormerio.account.api.account.HSMainAccount;
import com.tormerio.account.api.account.HSSubAccount;
import com.tormerio.account.api.tpaccount.HSTPAccountManager.HSSocialType;
import com.tormerio.contacts.api.HSPhoneContactMgr;
import com.tormerio.contacts.utils.ContactUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class CountryCodeTest {

    @Test
    public void theCountryCodeDecidesWhichNumbersAreValidAndHowTheyAreWritten() throws Exception {
        Locale.setDefault(Locale.US);
        PhoneFixture phone = new PhoneFixture(null);
        phone.addContact("Ann Lee", "020 7946 0018");
        phone.addContact("Bob", "201-555-0102");
        assertTrue(phone.sync());

        // signed out: the locale's country
        assertEquals("[Bob]", names(phone.call(() -> HSPhoneContactMgr.searchContacts("201-555-0102", BY_NUMBER))));
        assertEquals("[]", names(phone.call(() -> HSPhoneContactMgr.searchContacts("020 7946 0018", BY_NUMBER))));

        // signed in: the region of the account's phone number
        HSAccountManager.getInstance().signIn(new HSMainAccount("mid-uk", List.of(
                new HSSubAccount(HSSocialType.EMAIL, "ann@example.com"),
                new HSSubAccount(HSSocialType.PHONE, "+44 20 7946 0000"))));
        assertEquals("[Ann Lee]", names(phone.call(() -> HSPhoneContactMgr.searchContacts("020 7946 0018", BY_NUMBER))));
        assertEquals("+442079460018", phone.call(() -> ContactUtils.getFormattedNumber("020 7946 0018")));

        // an app's generator decides
        HSPhoneContactMgr.setCountryCodeGenerator(() -> "US");
        assertEquals("[]", names(phone.call(() -> HSPhoneContactMgr.searchContacts("020 7946 0018", BY_NUMBER))));
        assertEquals("+12015550102", phone.call(() -> ContactUtils.getFormattedNumber("201-555-0102")));
    }
}
