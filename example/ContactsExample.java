import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.widget.ImageView;

import com.tormerio.account.api.account.HSAccountManager;
import com.tormerio.account.api.account.HSMainAccount;
import com.tormerio.account.api.account.HSSubAccount;
import com.tormerio.account.api.tpaccount.HSTPAccountManager.HSSocialType;
import com.tormerio.app.framework.HSApplication;
import com.tormerio.contacts.api.HSPhoneContactMgr;
import com.tormerio.contacts.api.IPhoneContact;
import com.tormerio.stubs.ContactsServer;
import com.tormerio.stubs.PhoneContactsProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * One short run of the library as an app uses it, under Robolectric:
 * mvn -q test -Dtest=ContactsExample
 * The host's part is done by the stand-ins in stubs/: the phone's contacts provider, the app's
 * server and the sign-in service.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsExample {
    private static final String MID = "example-account";

    @Test
    public void run() throws Exception {
        // the phone: three contacts, one with a photo
        Robolectric.setupContentProvider(PhoneContactsProvider.class, ContactsContract.AUTHORITY);
        ContentResolver resolver = HSApplication.getContext().getContentResolver();
        long ann = addContact(resolver, "Ann Lee", "+1 201-555-0101", "201-555-0111");
        ContentValues email = new ContentValues();
        email.put(Email.ADDRESS, "ann@example.com");
        email.put(Email.TYPE, Email.TYPE_WORK);
        addData(resolver, ann, Email.CONTENT_ITEM_TYPE, email);
        ContentValues photo = new ContentValues();
        photo.put(Photo.PHOTO, photo());
        addData(resolver, ann, Photo.CONTENT_ITEM_TYPE, photo);
        addContact(resolver, "Bob Stone", "+1 201-555-0102");
        addContact(resolver, "Cy Young", "+44 20 7946 0018");

        // the app's server, and the app's setting that points at it
        ContactsServer server = new ContactsServer();
        Context context = HSApplication.getContext();
        Bundle metaData = new Bundle();
        metaData.putString("com.tormerio.contacts.UPLOAD_URL", server.getUploadUrl());
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.metaData = metaData;

        // the app, from a worker thread
        CountDownLatch uploaded = new CountDownLatch(1);
        HSPhoneContactMgr.IContactSyncListener listener = new HSPhoneContactMgr.IContactSyncListener() {
            @Override
            public void onSyncFinished(boolean isSuccess) {
                System.out.println("uploaded: " + isSuccess);
                uploaded.countDown();
            }

            @Override
            public void onImportFinished(boolean isSuccess) {
                System.out.println("imported: " + isSuccess);
            }
        };
        ExecutorService app = Executors.newSingleThreadExecutor();
        app.submit(() -> {
            HSPhoneContactMgr.init();
            HSPhoneContactMgr.enableAutoUpload(true);
            HSPhoneContactMgr.addSyncFinishListener(listener);
            HSPhoneContactMgr.startSync();
            HSAccountManager.getInstance().signIn(new HSMainAccount(MID,
                    List.of(new HSSubAccount(HSSocialType.PHONE, "+1 201-555-0100"))));
            return null;
        }).get();
        uploaded.await(30, TimeUnit.SECONDS);

        IPhoneContact annContact = app.submit(() -> {
            for (IPhoneContact contact : HSPhoneContactMgr.getContacts()) {
                System.out.println(contact.getDisplayName());
                for (IPhoneContact.HSContactContent content : contact.getNumbers()) {
                    System.out.println("  " + content.getLabel() + ": " + content.getContent());
                }
                for (IPhoneContact.HSContactContent content : contact.getEmails()) {
                    System.out.println("  " + content.getLabel() + " email: " + content.getContent());
                }
            }
            System.out.println("search by name 'Bob Stone': "
                    + HSPhoneContactMgr.searchContacts("Bob Stone", HSPhoneContactMgr.BY_NAME));
            System.out.println("search by number '(201) 555-0111': "
                    + HSPhoneContactMgr.searchContacts("(201) 555-0111", HSPhoneContactMgr.BY_NUMBER));

            HSPhoneContactMgr.markFriend("+1 201-555-0102", true);
            IPhoneContact cy = HSPhoneContactMgr.searchContact("Cy Young", HSPhoneContactMgr.BY_NAME);
            HSPhoneContactMgr.markFavorites(List.of(Long.valueOf(cy.getContactId())), true);
            System.out.println("friends: " + HSPhoneContactMgr.getFriends());
            System.out.println("favorites: " + HSPhoneContactMgr.getFavorites());
            return HSPhoneContactMgr.searchContact("Ann Lee", HSPhoneContactMgr.BY_NAME);
        }).get();

        // views belong to the main thread
        ImageView view = new ImageView(context);
        annContact.loadPhoto(view, 96, android.R.drawable.ic_menu_gallery);
        Bitmap loaded = ((BitmapDrawable) view.getDrawable()).getBitmap();
        System.out.println("Ann's photo: " + loaded.getWidth() + "x" + loaded.getHeight());

        System.out.println("the server holds for " + MID + ": " + server.getNumbers(MID) + " " + server.getEmails(MID));
        server.stop();
        app.shutdown();
    }

    private static long addContact(ContentResolver resolver, String name, String... numbers) {
        long rawContactId = ContentUris.parseId(resolver.insert(RawContacts.CONTENT_URI, new ContentValues()));
        ContentValues values = new ContentValues();
        values.put(StructuredName.DISPLAY_NAME, name);
        addData(resolver, rawContactId, StructuredName.CONTENT_ITEM_TYPE, values);
        for (String number : numbers) {
            values = new ContentValues();
            values.put(Phone.NUMBER, number);
            values.put(Phone.TYPE, Phone.TYPE_MOBILE);
            addData(resolver, rawContactId, Phone.CONTENT_ITEM_TYPE, values);
        }
        return rawContactId;
    }

    private static void addData(ContentResolver resolver, long rawContactId, String mimetype, ContentValues values) {
        values.put(Data.RAW_CONTACT_ID, rawContactId);
        values.put(Data.MIMETYPE, mimetype);
        resolver.insert(Data.CONTENT_URI, values);
    }

    private static byte[] photo() {
        Bitmap bitmap = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(40, 110, 200));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
