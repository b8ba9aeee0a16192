package com.tormerio.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tormerio.contacts.api.HSPhoneContactMgr;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ImportAnalyticsTest {

    @Test
    public void theContactCountsAreSentOncePerInstallInTheirBuckets() throws Exception {
        PhoneFixture phone = new PhoneFixture();
        List<String> contents = new ArrayList<>(List.of("201-555-0101", "ann@example.com"));
        for (int i = 0; i < 11; i++) {
            contents.add("ann" + i + "@gmail.com");
        }
        phone.addContact("Ann Lee", contents.toArray(new String[0]));
        assertTrue(phone.sync());
        List<ShadowLog.LogItem> events = ShadowLog.getLogsForTag("HSAnalytics");
        for (int i = 0; i < 100 && events.isEmpty(); i++) {
            Thread.sleep(100);
            events = ShadowLog.getLogsForTag("HSAnalytics");
        }
        assertEquals(1, events.size());
        String event = events.get(0).msg;
        assertTrue(event, event.startsWith("PhoneContactsImported"));
        assertTrue(event, event.contains("PhoneContacts=0-50"));
        assertTrue(event, event.contains("WithEmail=11-50"));
        assertTrue(event, event.contains("WithGmail=11-50"));

        phone.addContact("Bob", "201-555-0102");
        assertTrue(phone.sync());
        Thread.sleep(500);
        assertEquals(1, ShadowLog.getLogsForTag("HSAnalytics").size());
    }
}
