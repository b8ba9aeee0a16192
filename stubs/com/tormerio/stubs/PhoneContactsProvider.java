package com.tormerio.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the phone's contacts provider (authority com.android.contacts), over an in-memory
 * SQLite database: raw contacts, their data rows, and the contacts they make. Each raw contact
 * makes its own contact, which goes with its last raw contact. A contact's display name and sort
 * keys come from its StructuredName row, has_phone_number and photo_id from its Phone and Photo
 * rows; it has no photo_uri. Every change of a data row raises its raw contact's version.
 * Register it with Robolectric.setupContentProvider(PhoneContactsProvider.class,
 * ContactsContract.AUTHORITY).
 */
public class PhoneContactsProvider extends ContentProvider {
    private static final int CONTACTS = 1;
    private static final int RAW_CONTACTS = 2;
    private static final int RAW_CONTACT_ID = 3;
    private static final int DATA = 4;
    private static final int DATA_ID = 5;
    private static final int PHONES = 6;
    private static final int PHONES_FILTER = 7;
    private static final int EMAILS = 8;
    private static final int PHONE_LOOKUP = 9;

    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        uriMatcher.addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS);
        uriMatcher.addURI(ContactsContract.AUTHORITY, "raw_contacts", RAW_CONTACTS);
        uriMatcher.addURI(ContactsContract.AUTHORITY, "raw_contacts/#", RAW_CONTACT_ID);
        uriMatcher.addURI(ContactsContract.AUTHORITY, "data", DATA);
        uriMatcher.addURI(ContactsContract.AUTHORITY, "data/#", DATA_ID);
        uriMatcher.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
        uriMatcher.addURI(ContactsContract.AUTHORITY, "data/phones/filter/*", PHONES_FILTER);
        uriMatcher.addURI(ContactsContract.AUTHORITY, "data/emails", EMAILS);
        uriMatcher.addURI(ContactsContract.AUTHORITY, "phone_lookup/*", PHONE_LOOKUP);
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT)");
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
                + " version INTEGER)");
        StringBuilder dataColumns = new StringBuilder();
        for (int i = 1; i <= 14; i++) {
            dataColumns.append(", data").append(i).append(" TEXT");
        }
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER,"
                + " mimetype TEXT" + dataColumns + ", data15 BLOB)");
        db.execSQL("CREATE VIEW view_contacts AS SELECT *, display_name AS sort_key, display_name AS sort_key_alt"
                + " FROM (SELECT _id, '0r' || _id AS lookup, NULL AS photo_uri"
                + ", " + ofContact("d.data1", StructuredName.CONTENT_ITEM_TYPE) + " AS display_name"
                + ", " + ofContact("d._id", Photo.CONTENT_ITEM_TYPE) + " AS photo_id"
                + ", " + ofContact("1", Phone.CONTENT_ITEM_TYPE) + " IS NOT NULL AS has_phone_number"
                + " FROM contacts c)");
        db.execSQL("CREATE VIEW view_data AS SELECT d.*, r.contact_id AS contact_id, c.display_name AS display_name,"
                + " c.photo_id AS photo_id, c.photo_uri AS photo_uri, c.sort_key AS sort_key,"
                + " c.sort_key_alt AS sort_key_alt, c.lookup AS lookup"
                + " FROM data d JOIN raw_contacts r ON d.raw_contact_id = r._id JOIN view_contacts c ON r.contact_id = c._id");
        return true;
    }

    /**
     * A column of the contact's first data row of the given kind.
     */
    private static String ofContact(String column, String mimetype) {
        return "(SELECT " + column + " FROM data d JOIN raw_contacts r ON d.raw_contact_id = r._id"
                + " WHERE r.contact_id = c._id AND d.mimetype = '" + mimetype + "' ORDER BY d._id LIMIT 1)";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table = "view_data";
        String where = null;
        switch (uriMatcher.match(uri)) {
            case CONTACTS:
                table = "view_contacts";
                break;
            case RAW_CONTACTS:
                table = "raw_contacts";
                break;
            case DATA:
                break;
            case DATA_ID:
                where = "_id = " + ContentUris.parseId(uri);
                break;
            case PHONES:
                where = isKind(Phone.CONTENT_ITEM_TYPE);
                break;
            case EMAILS:
                where = isKind(Email.CONTENT_ITEM_TYPE);
                break;
            case PHONES_FILTER:
                // a word of the name starts with the key, or the number holds the key's digits
                String key = uri.getLastPathSegment();
                String digits = key.replaceAll("[^0-9]", "");
                where = isKind(Phone.CONTENT_ITEM_TYPE) + " AND (display_name LIKE " + DatabaseUtils.sqlEscapeString(key + "%")
                        + " OR display_name LIKE " + DatabaseUtils.sqlEscapeString("% " + key + "%")
                        + (digits.isEmpty() ? "" : " OR " + withoutSeparators("data1") + " LIKE '%" + digits + "%'") + ")";
                break;
            case PHONE_LOOKUP:
                // one row a contact whose number loosely equals the key: _id is the contact's id
                table = "(SELECT contact_id AS _id, data1 AS number, data2 AS type, data3 AS label, display_name"
                        + " FROM view_data WHERE " + isKind(Phone.CONTENT_ITEM_TYPE) + " AND PHONE_NUMBERS_EQUAL(data1, "
                        + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment()) + ", 0) GROUP BY contact_id)";
                break;
            default:
                throw new IllegalArgumentException("Unknown uri " + uri);
        }
        return db.query(table, projection, DatabaseUtils.concatenateWhere(where, selection), selectionArgs,
                null, null, sortOrder);
    }

    private static String isKind(String mimetype) {
        return "mimetype = '" + mimetype + "'";
    }

    private static String withoutSeparators(String column) {
        return "REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(" + column + ", ' ', ''), '-', ''), '(', ''), ')', ''), '.', '')";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        switch (uriMatcher.match(uri)) {
            case RAW_CONTACTS: {
                // The given values are ignored here, so no account name or type is kept; the
                // Android provider stores them on the raw contact.
                ContentValues rawContact = new ContentValues();
                rawContact.put("contact_id", db.insert("contacts", "_id", new ContentValues()));
                rawContact.put("version", 1);
                return ContentUris.withAppendedId(uri, db.insert("raw_contacts", null, rawContact));
            }
            case DATA: {
                // This stub has no check for a missing mimetype or raw_contact_id, unlike the
                // Android provider, which rejects such a row.
                long id = db.insert("data", null, values);
                raiseVersions("_id = " + id, null);
                return ContentUris.withAppendedId(uri, id);
            }
            default:
                throw new IllegalArgumentException("Unknown uri " + uri);
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Only data and data/# can be updated here; the Android provider also updates contacts and
        // raw contacts.
        String where = dataWhere(uri, selection);
        List<Long> rawContactIds = raiseVersions(where, selectionArgs);
        return rawContactIds.isEmpty() ? 0 : db.update("data", values, where, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = uriMatcher.match(uri);
        if (match == RAW_CONTACTS || match == RAW_CONTACT_ID) {
            String where = match == RAW_CONTACT_ID
                    ? DatabaseUtils.concatenateWhere("_id = " + ContentUris.parseId(uri), selection) : selection;
            Cursor cursor = db.query("raw_contacts", new String[] { "_id" }, where, selectionArgs, null, null, null);
            int count = 0;
            try {
                while (cursor.moveToNext()) {
                    // Rows are removed at once here; the Android provider only marks a raw contact
                    // deleted unless the caller is a sync adapter.
                    db.delete("data", "raw_contact_id = " + cursor.getLong(0), null);
                    count += db.delete("raw_contacts", "_id = " + cursor.getLong(0), null);
                }
            } finally {
                cursor.close();
            }
            db.delete("contacts", "_id NOT IN (SELECT contact_id FROM raw_contacts)", null);
            return count;
        }
        String where = dataWhere(uri, selection);
        raiseVersions(where, selectionArgs);
        return db.delete("data", where, selectionArgs);
    }

    private static String dataWhere(Uri uri, String selection) {
        switch (uriMatcher.match(uri)) {
            case DATA:
                return selection;
            case DATA_ID:
                return DatabaseUtils.concatenateWhere("_id = " + ContentUris.parseId(uri), selection);
            default:
                throw new IllegalArgumentException("Unknown uri " + uri);
        }
    }

    /**
     * Raises the version of the raw contacts of the data rows that match; returns their ids.
     */
    private List<Long> raiseVersions(String dataWhere, String[] selectionArgs) {
        List<Long> rawContactIds = new ArrayList<>();
        Cursor cursor = db.query("data", new String[] { "raw_contact_id" }, dataWhere, selectionArgs, null, null, null);
        try {
            while (cursor.moveToNext()) {
                rawContactIds.add(cursor.getLong(0));
            }
        } finally {
            cursor.close();
        }
        for (Long rawContactId : rawContactIds) {
            db.execSQL("UPDATE raw_contacts SET version = version + 1 WHERE _id = " + rawContactId);
        }
        return rawContactIds;
    }

    @Override
    public String getType(Uri uri) {
        // Every uri gives null here; the Android contacts provider gives its MIME type, such as
        // Contacts.CONTENT_TYPE for contacts.
        return null;
    }
}
