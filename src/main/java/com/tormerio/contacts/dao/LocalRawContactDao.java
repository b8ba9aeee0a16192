/*
 * Stores one row per raw contact id holding the version and contact id recorded for it. save
 * writes a single row by looking it up first and then updating or inserting; saveAll and updateAll
 * each write a whole list through one reused compiled statement inside one transaction, so a
 * failure part-way leaves the table as it was. The delete methods remove rows by contact id or by
 * raw id, and getRawContactVersions and getRawContactsMap read the table back keyed by raw id.
 * Each method fetches the writable database from ContactsDBHelper before use, and the single
 * instance is created lazily through a holder class.
 */
package com.tormerio.contacts.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.tormerio.contacts.utils.ContactUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LocalRawContactDao {
    private static final String TABLE_NAME = "LocalRawContacts";
    private static final String _ID = "_id";
    private static final String RAW_VERSION = "raw_version";
    private static final String LOCAL_CONTACT_ID = "local_contact_id";
    /**
     * Reassigned from the helper at the start of every method, so it carries no state between
     * calls.
     */
    private SQLiteDatabase database;

    /**
     * Equality looks only at rawId, so two objects with the same raw id count as the same entry in
     * sets and maps whatever their version or contact id.
     */
    public static class RawContact {
        public Long rawId;
        public int version;
        public long contactId;

        @Override
        public boolean equals(Object o) {
            if (o instanceof RawContact) {
                Long otherRawId = ((RawContact) o).rawId;
                return this.rawId == null ? otherRawId == null : this.rawId.equals(otherRawId);
            }
            return false;
        }

        @Override
        public int hashCode() {
            return rawId.hashCode();
        }

    }

    public static LocalRawContactDao getInstance() {
        return LocalRawContactDaoHolder.INSTANCE;
    }

    /**
     * _id stores the raw contact id itself, supplied by save and saveAll rather than generated by
     * SQLite.
     */
    static void createTable(SQLiteDatabase db) {
        String sql = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
                + _ID + " INTEGER PRIMARY KEY,"
                + RAW_VERSION + " INTEGER,"
                + LOCAL_CONTACT_ID + " INTEGER,"
                + "data1 TEXT,"
                + "data2 TEXT,"
                + "data3 TEXT"
                + ");";
        db.execSQL(sql);
    }

    private static class LocalRawContactDaoHolder {
        private final static LocalRawContactDao INSTANCE = new LocalRawContactDao();
    }

    /**
     * Looks the raw id up first: an existing row has only its contact id and version changed,
     * otherwise a new row is inserted with _id set. The lookup and write are not wrapped in a
     * transaction.
     */
    public void save(RawContact rawContact) {
        database = ContactsDBHelper.getInstance().getWritableDatabase();
        ContentValues values = new ContentValues();
        Cursor cursor = null;
        try {
            values.put(LOCAL_CONTACT_ID, rawContact.contactId);
            values.put(RAW_VERSION, rawContact.version);
            cursor = database.query(TABLE_NAME, null, //
                    _ID + "= ? ", //
                    new String[] { String.valueOf(rawContact.rawId) }, //
                    null, null, null);

            if (cursor.moveToFirst()) {
                database.update(TABLE_NAME, values, //
                        _ID + "= ? ", //
                        new String[] { String.valueOf(rawContact.rawId) });
            } else {
                values.put(_ID, rawContact.rawId);
                database.insert(TABLE_NAME, null, values);
            }
        } finally {
            if (null != cursor) {
                cursor.close();
            }
            cursor = null;
        }
    }

    /**
     * INSERT OR REPLACE swaps out any existing row with the same _id as a whole, so the call both
     * adds new raw contacts and overwrites known ones.
     */
    public void saveAll(List<RawContact> rawContacts) {
        database = ContactsDBHelper.getInstance().getWritableDatabase();
        String sql = "INSERT OR REPLACE INTO " + TABLE_NAME + "("
                + _ID + ","
                + RAW_VERSION + "," + LOCAL_CONTACT_ID
                + ") VALUES (?, ?, ?)";
        database.beginTransaction();
        SQLiteStatement st = database.compileStatement(sql);
        try {
            for (RawContact contact : rawContacts) {
                // rawId is a Long that is unboxed here, so each listed contact must carry a raw
                // id.
                st.bindLong(1, contact.rawId);
                st.bindLong(2, contact.version);
                st.bindLong(3, contact.contactId);
                st.executeInsert();
                st.clearBindings();
            }

            database.setTransactionSuccessful();
        } finally {
            if (st != null) {
                st.close();
            }
            database.endTransaction();
        }
    }

    /**
     * Only rows whose _id already exists are changed; raw ids absent from the table add nothing.
     */
    public void updateAll(List<RawContact> rawContacts) {
        database = ContactsDBHelper.getInstance().getWritableDatabase();
        String sql = "UPDATE " + TABLE_NAME + " SET "
                + LOCAL_CONTACT_ID + " =? " + "," + RAW_VERSION + " =? " + "WHERE " + _ID + " =? ";
        database.beginTransaction();
        SQLiteStatement st = database.compileStatement(sql);
        try {
            for (RawContact contact : rawContacts) {
                // The bind positions follow the placeholder order in the SQL: contact id, then
                // version, then raw id.
                st.bindLong(1, contact.contactId);
                st.bindLong(2, contact.version);
                st.bindLong(3, contact.rawId);
                st.executeInsert();
                st.clearBindings();
            }
            database.setTransactionSuccessful();

        } finally {
            if (st != null) {
                st.close();
            }

            database.endTransaction();
        }
    }

    public void truncateTable() {
        database = ContactsDBHelper.getInstance().getWritableDatabase();
        database.delete(TABLE_NAME, null, null);
    }

    /**
     * Removes every raw-contact row belonging to the given contact id, which is placed directly
     * into the where clause.
     */
    public void delete(long relatedId) {
        database = ContactsDBHelper.getInstance().getWritableDatabase();
        database.delete(TABLE_NAME, LOCAL_CONTACT_ID + "=" + relatedId, null);
    }

    public void delete(List<Long> deleteRelatedIds) {
        database = ContactsDBHelper.getInstance().getWritableDatabase();
        String where = ContactUtils.getWhereInClause(LOCAL_CONTACT_ID, deleteRelatedIds);
        database.delete(TABLE_NAME, where, null);
    }

    /**
     * The where clause is built on the raw id.
     */
    public void deleteByRawId(Set<Long> deleteRawIds) {
        database = ContactsDBHelper.getInstance().getWritableDatabase();
        // Matches on _id, so the set holds raw contact ids rather than contact ids.
        String where = ContactUtils.getWhereInClause(_ID, deleteRawIds);
        database.delete(TABLE_NAME, where, null);
    }

    /**
     * Maps each stored raw id to its recorded version; an empty table gives an empty map.
     */
    public HashMap<Long, Integer> getRawContactVersions() {
        database = ContactsDBHelper.getInstance().getWritableDatabase();
        HashMap<Long, Integer> moplusMap = new HashMap<Long, Integer>();
        Cursor cursor = null;
        try {
            cursor = database.query(TABLE_NAME, new String[] { _ID, RAW_VERSION }, //
                    null, //
                    null, //
                    null, null, null);
            while (cursor.moveToNext()) {
                // Column 0 is _ID because the projection lists it first.
                long rawId = cursor.getLong(0);
                int version = cursor.getInt(cursor.getColumnIndex(RAW_VERSION));
                moplusMap.put(rawId, version);

            }
        } finally {
            if (null != cursor) {
                cursor.close();
            }
            cursor = null;
        }
        return moplusMap;
    }

    /**
     * Builds one RawContact per row keyed by its raw id, so the map holds at most one entry per
     * raw id.
     */
    public Map<Long, RawContact> getRawContactsMap() {
        database = ContactsDBHelper.getInstance().getWritableDatabase();
        Map<Long, RawContact> contacts = new HashMap<Long, RawContact>();
        Cursor cursor = null;
        try {
            cursor = database.query(TABLE_NAME, new String[] { _ID, RAW_VERSION, LOCAL_CONTACT_ID }, //
                    null, //
                    null, //
                    null, null, _ID);
            while (cursor.moveToNext()) {
                RawContact rawContact = new RawContact();
                rawContact.rawId = cursor.getLong(cursor.getColumnIndex(_ID));
                rawContact.version = cursor.getInt(cursor.getColumnIndex(RAW_VERSION));
                rawContact.contactId = cursor.getLong(cursor.getColumnIndex(LOCAL_CONTACT_ID));
                contacts.put(rawContact.rawId, rawContact);
            }
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return contacts;
    }

}
