package com.tormerio.contacts;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.tormerio.app.framework.HSApplication;
import com.tormerio.contacts.api.HSPhoneContactMgr;
import com.tormerio.contacts.api.IContactBase;
import com.tormerio.contacts.api.IPhoneContact;
import com.tormerio.stubs.PhoneContactsProvider;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The host's part in the tests: the phone's contacts (through the provider stand-in), a worker
 * thread for the facade's calls, and a listener that waits for the manager's results.
 */
public class PhoneFixture implements HSPhoneContactMgr.IContactSyncListener {
    /**
     * One thread runs every facade call in the order submitted, so the calls stay off the test's
     * main thread, which the facade refuses (see SetupTest).
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Results queue up in arrival order, and one not taken stays for the next await, so a test
     * must take every result it causes.
     */
    private final LinkedBlockingQueue<Boolean> importResults = new LinkedBlockingQueue<>();
    private final LinkedBlockingQueue<Boolean> syncResults = new LinkedBlockingQueue<>();
    public final ContentResolver resolver = HSApplication.getContext().getContentResolver();

    public PhoneFixture() {
        this("US");
    }

    /**
     * Registers the provider stand-in and starts the library as an app does.
     *
     * @param countryCode the region that numbers are read in, or null for the library's default
     */
    public PhoneFixture(String countryCode) {
        Robolectric.setupContentProvider(PhoneContactsProvider.class, ContactsContract.AUTHORITY);
        HSPhoneContactMgr.init();
        // With null the manager keeps whatever country code generator it already has.
        if (countryCode != null) {
            HSPhoneContactMgr.setCountryCodeGenerator(() -> countryCode);
        }
        HSPhoneContactMgr.addSyncFinishListener(this);
    }

    /**
     * Runs a call of the facade off the main thread, as an app must.
     */
    public <T> T call(Callable<T> call) throws Exception {
        // A hung call fails after 20 s with a TimeoutException. An exception thrown by the call
        // comes back wrapped in an ExecutionException.
        return worker.submit(call).get(20, TimeUnit.SECONDS);
    }

    /**
     * Adds a contact as a phone does; a content with '@' is an email, any other a mobile number.
     *
     * @return the raw contact's id
     */
    public long addContact(String name, String... contents) {
        // The insert's URI ends in the new row's id, which parseId reads; a null URI would throw
        // here.
        long rawContactId = ContentUris.parseId(resolver.insert(RawContacts.CONTENT_URI, new ContentValues()));
        // The name may be null (SearchTest adds unnamed contacts).
        addData(rawContactId, StructuredName.CONTENT_ITEM_TYPE, name, 0);
        for (String content : contents) {
            if (content.contains("@")) {
                addData(rawContactId, Email.CONTENT_ITEM_TYPE, content, Email.TYPE_HOME);
            } else {
                addData(rawContactId, Phone.CONTENT_ITEM_TYPE, content, Phone.TYPE_MOBILE);
            }
        }
        return rawContactId;
    }

    public Uri addData(long rawContactId, String mimetype, String data1, int type) {
        ContentValues values = new ContentValues();
        values.put(Data.RAW_CONTACT_ID, rawContactId);
        values.put(Data.MIMETYPE, mimetype);
        values.put(Data.DATA1, data1);
        values.put(Data.DATA2, type);
        return resolver.insert(Data.CONTENT_URI, values);
    }

    /**
     * startSync(), then the import's result.
     */
    public boolean sync() throws Exception {
        HSPhoneContactMgr.startSync();
        return awaitImport();
    }

    public boolean awaitImport() throws InterruptedException {
        return await(importResults);
    }

    public boolean awaitSync() throws InterruptedException {
        return await(syncResults);
    }

    private static boolean await(LinkedBlockingQueue<Boolean> results) throws InterruptedException {
        // Null only when nothing arrived within 20 s.
        Boolean result = results.poll(20, TimeUnit.SECONDS);
        if (result == null) {
            throw new AssertionError("no result in 20 s");
        }
        return result;
    }

    /**
     * True when nothing more comes within a second.
     */
    public boolean noSyncResult() throws InterruptedException {
        // This waits the whole second when nothing comes, and a result that does come is taken and
        // lost to awaitSync.
        return syncResults.poll(1, TimeUnit.SECONDS) == null;
    }

    public static String names(List<? extends IContactBase> contacts) {
        List<String> names = new ArrayList<>();
        for (IContactBase contact : contacts) {
            names.add(contact.getDisplayName());
        }
        // Keeps the list's order, e.g. "[Ann Lee, Bob]".
        return names.toString();
    }

    public static String contents(List<IPhoneContact.HSContactContent> contents) {
        List<String> texts = new ArrayList<>();
        for (IPhoneContact.HSContactContent content : contents) {
            // E.g. "201-555-0101 Mobile".
            texts.add(content.getContent() + " " + content.getLabel());
        }
        return texts.toString();
    }

    /**
     * The results are handed on once the manager's worker has finished the message that told
     * them.
     */
    @Override
    public void onSyncFinished(boolean isSuccess) {
        // Needs a looper on the calling thread. The post runs only after the message being handled
        // now, so a test sees the result after the manager has finished with it.
        new Handler(Looper.myLooper()).post(() -> syncResults.add(isSuccess));
    }

    @Override
    public void onImportFinished(boolean isSuccess) {
        new Handler(Looper.myLooper()).post(() -> importResults.add(isSuccess));
    }
}
