/*
 * Keeps a local SQLite table of name and value rows, where a subclass supplies the table and value
 * column and the name column defaults to "name". save applies a list of diffs inside one
 * transaction and routes each diff to insert, update or delete by its type, all keyed on the value
 * column. The read methods return the whole table as a value-to-name map or as a list of
 * name/value pairs. Each method that touches the table first fetches the writable database from
 * ContactsDBHelper into the shared database field.
 */
package com.tormerio.contacts.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.tormerio.contacts.ContactDiffInfo;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class UploadedContactBaseDao {
	protected static final String COLUMN_ID = "_id";
	protected static final String COLUMN_NAME = "name";
	/**
	 * Holds one table row: name from the name column and value from the value column.
	 */
	public class SimpleContact {
		public String name;
		public String value;
	}
	
	protected SQLiteDatabase database;
	
	protected abstract String getTableName();
	protected abstract String getValueColumnName();
	
	protected String getNameColumnName() {
		return COLUMN_NAME;
	}
	
	public void save(ArrayList<ContactDiffInfo> diffinfos) {
		database = ContactsDBHelper.getInstance().getWritableDatabase();
		// The database is fetched even for an empty list; null or empty input then returns without
		// opening a transaction.
		if(diffinfos==null||diffinfos.size()==0) return;
		// All changes are applied in one transaction. If any row throws, the transaction ends
		// without committing.
		database.beginTransaction();
		try {
			for(final ContactDiffInfo info:diffinfos){
				String value = info.value;
				String name = info.name;
				ContactDiffInfo.DiffType type = info.diffType;
				// Diff types other than ADD, DELETE and UPDATE are skipped.
				if (type == ContactDiffInfo.DiffType.ADD) {
					insert(value,name);
				}
				else if (type == ContactDiffInfo.DiffType.DELETE) {
					delete(value);
				}
				else if (type == ContactDiffInfo.DiffType.UPDATE) {
					update(value,name);
				}
			}
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}
	
	public int truncateTable() {
		database = ContactsDBHelper.getInstance().getWritableDatabase();
		// With a null where clause every row is deleted, and the number of removed rows is
		// returned.
		return database.delete(getTableName(), null, null);
	}
	
	protected HashMap<String,String> getUploadedData() {
		database = ContactsDBHelper.getInstance().getWritableDatabase();
		HashMap<String,String> data = new HashMap<String,String>();
		String tableName = getTableName();
		String valueColumn = getValueColumnName();
		String nameColumn = getNameColumnName();
		Cursor cursor = null;
		try {
			// Reads all columns, then looks up name and value by the subclass's column names.
			cursor = database.query(tableName, null, null, null, null, null, null);
			if (cursor.getCount() <= 0) {
				return data;
			}
			while (cursor.moveToNext()) {
				String name = cursor.getString(cursor.getColumnIndex(nameColumn));
				String value = cursor.getString(cursor.getColumnIndex(valueColumn));
				// Keyed by value, so when insert has left two rows with one value, the row read
				// last sets the name.
				data.put(value, name);
			}
			return data;
		} finally {
            if (cursor != null) {
				cursor.close();
            }
		}
	}
    public ArrayList<SimpleContact> getUploadedContacts() {
        database = ContactsDBHelper.getInstance().getWritableDatabase();
        ArrayList<SimpleContact> contacts = new ArrayList<UploadedContactBaseDao.SimpleContact>();
        String tableName = getTableName();
        String valueColumn = getValueColumnName();
        String nameColumn = getNameColumnName();
        Cursor cursor = null;
        try {
            cursor = database.query(tableName, null, null, null, null, null, null);
            if (cursor.getCount() <= 0) {
                return contacts;
            }
            while (cursor.moveToNext()) {
                SimpleContact data = new SimpleContact();
                data.name = cursor.getString(cursor.getColumnIndex(nameColumn));
                data.value = cursor.getString(cursor.getColumnIndex(valueColumn));
                contacts.add(data);
            }
            return contacts;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
	private void update(String value, String name) {
		database = ContactsDBHelper.getInstance().getWritableDatabase();
		String nameColumn = getNameColumnName();
		String tableName = getTableName();
		String valueColumn = getValueColumnName();
		Cursor cursor = null;
		try {
			cursor = database.query(tableName, null, valueColumn+"=?",new String[]{value}, null, null, null);
			// Nothing is renamed when no row has this value; otherwise every row with the value
			// gets the new name.
			if (cursor.getCount() <= 0) return;
			if (cursor.moveToFirst()) {
				ContentValues values = new ContentValues();
				values.put(nameColumn, name);
				database.update(tableName, values, valueColumn+"=?", new String[]{value});
			}
		} finally {
            if (cursor != null) {
				cursor.close();
            }
		}
	}
	
	private void insert(String value,String name) {
		database = ContactsDBHelper.getInstance().getWritableDatabase();
		String tableName = getTableName();
		String valueColumn = getValueColumnName();
		String nameColumn = getNameColumnName();
		Cursor cursor = null;
		try {
			//value column is not unique; skip only if the first match has the same name
			cursor = database.query(tableName, null, valueColumn+"=?",new String[]{value}, null, null, null);
			// When the value exists but the first match has a different name, another row is
			// inserted. For example, value "a" stored as "Ann" followed by insert("a", "Bo")
			// leaves two rows for "a".
			if(cursor.moveToFirst()){
				// Reads the fixed "name" column rather than getNameColumnName(), so this check
				// diverges if a subclass overrides the name column. A null name matches only a
				// null stored name.
				if(cursor.getCount()>0&&TextUtils.equals(name, cursor.getString(cursor.getColumnIndex(COLUMN_NAME)))){
					return;
				}
			}
			ContentValues values = new ContentValues();
			values.put(nameColumn, name);
			values.put(valueColumn, value);
			database.insert(tableName, null, values);
		} finally {
            if (cursor != null) {
				cursor.close();
            }
		}
	}
	private void delete(String value) {
		database = ContactsDBHelper.getInstance().getWritableDatabase();
		String tableName = getTableName();
		String valueColumn = getValueColumnName();
		Cursor cursor = null;
		try {
			cursor = database.query(tableName, null, valueColumn+"=?",new String[]{value}, null, null, null);
			// Returns early when no row matches; otherwise every row with that value is deleted
			// after the check cursor is closed.
			if(cursor.getCount()<=0) return;
		}finally{
            if (cursor != null) {
				cursor.close();
            }
		}
		database.delete(tableName, valueColumn+"=?", new String[]{value});
	}
}
