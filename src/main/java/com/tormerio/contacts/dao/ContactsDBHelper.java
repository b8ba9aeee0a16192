/*
 * A single SQLiteOpenHelper for the contacts.db file. The instance is created by init and returned
 * by getInstance, so init must run before any DAO calls getInstance. When the database is first
 * created or upgraded, createTables runs inside one transaction and asks each DAO to create its
 * table.
 */
package com.tormerio.contacts.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.tormerio.commons.utils.HSLog;

/**
 * Helper class for the local sqlite DB. Takes care of creating and disposing db and its tables. Also contains constants
 * for use across different DAOs.
 */
public class ContactsDBHelper extends SQLiteOpenHelper {

    protected Context context;
    public static final String MONKEY_DB_NAME = "contacts.db";
    public static final int DB_TABLE_VERSION = 1;

    /**
     * The field is volatile so that the unlocked null check in init sees a fully built helper once
     * another thread has assigned it.
     */
    private static volatile ContactsDBHelper dbHelper;

    protected ContactsDBHelper(Context context) {
        super(context, MONKEY_DB_NAME, null, DB_TABLE_VERSION);
        this.context = context;
    }

    /**
     * Double-checked locking: only the first call builds the helper, with its context, and later
     * calls return that same helper and ignore their own context.
     */
    public static ContactsDBHelper init(Context context) {
        if (null == dbHelper) {
            synchronized (ContactsDBHelper.class) {
                if (null == dbHelper) {
                    dbHelper = new ContactsDBHelper(context);
                }
            }
        }
        return dbHelper;
    }


    /**
     * Returns null until init has run.
     */
    public static synchronized ContactsDBHelper getInstance() {
        return dbHelper;
    }

    public Context getContext() {
        return context;
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        HSLog.d("DBHelper creating database with version " + db.getVersion());
        try {
            // If createTables throws, the exception is caught and printed, and endTransaction runs
            // without the success mark, so the work rolls back and no exception reaches
            // SQLiteOpenHelper.
            db.beginTransaction();
            createTables(db);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        HSLog.d("DBHelper upgrading database from " + oldVersion + " to " + newVersion);
        // An upgrade does not drop existing tables; it runs createTables again. Unlike onCreate,
        // an exception here reaches the caller after the rollback.
        db.beginTransaction();
        try {
            createTables(db);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    //create all the tables for the db
    protected void createTables(SQLiteDatabase db) {
        HSLog.d("start creating all tables....");
        // Each DAO's createTable may start its own transaction, which then nests inside the one
        // opened by onCreate or onUpgrade.
        LocalContactDao.createTable(db);
        LocalRawContactDao.createTable(db);
        UploadedNumberDao.createTable(db);
        UploadedEmailDao.createTable(db);
        FriendsContentDao.createTable(db);
        LocalContentDao.createTable(db);
        HSLog.d("init db finished, created all tables");
    }

    /**
     * Spare columns that tables such as FriendsContent declare as TEXT.
     */
    public static final String EXTENDED_DATA1 = "data1";
    public static final String EXTENDED_DATA2 = "data2";
    public static final String EXTENDED_DATA3 = "data3";
}
