package com.tormerio.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Data;
import android.widget.ImageView;

import com.tormerio.app.framework.HSApplication;
import com.tormerio.contacts.api.HSPhoneContactMgr;
import com.tormerio.contacts.api.IPhoneContact;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PhotoTest {
    /**
     * Compared by constant state in assertDefaultImage.
     */
    private static final int DEFAULT_IMAGE = android.R.drawable.ic_menu_gallery;
    private final Context context = HSApplication.getContext();

    /**
     * Ann has a 40 x 30 photo on the phone, Bob none; the same phone in each test.
     */
    private List<IPhoneContact> importContacts() throws Exception {
        PhoneFixture phone = new PhoneFixture();
        long ann = phone.addContact("Ann Lee", "201-555-0101");
        ContentValues photo = new ContentValues();
        photo.put(Data.RAW_CONTACT_ID, ann);
        photo.put(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
        // PNG bytes go into the photo blob of Ann's raw contact.
        photo.put(Photo.PHOTO, png(40, 30));
        phone.resolver.insert(Data.CONTENT_URI, photo);
        phone.addContact("Bob", "201-555-0102");
        assertTrue(phone.sync());
        return phone.call(HSPhoneContactMgr::getContacts);
    }

    @Test
    public void loadPhotoTakesTheUriThenThePhotoIdThenTheDefault() throws Exception {
        List<IPhoneContact> contacts = importContacts();
        ImageView view = new ImageView(context);

        // A 40 x 30 photo asked for at extent 100 comes back at its own size, not enlarged.
        contacts.get(0).loadPhoto(view, 100, DEFAULT_IMAGE);
        assertSize(40, 30, view);

        contacts.get(1).loadPhoto(view, 100, DEFAULT_IMAGE);
        assertDefaultImage(view);

        // a photo uri, decoded no larger than needed for the extent
        File file = File.createTempFile("photo", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(png(400, 300));
        }
        // At extent 100, 400 x 300 is read at half size, 200 x 150, not at full size.
        new PhoneContact("7", "Cy", 0, Uri.fromFile(file).toString(), false).loadPhoto(view, 100, DEFAULT_IMAGE);
        assertSize(200, 150, view);

        // A file that does not exist falls back to the default image.
        new PhoneContact("8", "Di", 0, Uri.fromFile(new File(file + ".gone")).toString(), false)
                .loadPhoto(view, 100, DEFAULT_IMAGE);
        assertDefaultImage(view);
    }

    @Test
    public void aPhotoAskedForWhilePausedIsSetOnResume() throws Exception {
        IPhoneContact ann = importContacts().get(0);
        ImageView view = new ImageView(context);

        // While paused the view gets no drawable at all, not even the default.
        HSPhoneContactMgr.pauseLoadImage();
        ann.loadThumbnail(view, DEFAULT_IMAGE);
        assertNull(view.getDrawable());

        HSPhoneContactMgr.resumeLoadImage();
        // The assertion follows resume with no wait, so the photo is set by the time resume
        // returns.
        assertSize(40, 30, view);
    }

    private static byte[] png(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so quality 100 has no effect.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private static void assertSize(int width, int height, ImageView view) {
        // Throws unless a BitmapDrawable is set.
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        assertEquals(width + "x" + height, bitmap.getWidth() + "x" + bitmap.getHeight());
    }

    private void assertDefaultImage(ImageView view) {
        // Drawables from one resource share a constant state, so assertSame passes only for the
        // default image.
        assertSame(context.getDrawable(DEFAULT_IMAGE).getConstantState(), view.getDrawable().getConstantState());
    }
}
