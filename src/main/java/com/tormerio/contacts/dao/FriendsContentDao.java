/*
 * Stores which contents (in the sid column) and contact ids are marked as friends, with every row
 * scoped to the mid of the current main account. Each method gets the writable database from
 * ContactsDBHelper, so ContactsDBHelper.init must have run first. Each method also returns early
 * when there is no main account: writes do nothing and getFriendSids returns an empty list.
 * markFriends inserts or deletes (sid, contact_id, mid) rows, the two delete methods clear rows
 * for the current account, and getFriendSids reads back the distinct sids.
 */
package com.tormerio.contacts.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.tormerio.account.api.account.HSAccountManager;
import com.tormerio.account.api.account.HSMainAccount;
import com.tormerio.commons.utils.HSLog;
import com.tormerio.contacts.utils.ContactUtils;

import java.util.ArrayList;
import java.util.List;

public class FriendsContentDao {
    private static final String COLUMN_ID = "_id";
    private static final String COLUMN_CONTACT_ID = "contact_id";
    private static final String COLUMN_SID = "sid";
    private static final String COLUMN_MID = "mid";
    private static final String TABLE_NAME = "FriendsContent";

    /**
     * Every method reassigns this field at its start, so it is shared state on the singleton and
     * not a cached connection.
     */
    private SQLiteDatabase database;

    /**
     * In the table, content is stored in the sid column and contactId in the contact_id column.
     */
    public  static class FriendsContentPair {
        public String content;
        public String contactId;
        public FriendsContentPair(String content, String contactId){
            this.content = content;
            this.contactId = contactId;
        }
    }

    public static FriendsContentDao getInstance() {
        return FriendsContentDaoHolder.INSTANCE;
    }

    /**
     * Holder idiom: INSTANCE is built when getInstance first loads this class, and the JVM makes
     * that class initialization thread-safe.
     */
    private static class FriendsContentDaoHolder {
        private static final FriendsContentDao INSTANCE = new FriendsContentDao();
    }

    static void createTable(SQLiteDatabase db) {
        HSLog.d("creating db, name isFriendsContent");

        try {
            db.beginTransaction();
            String sql = "CREATE TABLE IF NOT EXISTS FriendsContent "
                    + "(_id INTEGER PRIMARY KEY ," + "mid TEXT,"
                    + "sid TEXT,"  + "contact_id TEXT,"
                    + ContactsDBHelper.EXTENDED_DATA1 + " TEXT,"
                    + ContactsDBHelper.EXTENDED_DATA2 + " TEXT,"
                    + ContactsDBHelper.EXTENDED_DATA3 + " TEXT"
                    + ");";
            db.execSQL(sql);

            // Because of this unique index, inserting the same (mid, sid, contact_id) triple a
            // second time through INSERT OR REPLACE replaces the existing row. For example,
            // marking the pair ("x", "7") as a friend twice still leaves one row.
            sql = "CREATE UNIQUE INDEX IF NOT EXISTS idx_friend_content ON FriendsContent (mid, sid, contact_id);";
            db.execSQL(sql);

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void markFriends(List<FriendsContentPair> friendsContentList, boolean isFriend) {
        database = ContactsDBHelper.getInstance().getWritableDatabase();
        HSMainAccount mainAccount = HSAccountManager.getInstance().getMainAccount();

        if(mainAccount == null) {
            return;
        }
        String mid = mainAccount.getMID();

        if (isFriend) {
            // The column order sid, contact_id, mid matches bind indexes 1, 2 and 3 below.
            String sql = "INSERT OR REPLACE INTO FriendsContent ( sid , contact_id , mid ) VALUES (?, ?, ?)";
            database.beginTransaction();
            // One compiled statement is reused for every pair, with its bindings cleared after
            // each row. The whole list runs in one transaction, so an exception on any pair rolls
            // back all of them. An empty list commits no rows.
            SQLiteStatement st = database.compileStatement(sql);
            try {
                for (FriendsContentPair pair : friendsContentList) {
                    st.bindString(1, pair.content);
                    st.bindString(2, pair.contactId);
                    st.bindString(3, mid);
                    st.executeInsert();
                    st.clearBindings();
                }
                database.setTransactionSuccessful();
            } finally {
                if(st != null) {
                    st.close();
                }
                database.endTransaction();
            }
        } else {
            // Only a row that matches all three values is removed; the same pair under another
            // account's mid is kept.
            String sql = "DELETE FROM FriendsContent WHERE " + COLUMN_SID + " =? AND " + COLUMN_CONTACT_ID + " =? AND " + COLUMN_MID + " =? ";
            database.beginTransaction();
            SQLiteStatement st = database.compileStatement(sql);
            try {
                for (FriendsContentPair pair : friendsContentList) {
                    st.bindString(1, pair.content);
                    st.bindString(2, pair.contactId);
                    st.bindString(3, mid);

                    st.executeInsert();
                    st.clearBindings();
                }
                database.setTransactionSuccessful();
            } finally {
                if(st != null) {
                    st.close();
                }
                database.endTransaction();
            }

        }
    }

    public void deleteContactFriends(List<Long> deleteContactIds) {
        database = ContactsDBHelper.getInstance().getWritableDatabase();

        HSMainAccount mainAccount = HSAccountManager.getInstance().getMainAccount();
        if (mainAccount == null) {
            return;
        }

        String mid = mainAccount.getMID();

        // ContactUtils builds the contact_id IN clause into the SQL text, so only mid is passed as
        // a bound argument.
        String where = COLUMN_MID + " = ? AND " + ContactUtils.getWhereInClause(COLUMN_CONTACT_ID, deleteContactIds);
        database.delete(TABLE_NAME, where, new String[]{mid});
    }

    /**
     * Removes every friend row of the current account and keeps the rows of other accounts.
     */
    public void deleteCurrentFriendsContent() {
        database = ContactsDBHelper.getInstance().getWritableDatabase();

        HSMainAccount mainAccount = HSAccountManager.getInstance().getMainAccount();
        if (mainAccount == null) {
            return;
        }

        String mid = mainAccount.getMID();
        String[] whereClauseArgs = { mid };
        String whereClause = COLUMN_MID + " =? ";
        database.delete(TABLE_NAME, whereClause, whereClauseArgs);
    }

    /**
     * Returns one entry per distinct sid. For example, the rows (a,1), (a,2) and (b,1) give [a,
     * b]. No order is requested.
     */
    public ArrayList<String> getFriendSids() {
        database = ContactsDBHelper.getInstance().getWritableDatabase();
        ArrayList<String> friends = new ArrayList<>();
        String content;

        HSMainAccount mainAccount = HSAccountManager.getInstance().getMainAccount();
        if (mainAccount == null) {
            return friends;
        }
        String mid = mainAccount.getMID();

        Cursor cursor = null;
        try {
            // A null column list selects all columns, and grouping by sid folds together the rows
            // that share a sid.
            cursor = database.query(TABLE_NAME, null, COLUMN_MID + "=? ", new String[]{mid} , COLUMN_SID, null, null);
            if (cursor == null || cursor.getCount() == 0) {
                return friends;
            }

            while (cursor.moveToNext()) {
                content = cursor.getString(cursor.getColumnIndex(COLUMN_SID));
                friends.add(content);
            }

        } finally {
            // The finally block closes the cursor even when the method returns early because the
            // cursor is empty.
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
        return friends;
    }
}
