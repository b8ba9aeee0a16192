package com.tormerio.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;

import com.tormerio.account.api.account.HSAccountManager;
import com.tormerio.account.api.account.HSMainAccount;
import com.tormerio.app.framework.HSApplication;
import com.tormerio.contacts.api.HSPhoneContactMgr;
import com.tormerio.contacts.dao.ContactsDBHelper;
import com.tormerio.contacts.dao.UploadedNumberDao;
import com.tormerio.stubs.ContactsServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    /**
     * E.164 numbers as read in the fixture's "US" region: "201-555-0101" becomes "+12015550101".
     */
    private static final Map<String, String> ALL_NUMBERS = Map.of("+12015550101", "Ann Lee", "+12015550102", "Bob");
    private static final Map<String, String> ALL_EMAILS = Map.of("ann@example.com", "Ann Lee");

    /**
     * JUnit makes a new instance for each test, so each test gets a new fixture.
     */
    private final PhoneFixture phone = new PhoneFixture();
    private ContactsServer server;

    @After
    public void stopServer() {
        // Null in tests that never start a server.
        if (server != null) {
            server.stop();
        }
    }

    /**
     * A new server, the phone's contacts imported, and auto upload on as the app chooses.
     */
    private void importWithAutoUpload(boolean autoUpload) throws Exception {
        startServer();
        HSPhoneContactMgr.enableAutoUpload(autoUpload);
        phone.addContact("Ann Lee", "201-555-0101", "ann@example.com");
        phone.addContact("Bob", "201-555-0102");
        assertTrue(phone.sync());
    }

    private void startServer() throws Exception {
        server = new ContactsServer();
        Context context = HSApplication.getContext();
        Bundle metaData = new Bundle();
        metaData.putString("com.tormerio.contacts.UPLOAD_URL", server.getUploadUrl());
        // The library reads the upload URL from this key in the application meta-data; the
        // shadow's package info is changed in place.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.metaData = metaData;
    }

    @Test
    public void aSavedBatchKeepsUnnamedValuesAndEndsItsTransactionWhenARowFails() {
        UploadedNumberDao dao = UploadedNumberDao.getInstance();
        // Emptied first, so the count below holds only this test's rows.
        dao.truncateTable();
        dao.save(diffs(ContactDiffInfo.DiffType.ADD, "+12015550101", "Ann Lee"));
        // The same number again with a null name is kept as a second row: 2, not 1.
        dao.save(diffs(ContactDiffInfo.DiffType.ADD, "+12015550101", null));
        assertEquals(2, dao.getUploadedContacts().size());

        // A DELETE with a null value throws, and the database must no longer be in a transaction,
        // so the failed save ended the one it began.
        assertThrows(IllegalArgumentException.class, () -> dao.save(diffs(ContactDiffInfo.DiffType.DELETE, null, "Bob")));
        assertFalse(ContactsDBHelper.getInstance().getWritableDatabase().inTransaction());
    }

    private static ArrayList<ContactDiffInfo> diffs(ContactDiffInfo.DiffType diffType, String value, String name) {
        ContactDiffInfo diffInfo = new ContactDiffInfo();
        diffInfo.diffType = diffType;
        diffInfo.value = value;
        diffInfo.name = name;
        return new ArrayList<>(List.of(diffInfo));
    }

    private static void signIn(String mid) {
        HSAccountManager.getInstance().signIn(new HSMainAccount(mid, null));
    }

    private JSONObject lastUpload() {
        List<JSONObject> uploads = server.getUploads();
        // The newest upload; throws when there is none.
        return uploads.get(uploads.size() - 1);
    }

    @Test
    public void aSignInUploadsEveryNumberAndEmail() throws Exception {
        importWithAutoUpload(true);
        assertTrue(HSPhoneContactMgr.isAutoUploadEnabled());

        signIn("mid-sign-in");

        assertTrue(phone.awaitSync());
        assertEquals(ALL_NUMBERS, server.getNumbers("mid-sign-in"));
        assertEquals(ALL_EMAILS, server.getEmails("mid-sign-in"));
        // sync_type 0 sends the whole list.
        assertEquals(0, lastUpload().getInt("sync_type"));
    }

    @Test
    public void afterAnEditTheSessionEventImportsThenSendsOnlyTheChange() throws Exception {
        importWithAutoUpload(true);
        signIn("mid-edit");
        assertTrue(phone.awaitSync());

        ContentValues number = new ContentValues();
        number.put(Phone.NUMBER, "201-555-0199");
        // Ann's number changes from 0101 to 0199 on the phone.
        phone.resolver.update(Data.CONTENT_URI, number, Phone.NUMBER + " = ?", new String[] { "201-555-0101" });
        HSPhoneContactMgr.startSync();
        // startSync imports the edit; the session event then sends it.
        HSAccountManager.getInstance().validateSession();

        assertTrue(phone.awaitImport());
        assertTrue(phone.awaitSync());
        JSONObject upload = lastUpload();
        // sync_type 1 sends only what changed since the last upload.
        assertEquals(1, upload.getInt("sync_type"));
        // Two tel entries for the one edited number, and no email since none changed.
        assertEquals(2, upload.getJSONArray("tels").length());
        assertEquals(0, upload.getJSONArray("emails").length());
        assertEquals(Map.of("+12015550199", "Ann Lee", "+12015550102", "Bob"), server.getNumbers("mid-edit"));
    }

    @Test
    public void withAutoUploadOffNothingIsSent() throws Exception {
        importWithAutoUpload(false);

        signIn("mid-off");

        // Waits a full second for a result that must not come.
        assertTrue(phone.noSyncResult());
        assertTrue(server.getUploads().isEmpty());
    }

    @Test
    public void afterAFailedUploadTheNextSendsEverythingAgain() throws Exception {
        importWithAutoUpload(true);
        // With the server down the upload fails and the listener gets false.
        server.stop();
        signIn("mid-down");
        assertFalse(phone.awaitSync());

        startServer();
        // Same account as before, yet the whole list goes, since the last upload failed.
        signIn("mid-down");

        assertTrue(phone.awaitSync());
        assertEquals(0, lastUpload().getInt("sync_type"));
        assertEquals(ALL_NUMBERS, server.getNumbers("mid-down"));
    }

    @Test
    public void aNewAccountOrANewCountryCodeSendsEverything() throws Exception {
        importWithAutoUpload(true);
        signIn("mid-first");
        assertTrue(phone.awaitSync());

        // A different account also gets the whole list.
        signIn("mid-second");
        assertTrue(phone.awaitSync());
        assertEquals(0, lastUpload().getInt("sync_type"));
        assertEquals(ALL_NUMBERS, server.getNumbers("mid-second"));

        // A new country code changes every number's E.164 form.
        HSPhoneContactMgr.setCountryCodeGenerator(() -> "CA");
        HSPhoneContactMgr.startSync();
        HSAccountManager.getInstance().validateSession();
        assertTrue(phone.awaitSync());
        // Three uploads in all: the first account, the second, and the new country code.
        assertEquals(3, server.getUploads().size());
        assertEquals(0, lastUpload().getInt("sync_type"));
    }
}
