/*
 * Keeps a local SQLite copy of phone contacts in the LocalContacts table and reads it back joined
 * with LocalContent, which holds one row per number or email of a contact.
 * importFromSystemContacts fills the table from a SystemContactDao cursor, the mark and clear
 * methods set the friend and favorite flags, and the query methods turn joined rows into
 * PhoneContact objects with their contents attached. Each data method fetches the writable
 * database from the ContactsDBHelper singleton and stores it in the shared database field before
 * using it. Registered observers are told of changed ids only by delete, markFavorite and
 * markFavorites; the other writes send no notification.
 */
package com.tormerio.contacts.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Build;
import android.provider.ContactsContract;

import com.tormerio.commons.utils.HSLog;
import com.tormerio.commons.utils.HSWeakRefLinkedList;
import com.tormerio.contacts.PhoneContact;
import com.tormerio.contacts.SearchResultItem;
import com.tormerio.contacts.api.HSPhoneContactMgr;
import com.tormerio.contacts.api.IPhoneContact;
import com.tormerio.contacts.utils.ContactUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LocalContactDao {
    /**
     * Because the join is INNER, a contact with no LocalContent row never shows up in any query
     * built on this string, and a contact with n content rows comes back n times, so every reader
     * folds rows by _id or by content. LocalContent.is_friend is aliased to is_content_friend so
     * it does not clash with the contact-level is_friend column when columns are looked up by
     * name.
     */
    private static final String GET_CONTACTS_RAW_QUERY = "SELECT LocalContacts._id AS _id "
            + ", LocalContacts.display_name AS display_name "
            + ", LocalContacts.is_favorite AS is_favorite "
            + ", LocalContacts.is_friend AS is_friend "
            + ", LocalContacts.has_phone_number AS has_phone_number "
            + ", LocalContacts.lookup_uri AS lookup_uri "
            + ", LocalContacts.photo_id AS photo_id "
            + ", LocalContacts.photo_uri AS photo_uri "
            + ", LocalContacts.sort_key AS sort_key "
            + ", LocalContent.content AS content "
            + ", LocalContent.content_type AS content_type "
            + ", LocalContent.label AS label "
            + ", LocalContent.label_type AS label_type "
            + ", LocalContent.is_friend AS is_content_friend From LocalContacts INNER JOIN LocalContent ON LocalContacts._id=LocalContent.contact_id";

    private static final String TABLE_NAME = "LocalContacts";
    private static final String _ID = "_id";
    private static final String DISPLAY_NAME = "display_name";
    private static final String HAS_PHONE_NUMBER = "has_phone_number";
    private static final String PHOTO_ID = "photo_id";
    private static final String PHOTO_URI = "photo_uri";
    private static final String LOOKUP_URI = "lookup_uri";
    private static final String SORT_KEY = "sort_key";
    private static final String FRIEND = "is_friend";
    private static final String IS_CONTENT_FRIEND = "is_content_friend";
    private static final String FAVORITE = "is_favorite";
    /**
     * This column name is only read from the system contacts cursor during import; its value is
     * stored in this table's sort_key column.
     */
    private static final String SORT_KEY_ALTERNATIVE = "sort_key_alt";
    /**
     * Reassigned by nearly every method before use, so its value is whatever ContactsDBHelper
     * returned on the latest call.
     */
    private SQLiteDatabase database;

    /**
     * Iterated by notifyContactUpdated, which skips any null entry it meets.
     */
    private HSWeakRefLinkedList<HSPhoneContactMgr.IContactChangeObserver> observers = new HSWeakRefLinkedList<>();

    private Context context;


    /**
     * IF NOT EXISTS lets this run on every database open without touching an existing table or its
     * rows.
     */
    static void createTable(SQLiteDatabase db) {
        String sql = "CREATE TABLE IF NOT EXISTS LocalContacts (" +
                "_id INTEGER PRIMARY KEY," +
                "display_name TEXT," +
                "has_phone_number INTEGER," +
                "photo_id INTEGER," +
                "photo_uri TEXT," +
                "lookup_uri TEXT," +
                "sort_key TEXT," +
                "is_friend INTEGER," +
                "is_favorite INTEGER," +
                "data1 TEXT," +
                "data2 TEXT," +
                "data3 TEXT);";
        db.execSQL(sql);
    }

    private LocalContactDao() {
        // The context is taken once, when the singleton is first built, so ContactsDBHelper must
        // already hold a context by the first getInstance call; getLocalContent needs it to
        // resolve localized labels.
        context=ContactsDBHelper.getInstance().getContext();

    }

    /**
     * LocalContactDao Holder
     */
    private static class LocalContactDaoHolder {
        /**
         * The JVM initializes this holder class once, on the first getInstance call, so the
         * instance is created lazily and only once.
         */
        private static final LocalContactDao INSTANCE = new LocalContactDao();
    }

    /**
     * Returns the single instance of LocalContactDao.
     */
    public static LocalContactDao getInstance() {
        return LocalContactDaoHolder.INSTANCE;
    }

    public void addObserver(HSPhoneContactMgr.IContactChangeObserver observer) {
        observers.add(observer);
    }

    public void removeObserver(HSPhoneContactMgr.IContactChangeObserver observer) {
        observers.remove(observer);
    }

    public boolean isFriend(long contactId) {
        database = ContactsDBHelper.getInstance().getWritableDatabase();
        Cursor cursor = null;
        try {
            // The long id is written straight into the where clause; a missing row or any stored
            // value other than exactly 1 gives false.
            cursor = database.query(TABLE_NAME, new String[] { FRIEND }, _ID + "=" + contactId, null, null, null, null);
            if (cursor.moveToFirst() && cursor.getInt(0) == 1) {
                return true;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }

        return false;
    }

    public boolean isFavorite(long contactId) {
        database = ContactsDBHelper.getInstance().getWritableDatabase();
        Cursor cursor = null;
        try {
            // Same lookup as isFriend but on the favorite column; no row means false.
            cursor = database.query(TABLE_NAME, new String[] { FAVORITE }, _ID + "=" + contactId, null, null, null, null);
            if (cursor.moveToFirst() && cursor.getInt(0) == 1) {
                return true;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
        return false;
    }

    public void truncateTable() {
        database = ContactsDBHelper.getInstance().getWritableDatabase();
        // A null where clause deletes every row of LocalContacts only; LocalContent is not touched
        // and no observer is notified.
        database.delete(TABLE_NAME, null, null);
    }

    public void delete(String contactId) {
        database = ContactsDBHelper.getInstance().getWritableDatabase();
        database.delete(TABLE_NAME, _ID + "=?", new String[]{contactId});
        // Long.valueOf throws NumberFormatException for a non-numeric id, but only after the
        // delete has already run.
        notifyContactUpdated(Long.valueOf(contactId));
    }

    public void deleteLocalContacts(List<Long> deleteContactIds){
        database = ContactsDBHelper.getInstance().getWritableDatabase();

        // Unlike delete, this bulk delete sends no change notification.
        String where= ContactUtils.getWhereInClause(_ID,deleteContactIds);
        database.delete(TABLE_NAME, where, null);

    }

    public PhoneContact getLocalContact(String contactId) {
        // 1. build the query
        database = ContactsDBHelper.getInstance().getWritableDatabase();
        PhoneContact contact = null;
        Cursor cr = null;
        try {
            // The first row builds the contact with its first content; each later row for the same
            // id only adds another content to it.
            String rawQuery = GET_CONTACTS_RAW_QUERY + " WHERE " + TABLE_NAME + "." + _ID + " = " + contactId;
            cr = database.rawQuery(rawQuery, null);
            while (cr != null && cr.moveToNext()) {
                if (contact == null) {
                    contact = getLocalContact(cr);
                } else {
                    contact.setContactContent(getLocalContent(cr));
                }
            }
        } finally {
            if (cr != null) {
                cr.close();
                cr = null;
            }
        }

        if (contact == null) {
            // When the id has no joined rows, a placeholder contact is returned with an empty
            // name, photo id 0, no photo uri and both flags false, so callers never get null.
            contact = new PhoneContact(contactId, "", 0L, null, false, false);
        }
        return contact;
    }

    public ArrayList<IPhoneContact> getLocalContacts(String rawQuery) {
        database = ContactsDBHelper.getInstance().getWritableDatabase();
        HashMap<String, IPhoneContact> contactsMap = new HashMap<String, IPhoneContact>();
        ArrayList<IPhoneContact> contacts = new ArrayList<IPhoneContact>();
        Cursor cr = null;
        try {
            // The ORDER BY is appended here, so a caller's query must end at its WHERE clause and
            // must not carry its own ordering.
            rawQuery = rawQuery + " ORDER BY " + SORT_KEY + " COLLATE LOCALIZED ASC";
            cr = database.rawQuery(rawQuery, null);
            while (cr != null && cr.moveToNext()) {
                String contactId = String.valueOf(cr.getLong(cr.getColumnIndex(_ID)));
                // Example: contact 7 with two numbers and one email gives three rows; the first
                // builds the contact and the next two add contents. A contact without a phone
                // number is still kept in the map, so its extra rows fold into it, but it is left
                // out of the returned list.
                if (contactsMap.keySet().contains(contactId) == false) {
                    PhoneContact contact = getLocalContact(cr);
                    contactsMap.put(contactId, contact);
                    if (contact.hasPhoneNumber()) {
                        contacts.add(contact);
                    }
                } else {
                    PhoneContact contact = (PhoneContact) contactsMap.get(contactId);
                    contact.setContactContent(getLocalContent(cr));
                }
            }
        } finally {
            if (cr != null) {
                cr.close();
                cr = null;
            }
        }
        return contacts;
    }

    /********************** Contact list selected query  *******************************/

    /**
     * get all the local contacts
     */
    public ArrayList<IPhoneContact> getLocalContacts() {
        return getLocalContacts(GET_CONTACTS_RAW_QUERY);

    }

    /**
     * search for the local contacts by number
     */
    public ArrayList<IPhoneContact> searchContactsByNumber(String number) {
        //1 build the raw query
        String rawQuery = GET_CONTACTS_RAW_QUERY
                + " WHERE PHONE_NUMBERS_EQUAL("
                + "LocalContent" + "." + "content" + " , "
                + DatabaseUtils.sqlEscapeString(String.valueOf(number)) + " , 0)";
        return getLocalContacts(rawQuery);

    }

    /**
     * search for the local contacts by Email
     */
    public ArrayList<IPhoneContact> searchContactsByEmail(String email) {
        //1 build the raw query
        String rawQuery = GET_CONTACTS_RAW_QUERY
                + " WHERE " + "LocalContent" + "." + "content" + " = " + DatabaseUtils.sqlEscapeString(String.valueOf(email));
        return getLocalContacts(rawQuery);

    }

    /**
     * search for the local contacts by Name
     */
    public ArrayList<IPhoneContact> searchContactsByName(String name) {
        //1 build the raw query
        String rawQuery = GET_CONTACTS_RAW_QUERY
                + " WHERE " + TABLE_NAME + "." + DISPLAY_NAME + " = " + DatabaseUtils.sqlEscapeString(String.valueOf(name));
        return getLocalContacts(rawQuery);
    }

    /**
     * get all favorite contacts from local database
     */
    public ArrayList<IPhoneContact> getFavoriteContacts() {
        //1 build the raw query
        String rawQuery = GET_CONTACTS_RAW_QUERY + " WHERE " + TABLE_NAME + "." + FAVORITE + " = 1";
        return getLocalContacts(rawQuery);
    }

    /**
     * get all friend contacts from local database
     */
    public ArrayList<IPhoneContact> getFriends() {
        //1 build the raw query
        String rawQuery = GET_CONTACTS_RAW_QUERY + " WHERE " + TABLE_NAME + "." + FRIEND + " = 1";
        return getLocalContacts(rawQuery);
    }

    /**
     * search the Contacts by data type and whether it's content is friend
     *
     * @param type : the data type
     * @param contentIsFriend
     */
    public ArrayList<HSPhoneContactMgr.ISearchResultItem> searchItem(int type, boolean contentIsFriend) {
        database = ContactsDBHelper.getInstance().getWritableDatabase();
        ArrayList<HSPhoneContactMgr.ISearchResultItem> results = new ArrayList<HSPhoneContactMgr.ISearchResultItem>();
        HashMap<String, IPhoneContact> contactMap = new HashMap<String, IPhoneContact>();
        Cursor cr = null;
        try {
            // Rows are filtered on the content-level friend flag, not the contact-level one, and
            // on the content type number.
            String rawQuery = GET_CONTACTS_RAW_QUERY + " WHERE " + "LocalContent" + "." + FRIEND + " = " + (contentIsFriend ? 1 : 0) + " AND " + "LocalContent" + "." + "content_type" + " = " + type;
            rawQuery = rawQuery + " ORDER BY " + SORT_KEY + " COLLATE LOCALIZED ASC";
            cr = database.rawQuery(rawQuery, null);
            while (cr != null && cr.moveToNext()) {
                String label = cr.getString(cr.getColumnIndex("label"));
                String content = cr.getString(cr.getColumnIndex("content"));
                // Items are de-duplicated by content, not by contact: if two contacts share one
                // number, only the first in sort_key order yields an item. The contact built here
                // carries only the content of its own row.
                if (contactMap.keySet().contains(content) == false) {
                    PhoneContact contact = getLocalContact(cr);
                    contactMap.put(content, contact);
                    SearchResultItem contactInfo = new SearchResultItem(contact, content, label);
                    results.add(contactInfo);
                }
            }
        } finally {
            if (cr != null) {
                cr.close();
                cr = null;
            }
        }
        return results;
    }

    private IPhoneContact.HSContactContent getLocalContent(Cursor cursor) {
        // The _id column of the joined row is the contact id, so every content is tagged with its
        // owning contact.
        String contactId = String.valueOf(cursor.getLong(cursor.getColumnIndex(_ID)));
        String label = cursor.getString(cursor.getColumnIndex("label"));
        String content = cursor.getString(cursor.getColumnIndex("content"));
        boolean isContentFriend = cursor.getInt(cursor.getColumnIndex(IS_CONTENT_FRIEND)) == 1;
        int type = cursor.getInt(cursor.getColumnIndex("content_type"));
        int labelId = cursor.getInt(cursor.getColumnIndex("label_type"));

        // a stored label type is turned into the system's localized label
        if (labelId > 0) {
            if (type == IPhoneContact.HSContactContent.TYPE_NUMBER) {
                label = ContactsContract.CommonDataKinds.Phone.getTypeLabel(context.getResources(), labelId,
                        context.getResources().getString(android.R.string.unknownName)).toString();
            } else if (type == IPhoneContact.HSContactContent.TYPE_EMAIL) {
                label = ContactsContract.CommonDataKinds.Email.getTypeLabel(context.getResources(), labelId,
                        context.getResources().getString(android.R.string.unknownName)).toString();
            }
        }

        // A null label, whether stored or left over, becomes the system unknown-name string, so
        // the content never has a null label.
        label = (label == null ? context.getResources().getString(android.R.string.unknownName) : label);

        return new IPhoneContact.HSContactContent(content, label, contactId, type, isContentFriend);
    }

    private PhoneContact getLocalContact(Cursor cursor) {
        PhoneContact contact = null;
        String contactId = String.valueOf(cursor.getLong(cursor.getColumnIndex(_ID)));
        // ContactsContract.Contacts.DISPLAY_NAME and HAS_PHONE_NUMBER resolve to the same column
        // names as the aliases in the joined query, so these lookups find the local columns.
        String displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

        boolean isFriend = cursor.getInt(cursor.getColumnIndex(FRIEND)) == 1;
        boolean isFavorite = cursor.getInt(cursor.getColumnIndex(FAVORITE)) == 1;
        long photoId = cursor.getLong(cursor.getColumnIndex(PHOTO_ID));
        String photoUri = cursor.getString(cursor.getColumnIndex(PHOTO_URI));
        contact = new PhoneContact(contactId, displayName, photoId, photoUri, isFriend, isFavorite);
        contact.setHasPhoneNumber(cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)) == 1);
        contact.setLookupUri(cursor.getString(cursor.getColumnIndex(LOOKUP_URI)));
        contact.setSortKey(cursor.getString(cursor.getColumnIndex(SORT_KEY)));
        // The contact starts with the content of the row it was built from; callers add the
        // contents of later rows.
        contact.setContactContent(getLocalContent(cursor));
        return contact;
    }

    /**
     * notify to UI if local database changed
     */
    public synchronized void notifyContactUpdated(HashSet<Long> contactIds) {
        HSLog.d("contact changed, notify ui");
        HashSet<String> changedContactIds = new HashSet<>();

        // A null element in contactIds would be added as the string "null".
        for (Long contact: contactIds) {
            changedContactIds.add(String.valueOf(contact));
        }

        for (HSPhoneContactMgr.IContactChangeObserver observer : observers) {
            if (null != observer) {
                observer.onContactUpdated(changedContactIds);
            }
        }
    }

    public synchronized void notifyContactUpdated(Long contactId) {
        HashSet<Long> changedContactIds = new HashSet<>();
        // Wraps one id in a set so both overloads share the same observer loop.
        changedContactIds.add( contactId);

        notifyContactUpdated(changedContactIds);
    }

    public void clearFriendTag() {
        database = ContactsDBHelper.getInstance().getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(FRIEND, 0);
        // Resets the friend flag on every row; no observer is notified.
        int count = database.update(TABLE_NAME, values, null, null);
        HSLog.i("clearFriendTag(), updated count = " + count);
    }

    public void clearFavoriteTag() {
        database = ContactsDBHelper.getInstance().getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(FAVORITE, 0);
        // Resets the favorite flag on every row; no observer is notified.
        int count = database.update(TABLE_NAME, values, null, null);
        HSLog.i("clearFavoriteTag(), count = " + count);
    }

    public void markFriend(HashSet<Long> contactIds, boolean isFriend) {
        database = ContactsDBHelper.getInstance().getWritableDatabase();
        HSLog.i("markFriend(), contact id = " + contactIds + ", is friend = " + isFriend);
        // The call is logged before this check, and an empty set returns before a where clause is
        // built from it.
        if (contactIds.isEmpty()) {
            return ;
        }
        String where = ContactUtils.getWhereInClause(_ID, contactIds);
        ContentValues values = new ContentValues();
        values.put(FRIEND, isFriend ? 1 : 0);
        int count = database.update(TABLE_NAME, values, where, null);
        HSLog.i("markFriend(), updated count = " + count);
    }

    public void markFriend(long contactId, boolean isFriend) {
        database = ContactsDBHelper.getInstance().getWritableDatabase();
        HSLog.i("markFried(), contactId = " + contactId + ", is friend = " + isFriend);
        ContentValues values = new ContentValues();
        values.put(FRIEND, isFriend ? 1 : 0);
        // The id is passed as a bound argument; this single update, like the bulk one, notifies no
        // observer.
        int count = database.update(TABLE_NAME, values, _ID + "=?", new String[]{String.valueOf(contactId)});
        HSLog.i("markFriend(), updated count = " + count);
    }

    public void markFavorite(Long contactId, boolean isFavorite) {
        database = ContactsDBHelper.getInstance().getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(FAVORITE, isFavorite ? 1 : 0);
        database.update(TABLE_NAME, values, _ID + "=?", new String[]{String.valueOf(contactId)});

        // Observers are notified even when no row matched the id.
        notifyContactUpdated(contactId);
    }

    /**
     * import the system contacts into local database
     */
    public HashSet<Long> importFromSystemContacts(Set<Long> relatedIds) {
        // INSERT OR REPLACE overwrites any existing row with the same _id, and since slots 7 and 8
        // are bound to 0, importing a contact again clears its friend and favorite flags until
        // they are marked again.
        final String sql = "INSERT OR REPLACE INTO " + TABLE_NAME + "(" + _ID + "," + DISPLAY_NAME + "," +
                PHOTO_ID + "," + LOOKUP_URI + "," + PHOTO_URI + "," + SORT_KEY + "," +
                FRIEND + "," + FAVORITE + "," + HAS_PHONE_NUMBER + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
        database = ContactsDBHelper.getInstance().getWritableDatabase();
        Cursor cursor = null;
        SQLiteStatement st = null;
        HashSet<Long> phoneContactIds = new HashSet<>();

        // The statement is compiled before the try, so it exists by the time the finally block
        // closes it.
        st = this.database.compileStatement(sql);
        try {
            cursor = SystemContactDao.getInstance().getLocalContacts(new ArrayList<Long>(relatedIds));

            // Only LocalContacts rows are written here; the contents are not imported by this
            // method.
            while (cursor.moveToNext()) {
                long contactId = cursor.getLong(cursor.getColumnIndex(_ID));
                phoneContactIds.add(contactId);

                st.bindLong(1, contactId);
                ContactUtils.bindString(st, 2, cursor.getString(cursor.getColumnIndex(DISPLAY_NAME)));
                st.bindLong(3, cursor.getLong(cursor.getColumnIndex(PHOTO_ID)));
                // The system cursor exposes the lookup key as "lookup", which is stored in the
                // lookup_uri column.
                ContactUtils.bindString(st, 4, cursor.getString(cursor.getColumnIndex("lookup")));
                // The photo uri column is only read on Honeycomb or later; older systems leave it
                // bound as null.
                ContactUtils.bindString(st, 5, Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? cursor.getString(cursor.getColumnIndex(PHOTO_URI)) : null);
                String sortKey = cursor.getString(cursor.getColumnIndex(SORT_KEY_ALTERNATIVE));
                // A contact without an alternative sort key is stored with "#" as its sort key.
                st.bindString(6, sortKey != null ? sortKey : "#");
                st.bindLong(7, 0);
                st.bindLong(8, 0);
                st.bindLong(9, cursor.getInt(cursor.getColumnIndex(HAS_PHONE_NUMBER)));
                st.executeInsert();
                // Resets every slot before the next row is bound, so the compiled statement is
                // reused for each row.
                st.clearBindings();
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (st != null) {
                st.close();
            }
        }
        // Holds every contact id read from the system cursor, whether the row was newly inserted
        // or replaced.
        return phoneContactIds;
    }

    public void markFavorites(List<Long> contactIds, boolean isFavorite) {
        database = ContactsDBHelper.getInstance().getWritableDatabase();
        HSLog.i("markFavorites(relatedIds.size=" + contactIds.size() + ", " + isFavorite + ")");
        if (contactIds.isEmpty()) {
            return ;
        }

        // Returns before building the where clause when the list is empty, so an empty list sends
        // no notification.
        String where = ContactUtils.getWhereInClause(_ID, contactIds);
        ContentValues values = new ContentValues();
        values.put(FAVORITE, isFavorite ? 1 : 0);
        int updatedCount = database.update(TABLE_NAME, values, where, null);

        HSLog.i("markFavorites(), updatedCount = " + updatedCount);

        HashSet<Long> changedContactIds = new HashSet<>();
        changedContactIds.addAll(contactIds);
        // Every requested id is reported, whatever updatedCount says.
        notifyContactUpdated(changedContactIds);
    }

    public HashMap<String, String> getLocalContentNamePairs(int contentType) {
        database = ContactsDBHelper.getInstance().getWritableDatabase();
        long starttime = System.currentTimeMillis();
        HashMap<String, String> numbers = new HashMap<String, String>();
        Cursor cr = null;
        try {
            String rawQuery = GET_CONTACTS_RAW_QUERY
                    + " WHERE " + "LocalContent" + "." + "content_type" + " = " + contentType;
            // No ORDER BY is added here, so the row order, and with it which entry wins below, is
            // left to SQLite.
            cr = database.rawQuery(rawQuery, null);

            while (cr != null && cr.moveToNext()) {
                String content = cr.getString(cr.getColumnIndex("content"));
                String displayName = cr.getString(cr.getColumnIndex(DISPLAY_NAME));

                // Rows missing either value are skipped, so the map never holds null keys or
                // values.
                if (content == null || displayName == null){
                    continue ;
                }

                // phone numbers are validated and normalized
                if (contentType == IPhoneContact.HSContactContent.TYPE_NUMBER) {
                    if (!ContactUtils.isValidPhoneNumber(content)) {
                        continue;
                    }

                    // Only numbers that pass validation are formatted and used as keys; when two
                    // rows give the same key, the later row's display name replaces the earlier
                    // one.
                    content = ContactUtils.getFormattedNumber(content);
                }

                numbers.put(content, displayName);
            }
        } finally {
            if (cr != null) {
                cr.close();
                cr = null;
            }
        }
        HSLog.d("getNumberDiffNameContact time = " + (System.currentTimeMillis() - starttime));
        return numbers;
    }
}
