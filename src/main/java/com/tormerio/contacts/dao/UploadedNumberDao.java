/*
 * Stores uploaded phone numbers with their names in the UploadedLocalTels table, reusing the base
 * class's diff and read logic with tel as the value column. One instance is created lazily through
 * a holder class on the first getInstance call.
 */
package com.tormerio.contacts.dao;

import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;

public class UploadedNumberDao extends UploadedContactBaseDao {
    private static final String TABLE_NAME = "UploadedLocalTels";
    private static final String COLUMN_TEL = "tel";
    /**
     * Creates the table only if it is absent; data1 to data3 are extra text columns that no method
     * here reads.
     */
    static void createTable(SQLiteDatabase db) {
        String sql = "CREATE TABLE IF NOT EXISTS UploadedLocalTels ("
                + "_id INTEGER PRIMARY KEY ,"
                + "name TEXT,"
                + "tel TEXT,"
                + "data1 TEXT,"
                + "data2 TEXT,"
                + "data3 TEXT"
                + ");";
        db.execSQL(sql);
    }

    protected UploadedNumberDao() {
    }

    private static class UploadedNumberDaoHolder {
        private final static UploadedNumberDao INSTANCE = new UploadedNumberDao();
    }

    public static UploadedNumberDao getInstance() {
        return UploadedNumberDaoHolder.INSTANCE;
    }

    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }

    @Override
    protected String getValueColumnName() {
        return COLUMN_TEL;
    }

    /**
     * Returns a map from number to name, one entry per distinct tel value.
     */
    public HashMap<String, String> getUploadedNumberNames() {
    	return getUploadedData();
    }
}
