package com.tormerio.contacts;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Data;
import android.util.LruCache;
import android.widget.ImageView;

import com.tormerio.commons.utils.HSLog;
import com.tormerio.contacts.utils.MemoryUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Loads contact photos into image views on the calling thread and keeps the decoded photos in a
 * memory cache sized from the device's memory. While paused, only the latest request of each view
 * is kept, and it is loaded on resume().
 */
public class ContactPhotoMgr {

    private static ContactPhotoMgr instance;

    private final ContentResolver resolver;
    private final LruCache<String, Bitmap> photoCache;
    private final Map<ImageView, Runnable> pendingRequests = new WeakHashMap<>();
    private boolean isPaused = false;

    public static synchronized ContactPhotoMgr init(Context context) {
        if (instance == null) {
            instance = new ContactPhotoMgr(context);
        }
        return instance;
    }

    public static ContactPhotoMgr getInstance() {
        return instance;
    }

    private ContactPhotoMgr(Context context) {
        resolver = context.getContentResolver();
        // 1/64 of the device's memory, between 1 MB and 64 MB
        int cacheSize = (int) Math.max(1 << 20, Math.min(MemoryUtils.getTotalMemorySize() / 64, 64 << 20));
        photoCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount();
            }
        };
    }

    /**
     * Loads the thumbnail stored in the contacts provider's data row photoId.
     */
    public synchronized void loadThumbnail(final ImageView view, final long photoId, final int defaultImageResId) {
        if (isPaused) {
            pendingRequests.put(view, () -> loadThumbnail(view, photoId, defaultImageResId));
            return;
        }
        String key = "thumbnail:" + photoId;
        Bitmap bitmap = photoCache.get(key);
        if (bitmap == null) {
            bitmap = decodeThumbnail(photoId);
        }
        showPhoto(view, key, bitmap, defaultImageResId);
    }

    /**
     * Loads the photo at uri, decoded no larger than needed for requestedExtent.
     */
    public synchronized void loadPhoto(final ImageView view, final Uri uri, final int requestedExtent, final int defaultImageResId) {
        if (isPaused) {
            pendingRequests.put(view, () -> loadPhoto(view, uri, requestedExtent, defaultImageResId));
            return;
        }
        if (uri == null) {
            view.setImageResource(defaultImageResId);
            return;
        }
        String key = uri + ":" + requestedExtent;
        Bitmap bitmap = photoCache.get(key);
        if (bitmap == null) {
            bitmap = decodePhoto(uri, requestedExtent);
        }
        showPhoto(view, key, bitmap, defaultImageResId);
    }

    public synchronized void pause() {
        isPaused = true;
    }

    public synchronized void resume() {
        isPaused = false;
        ArrayList<Runnable> requests = new ArrayList<>(pendingRequests.values());
        pendingRequests.clear();
        for (Runnable request : requests) {
            request.run();
        }
    }

    private void showPhoto(ImageView view, String key, Bitmap bitmap, int defaultImageResId) {
        if (bitmap == null) {
            view.setImageResource(defaultImageResId);
            return;
        }
        photoCache.put(key, bitmap);
        view.setImageBitmap(bitmap);
    }

    private Bitmap decodeThumbnail(long photoId) {
        Cursor cursor = resolver.query(ContentUris.withAppendedId(Data.CONTENT_URI, photoId),
                new String[] { Photo.PHOTO }, null, null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                byte[] data = cursor.getBlob(0);
                if (data != null) {
                    return BitmapFactory.decodeByteArray(data, 0, data.length);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    private Bitmap decodePhoto(Uri uri, int requestedExtent) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            try (InputStream in = resolver.openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, options);
            }
            // halve the size while both sides stay at least the requested extent
            int sampleSize = 1;
            while (options.outWidth / (sampleSize * 2) >= requestedExtent
                    && options.outHeight / (sampleSize * 2) >= requestedExtent) {
                sampleSize *= 2;
            }
            options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            try (InputStream in = resolver.openInputStream(uri)) {
                return BitmapFactory.decodeStream(in, null, options);
            }
        } catch (IOException | SecurityException e) {
            HSLog.w("loadPhoto(), cannot read " + uri + ": " + e);
            return null;
        }
    }
}
