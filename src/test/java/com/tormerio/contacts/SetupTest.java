package com.tormerio.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.tormerio.contacts.api.HSPhoneContactMgr;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SetupTest {

    @Test
    public void initAnswersFromAWorkerThreadAndRefusesTheMainThread() throws Exception {
        PhoneFixture phone = new PhoneFixture();

        // Before any sync the lists are empty, not null.
        assertTrue(phone.call(HSPhoneContactMgr::getContacts).isEmpty());
        assertEquals(0, phone.call(HSPhoneContactMgr::getContents).size());
        // On the test's main thread the facade throws.
        assertThrows(RuntimeException.class, HSPhoneContactMgr::getContacts);
    }
}
