/*
 * Stores uploaded email addresses with their names in the UploadedLocalEmails table, reusing the
 * base class's diff and read logic with email as the value column. One instance is created lazily
 * through a holder class on the first getInstance call.
 */
package com.tormerio.contacts.dao;

import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;

public class UploadedEmailDao extends UploadedContactBaseDao {
    private static final String TABLE_NAME = "UploadedLocalEmails";
    private static final String COLUMN_EMAIL = "email";
    /**
     * Creates the table only if it is absent; data1 to data3 are extra text columns that no method
     * here reads.
     */
    static void createTable(SQLiteDatabase db) {
        String sql = "CREATE TABLE IF NOT EXISTS UploadedLocalEmails ("
                + "_id INTEGER PRIMARY KEY ,"
                + "name TEXT,"
                + "email TEXT,"
                + "data1 TEXT,"
                + "data2 TEXT,"
                + "data3 TEXT"
                + ");";
        db.execSQL(sql);
    }

    private UploadedEmailDao() {
    }

    private static class UploadedEmailDaoHolder {
        private final static UploadedEmailDao INSTANCE = new UploadedEmailDao();
    }

    public static UploadedEmailDao getInstance() {
        return UploadedEmailDaoHolder.INSTANCE;
    }

    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }

    @Override
    protected String getValueColumnName() {
        return COLUMN_EMAIL;
    }
    
    /**
     * Returns a map from email to name, one entry per distinct email.
     */
    public HashMap<String, String> getUploadedEmailNames() {
    	return getUploadedData();
    }
}
