/*
 * Keeps a local SQLite copy of the phone numbers and e-mail addresses held by the platform
 * contacts provider, one row per data row, each tied to a contact id and carrying a 0/1 friend
 * flag. importLocalContents rebuilds the whole table in one transaction by emptying it and
 * re-inserting every phone and e-mail row, so reads reflect the provider only as of the last
 * import. The marking methods set is_friend on rows matched by exact content, by phone-number
 * equality, by content plus contact, or on every row, and the query methods read that flag back as
 * contact-id or content sets. Every method fetches the writable database from ContactsDBHelper
 * before use, and getContent turns a row into an HSContactContent with a readable label.
 */
package com.tormerio.contacts.dao;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;

import com.tormerio.commons.utils.HSLog;
import com.tormerio.contacts.api.IPhoneContact.HSContactContent;
import com.tormerio.contacts.utils.ContactUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class LocalContentDao {
	protected static final String TABLE_NAME = "LocalContent";
	protected static final String COLUMN_CONTACT_ID = "contact_id";
	protected static final String COLUMN_CONTENT = "content";
	protected static final String COLUMN_CONTENT_TYPE = "content_type";
	protected static final String COLUMN_ID = "_id";
	protected static final String COLUMN_LABEL = "label";
	protected static final String COLUMN_LABEL_TYPE = "label_type";
	/**
	 * Written as 1 or 0 by the marking methods and defaulted to 0 by createTable; readers treat
	 * only the value 1 as a friend.
	 */
	protected static final String COLUMN_IS_FRIEND = "is_friend";
	
	/**
	 * Reassigned from the helper at the start of every method, so it carries no state that one
	 * call relies on from another.
	 */
	private SQLiteDatabase database;
	private ContentResolver resolver;

	/**
	 * Reads its context from the ContactsDBHelper instance, so that helper's getContext must
	 * return a usable context by the time getInstance is first called.
	 */
	private LocalContentDao() {
		context = ContactsDBHelper.getInstance().getContext();
		resolver = context.getContentResolver();
	}

	private Context context;

	/**
	 * The holder class is initialised only on the first getInstance call, and JVM class
	 * initialisation guarantees the instance is created once even under concurrent calls.
	 */
	private static class LocalContentDaoHolder {
		private final static LocalContentDao INSTANCE = new LocalContentDao();
	}

	public static LocalContentDao getInstance() {
		return LocalContentDaoHolder.INSTANCE;
	}

	static void createTable(SQLiteDatabase db) {
		HSLog.d("creating db, name is" + TABLE_NAME);
		// _id is an INTEGER PRIMARY KEY that importLocalContents never supplies, so each inserted
		// row gets a fresh row id; IF NOT EXISTS makes a repeat call leave an existing table
		// intact.
		String sql = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" + COLUMN_ID
				+ " INTEGER PRIMARY KEY ," + COLUMN_CONTENT
				+ " TEXT," + COLUMN_LABEL
				+ " TEXT," + COLUMN_CONTENT_TYPE
				+ " INTEGER," + COLUMN_LABEL_TYPE
				+ " INTEGER," + COLUMN_CONTACT_ID
				+ " TEXT," + COLUMN_IS_FRIEND + " INTEGER DEFAULT 0," +
				Data.DATA1 + " TEXT," +
				Data.DATA2 + " TEXT," +
				Data.DATA3 + " TEXT);";
		db.execSQL(sql);
	}

	/**
	 * Builds one HSContactContent from the cursor's current row; the caller must have moved the
	 * cursor onto a valid row.
	 */
	private HSContactContent getContent(Cursor cursor) {
		String content = cursor.getString(cursor.getColumnIndex(COLUMN_CONTENT));
		int contentType = cursor.getInt(cursor.getColumnIndex(COLUMN_CONTENT_TYPE));
		// contact_id is declared TEXT but read as a long and turned back into a string.
		String contactId = String.valueOf(cursor.getLong(cursor.getColumnIndex(COLUMN_CONTACT_ID)));
		String label = cursor.getString(cursor.getColumnIndex(COLUMN_LABEL));
		int labelId = cursor.getInt(cursor.getColumnIndex(COLUMN_LABEL_TYPE));
		boolean isFriend = cursor.getInt(cursor.getColumnIndex(COLUMN_IS_FRIEND)) == 1;

		// A positive label_type is replaced by the platform's name for that type code, for example
		// label_type 2 on a number gives the phone "Mobile" label; a label_type of 0 keeps the
		// stored custom label text.
		if (labelId > 0) {
			if (contentType == HSContactContent.TYPE_NUMBER) {
				label = Phone.getTypeLabel(context.getResources(), //
						labelId, //
						context.getResources().getString(android.R.string.unknownName)).//
						toString();
			} else if (contentType == HSContactContent.TYPE_EMAIL) {
				label = Email.getTypeLabel(context.getResources(), //
						labelId, //
						context.getResources().getString(android.R.string.unknownName)).//
						toString();
			}
		}
		// A row with no stored label and no resolved type name falls back to the platform's
		// unknown-name string, so the label handed out is not null.
		label = (label == null) ? context.getResources().getString(android.R.string.unknownName) : label;

		return new HSContactContent(content, label, contactId, contentType, isFriend);
	}

	public ArrayList<HSContactContent> getContents() {
		database = ContactsDBHelper.getInstance().getWritableDatabase();
		ArrayList<HSContactContent> allContent = new ArrayList<HSContactContent>();
		Cursor cursor = null;
		try {
			// No selection, so every row of the table is returned in the order SQLite yields them.
			cursor = database.query(TABLE_NAME, null, null, null, null, null, null);
			while (cursor.moveToNext()) {
				allContent.add(getContent(cursor));
			}
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}
		return allContent;
	}

	/**
	 * contentType is matched against content_type: TYPE_NUMBER gives phone numbers and TYPE_EMAIL
	 * gives e-mail addresses, as assigned in importLocalContents.
	 */
	public ArrayList<HSContactContent> getContents(int contentType) {
		database = ContactsDBHelper.getInstance().getWritableDatabase();
		ArrayList<HSContactContent> contents = new ArrayList<HSContactContent>();
		Cursor cursor = null;
		try {
			cursor = database.query(TABLE_NAME, null, COLUMN_CONTENT_TYPE + "=? ", //
					new String[] { String.valueOf(contentType) }, //
					null, null, null);
			while (cursor.moveToNext()) {
				contents.add(getContent(cursor));
			}
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}

		return contents;
	}

	/**
	 * Returns only the raw content strings; a content shared by several of the given contacts
	 * appears once per matching row.
	 */
	public ArrayList<String> getContentsByContactIds(List<Long> contactIds) {
		database = ContactsDBHelper.getInstance().getWritableDatabase();
		ArrayList<String> contents = new ArrayList<String>();
		Cursor cursor = null;
		try {
			// The where clause comes from ContactUtils with the ids already in it, so no selection
			// arguments are passed.
			cursor = database.query(TABLE_NAME, null, ContactUtils.getWhereInClause(COLUMN_CONTACT_ID, contactIds), //
					null, //
					null, null, null);
			while (cursor.moveToNext()) {
				String content = cursor.getString(cursor.getColumnIndex(COLUMN_CONTENT));
				contents.add(content);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}
		
		return contents;
	}

	/**
	 * contactId is compared as text against the TEXT contact_id column.
	 */
	public ArrayList<HSContactContent> getContactContents(String contactId) {
		database = ContactsDBHelper.getInstance().getWritableDatabase();
		ArrayList<HSContactContent> contents = new ArrayList<HSContactContent>();
		Cursor cursor = null;
		try {
			cursor = database.query(TABLE_NAME, null, COLUMN_CONTACT_ID + "=? ", //
					new String[] { contactId }, null, null, null);
			while (cursor.moveToNext()) {
				contents.add(getContent(cursor));
			}
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}

		return contents;

	}

	public ArrayList<HSContactContent> getContactContents(String contactId, int contentType) {
		database = ContactsDBHelper.getInstance().getWritableDatabase();
		ArrayList<HSContactContent> contents = new ArrayList<HSContactContent>();
		Cursor cursor = null;
		try {
			cursor = database.query(TABLE_NAME, null, COLUMN_CONTACT_ID + "=? AND " + COLUMN_CONTENT_TYPE + "=? ", //
					new String[] { contactId, String.valueOf(contentType) }, //
					null, null, null);
			while (cursor.moveToNext()) {
				contents.add(getContent(cursor));
			}
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}

		return contents;
	}

	/**
	 * The HashSet collapses a contact with several friend rows into a single id.
	 */
	public HashSet<Long> getFriendsContactIds() {
		database = ContactsDBHelper.getInstance().getWritableDatabase();
		HashSet<Long> friendContactIds = new HashSet<Long>();
		Cursor cursor = null;
		try {
			cursor = database.query(TABLE_NAME, null, COLUMN_IS_FRIEND + "= 1", null, null, null, null);
			while (cursor.moveToNext()) {
				long contactId = cursor.getLong(cursor.getColumnIndex(COLUMN_CONTACT_ID));
				friendContactIds.add(contactId);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}
		return friendContactIds;
	}

	/**
	 * One compiled UPDATE is rebound per content with exact text matching; no transaction is
	 * opened here, so each execute stands alone, and an empty set changes nothing.
	 */
	public void markFriends(HashSet<String> contents, boolean isFriend) {
		database = ContactsDBHelper.getInstance().getWritableDatabase();
		String sql = "UPDATE " + TABLE_NAME + " SET " + COLUMN_IS_FRIEND + " = " + (isFriend ? 1 : 0) + " WHERE "
				+ COLUMN_CONTENT + " =? ";
		SQLiteStatement statement = database.compileStatement(sql);
		try {
			for (String content : contents) {
				statement.bindString(1, content);
				statement.execute();
				// Clearing the binding before the next loop pass keeps the previous content from
				// lingering in the statement.
				statement.clearBindings();
			}
		} finally {
			if (statement != null) {
				statement.close();
			}
		}
	}

	public void markFriend(String content, boolean isFriend) {
		database = ContactsDBHelper.getInstance().getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(COLUMN_IS_FRIEND, isFriend ? 1 : 0);
		// PHONE_NUMBERS_EQUAL compares content as phone numbers rather than as exact text, so
		// differently formatted copies of one number, possibly under several contacts, are all
		// updated.
		database.update(TABLE_NAME, values, "PHONE_NUMBERS_EQUAL(" + COLUMN_CONTENT + " , ? , 0)" //
				, new String[] { content });
	}

	/**
	 * Uses the same phone-number comparison as the two-argument markFriend, so the result covers
	 * every contact holding any matching form of the number.
	 */
	public HashSet<Long> getContactIds(String content) {
		database = ContactsDBHelper.getInstance().getWritableDatabase();
		HashSet<Long> contactIds = new HashSet<Long>();
		String contactId = null;
		Cursor cursor = null;
		try {
			cursor = database.query(TABLE_NAME, null, "PHONE_NUMBERS_EQUAL(" + COLUMN_CONTENT + " , ? , 0)",
					new String[] { content }, null, null, null);
			while (cursor.moveToNext()) {
				contactId = cursor.getString(cursor.getColumnIndex(COLUMN_CONTACT_ID));
				contactIds.add(Long.valueOf(contactId));
			}
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}
		return contactIds;
	}

	public void markFriend(String content, long contactId, boolean isFriend) {
		database = ContactsDBHelper.getInstance().getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(COLUMN_IS_FRIEND, isFriend ? 1 : 0);
		// Unlike the two-argument overload, this matches content exactly and limits the change to
		// a single contact.
		database.update(TABLE_NAME, values,
				COLUMN_CONTENT + "=? AND " + COLUMN_CONTACT_ID + "=? ",
				new String[] { content, String.valueOf(contactId) });
	}

	/**
	 * True when at least one row of this contact has the friend flag set.
	 */
	public boolean isFriend(long contactId) {
		database = ContactsDBHelper.getInstance().getWritableDatabase();
		Cursor cursor = null;
		try {
			cursor = database.query(TABLE_NAME, null, 
					COLUMN_CONTACT_ID + "=? AND " + COLUMN_IS_FRIEND + " = 1 ", new String[] { String.valueOf(contactId) }, null,
					null, null);

			// Returning inside try still runs the finally block, so the cursor is closed on both
			// outcomes.
			if (!cursor.moveToFirst()) {
				return false;
			}
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}
		return true;
	}

	/**
	 * Exact text match on content, not phone-number equality.
	 */
	public boolean isFriend(String content) {
		database = ContactsDBHelper.getInstance().getWritableDatabase();
		Cursor cursor = null;
		try {
			cursor = database.query(TABLE_NAME, null, 
					COLUMN_CONTENT + "=? AND " + COLUMN_IS_FRIEND + " = 1 ", new String[] { content }, null,
					null, null);

			if (!cursor.moveToFirst()) {
				return false;
			}
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}
		return true;
	}

	public HashSet<String> getFriendContents() {
		database = ContactsDBHelper.getInstance().getWritableDatabase();
		HashSet<String> contents = new HashSet<String>();
		Cursor cursor = null;
		try {
			// Grouping by content yields one row per distinct friend content.
			cursor = database.query(TABLE_NAME, null, COLUMN_IS_FRIEND + "= 1", null, COLUMN_CONTENT, null, null);
			while (cursor.moveToNext()) {
				String content = cursor.getString(cursor.getColumnIndex(COLUMN_CONTENT));
				contents.add(content);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}
		return contents;
	}

	/**
	 * The compiled insert is reused for every provider row inside a single transaction.
	 */
	public void importLocalContents() {
		database = ContactsDBHelper.getInstance().getWritableDatabase();
		long starttime = System.currentTimeMillis();

		Cursor cursor = null;
		String sql = "INSERT OR REPLACE INTO " + TABLE_NAME + " (" + COLUMN_CONTENT + "," + COLUMN_LABEL_TYPE + ","
				+ COLUMN_LABEL + "," + COLUMN_CONTACT_ID + "," + COLUMN_CONTENT_TYPE
				+ ") VALUES (?, ?, ?, ?, ?)";
		SQLiteStatement st = database.compileStatement(sql);
		// Truncation happens inside the transaction, so if the import throws or the provider query
		// returns null, endTransaction runs without setTransactionSuccessful and the deleted rows
		// come back.
		database.beginTransaction();
		try {
			truncateTable();
			// For the phone and e-mail kinds, DATA1 holds the number or address, DATA2 the type
			// code and DATA3 the custom label.
			cursor = resolver.query(Data.CONTENT_URI,
					new String[] { Data.DATA1, Data.DATA2, Data.DATA3, Data.CONTACT_ID, Data.MIMETYPE },
					"(" + Data.MIMETYPE + "='" + Phone.CONTENT_ITEM_TYPE + "' OR " + Data.MIMETYPE + "='" + Email.CONTENT_ITEM_TYPE + "')",
					null, null);
			if (cursor == null) {
				return;
			}
			while (cursor.moveToNext()) {
				ContactUtils.bindString(st, 1, cursor.getString(cursor.getColumnIndex(Data.DATA1)));
				st.bindLong(2, cursor.getInt(cursor.getColumnIndex(Data.DATA2)));
				ContactUtils.bindString(st, 3, cursor.getString(cursor.getColumnIndex(Data.DATA3)));
				ContactUtils.bindString(st, 4, cursor.getString(cursor.getColumnIndex(Data.CONTACT_ID)));
				// The selection admits only the phone and e-mail MIME types, so TYPE_UNKNOWN is not
				// expected in practice.
				int type = HSContactContent.TYPE_UNKNOWN;
				// The MIME type decides content_type, which getContent later uses to choose the
				// phone or e-mail label table.
				if (cursor.getString(cursor.getColumnIndex(Data.MIMETYPE)).equals(Phone.CONTENT_ITEM_TYPE)) {
					type = HSContactContent.TYPE_NUMBER;
				} else if (cursor.getString(cursor.getColumnIndex(Data.MIMETYPE)).equals(Email.CONTENT_ITEM_TYPE)) {
					type = HSContactContent.TYPE_EMAIL;
				}
				st.bindLong(5, type);
				st.executeInsert();
				st.clearBindings();
			}
			database.setTransactionSuccessful();
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
			st.close();
			// Commits only when setTransactionSuccessful has been reached; the null-cursor return
			// skips both that and the timing log below.
			database.endTransaction();
		}

		HSLog.d("save local content time=" + (System.currentTimeMillis() - starttime));
	}

	/**
	 * Returns the number of rows deleted; with no where clause every row goes.
	 */
	private int truncateTable() {
		database = ContactsDBHelper.getInstance().getWritableDatabase();
		return database.delete(TABLE_NAME, null, null);
	}

	/**
	 * Removes every phone and e-mail row stored for that contact id.
	 */
	public void delete(String contactId) {
		database = ContactsDBHelper.getInstance().getWritableDatabase();
		database.delete(TABLE_NAME, COLUMN_CONTACT_ID + "=?", new String[] { contactId });
	}

	/**
	 * Resets the friend flag on every row without deleting any.
	 */
	public void clearFriendTag() {
		database = ContactsDBHelper.getInstance().getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(COLUMN_IS_FRIEND, 0);
		database.update(TABLE_NAME, values, null, null);
	}

	/**
	 * Splits contactIds into the two output sets, adding to whatever the caller already put in
	 * them. Example: contactIds {1, 2, 3} with a friend row only for 2 gives friendsContactIds {2}
	 * and nonFriendsContactIds {1, 3}.
	 */
	public void checkFriends(HashSet<Long> contactIds, HashSet<Long> friendsContactIds, HashSet<Long> nonFriendsContactIds) {
		database = ContactsDBHelper.getInstance().getWritableDatabase();
		Cursor cursor = null;
		try {
			String where = COLUMN_IS_FRIEND + "= 1 AND "
					+ ContactUtils.getWhereInClause(COLUMN_CONTACT_ID, contactIds);
			cursor = database.query(TABLE_NAME, null, where, null, null, null, null);
			while (cursor.moveToNext()) {
				String contactId = cursor.getString(cursor.getColumnIndex(COLUMN_CONTACT_ID));
				friendsContactIds.add(Long.valueOf(contactId));
			}
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}

		// Working on a clone leaves the caller's contactIds set unchanged.
		HashSet<Long> tempIds = (HashSet<Long>) contactIds.clone();
		tempIds.removeAll(friendsContactIds);
		nonFriendsContactIds.addAll(tempIds);
		
	}

}
