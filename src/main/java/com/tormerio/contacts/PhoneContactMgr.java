/*
 * Keeps one process-wide manager for phone contacts. It imports the device's contacts into local
 * tables and uploads them to a server, and it offers queries and friend or favorite marking over
 * the local DAOs. Import and upload run as messages on one background HandlerThread, so they never
 * overlap. Listeners hear each import result and each upload result. Account notifications drive
 * the upload: sign-in queues one, session validation queues one only after startSync asked for it,
 * and logout drops all queued work. The last uploaded account id and country code are kept in
 * default shared preferences, and they decide whether the next upload is full or incremental.
 */
package com.tormerio.contacts;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.tormerio.account.api.account.HSAccountManager;
import com.tormerio.account.api.account.HSMainAccount;
import com.tormerio.commons.notificationcenter.HSGlobalNotificationCenter;
import com.tormerio.commons.notificationcenter.INotificationObserver;
import com.tormerio.commons.utils.HSBundle;
import com.tormerio.commons.utils.HSLog;
import com.tormerio.commons.utils.HSWeakRefLinkedList;
import com.tormerio.contacts.api.HSPhoneContactMgr;
import com.tormerio.contacts.api.IPhoneContact;
import com.tormerio.contacts.dao.ContactsDBHelper;
import com.tormerio.contacts.dao.FriendsContentDao;
import com.tormerio.contacts.dao.LocalContactDao;
import com.tormerio.contacts.dao.LocalContentDao;
import com.tormerio.contacts.dao.SystemContactDao;
import com.tormerio.contacts.utils.ContactUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class PhoneContactMgr {

    private static final String TAG = "PhoneContactMgr";
    /**
     * Holds the account id of the last successful upload; doUpload compares it with the current
     * account to decide on a full sync.
     */
    private static final String CNT_KEY_LAST_MID = "cnt_key_last_mid";
    /**
     * Holds the country code saved by the last upload attempt; if the current code differs, the
     * next upload is full.
     */
    private static final String CNT_KEY_LAST_COUNTRY_CODE = "cnt_key_last_country_code";
    private static final String CNT_KEY_AUTO_UPLOAD_ENABLED = "cnt_key_auto_upload_enabled";

    private static final int MSG_IMPORT_LOCAL_CONTACT = 1;
    private static final int MSG_UPLOAD_LOCAL_CONTACT = 2;
    /**
     * Package-visible so code in this package can post an upload result to workerHandler, with the
     * result code in arg1.
     */
    static final int MSG_UPLOAD_CONTACT_FINISHED = 3;

    /**
     * Volatile so the double-checked locking in init publishes a fully built instance.
     */
    private static volatile PhoneContactMgr instance = null;

    /**
     * Listeners are held in a weak-reference list, so the notify loops skip null entries.
     */
    private HSWeakRefLinkedList<HSPhoneContactMgr.IContactSyncListener> syncListeners;
    private Context context;

    private Handler workerHandler;
    private HandlerThread workerThread;

    /**
     * Set and cleared on the worker thread around the import; any thread reads it through
     * isImporting().
     */
    private boolean isImporting = false;
    /**
     * Set by startSync and cleared by sendUploadMessage; a session-validated event queues an
     * upload only while it is set.
     */
    private boolean needValidateSession = false;
    /**
     * Set when an import reports changes and consumed by doUpload, so a no-change import alone
     * does not start an upload.
     */
    private boolean needUploadAfterImport = false;
    private boolean isAutoUploadEnabled = false;

    private ContactPhotoMgr photoMgr;
    /**
     * Replaceable through setCountryCodeGenerator; a result that differs from the saved code
     * forces a full sync.
     */
    private HSPhoneContactMgr.ICountryCodeGenerator countryCodeGenerator;

    private class DefaultCountryCodeGenerator implements HSPhoneContactMgr.ICountryCodeGenerator {
        @Override
        public String getCountryCode() {
            return ContactUtils.getCountryCodeDefault();
        }
    }

    /**
     * Registered in the constructor for the three account events below; it runs on whatever thread
     * posts the notification.
     */
    private INotificationObserver accountObserver = new INotificationObserver() {
        @Override
        public void onReceive(String eventName, HSBundle notification) {
            HSLog.d("event description is: " + eventName);
            if ("HS_ACCOUNT_NOTIFICATION_LOGOUT_DID_FINISH".equals(eventName)) {
                HSLog.d("Logout succeedded, login again");
                // Drops queued import and upload work so none of it runs after logout.
                reset();
            } else if ("HS_ACCOUNT_NOTIFICATION_SIGNIN_DID_FINISH".equals(eventName)) {
                sendUploadMessage();
            } else if ("HS_ACCOUNT_NOTIFICATION_SESSION_VALIDATE_DID_FINISH".equals(eventName)) {
                HSLog.d("validate succeedded, so start sync again if needed");
                // Queues an upload only when startSync has run and no upload has been queued
                // since.
                if (needValidateSession) {
                    sendUploadMessage();
                }
            }
        }
    };

    /**
     * Import and upload result codes: the 1x values mean success and the 2x values mean failure.
     * onImportFinish and onSyncFinish map them to booleans for listeners.
     */
    public static final int SYNC_RESULT_IMPORT_LOCAL_CONTACT_SUCCESS = 11;
    public static final int SYNC_RESULT_IMPORT_LOCAL_CONTACT_SUCCESS_NO_CHANGES = 12;
    public static final int SYNC_RESULT_UPLOAD_SUCCESS = 13;

    public static final int SYNC_RESULT_IMPORT_LOCAL_CONTACT_FAIL = 21;
    public static final int SYNC_RESULT_UPLOAD_FAILED = 22;

    /**
     * Only the first call builds the instance, so the context from that first call is kept and
     * later contexts are ignored.
     */
    public static PhoneContactMgr init(Context context) {
        if (instance == null) {
            synchronized (PhoneContactMgr.class) {
                if (instance == null) {
                    instance = new PhoneContactMgr(context);
                }
            }
        }
        return instance;
    }

    /**
     * Returns null until init has run.
     */
    public static PhoneContactMgr getInstance() {
        return instance;
    }

    private PhoneContactMgr(Context context) {
        this.context = context;
        this.syncListeners = new HSWeakRefLinkedList<HSPhoneContactMgr.IContactSyncListener>();
        this.countryCodeGenerator = new DefaultCountryCodeGenerator();

        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to false, so doUpload does nothing until enableAutoUpload(true) is called.
        isAutoUploadEnabled = preference.getBoolean(CNT_KEY_AUTO_UPLOAD_ENABLED, false);

        // init sub modules
        ContactsDBHelper.init(context);
        photoMgr = ContactPhotoMgr.init(context);

        // start the thread doing import
        workerThread = new HandlerThread("ContactSyncWorkerLooper");
        workerThread.start();
        // getLooper blocks until the new thread has prepared its looper, so the handler below
        // always has a live looper.
        Looper workerLooper = workerThread.getLooper();
        // Messages are handled one at a time in queue order on the worker thread. This keeps
        // import, upload and result handling serialized.
        workerHandler = new Handler(workerLooper) {
            @Override
            public void handleMessage(Message msg) {
                HSLog.d("msg.what = " + msg.what);
                switch (msg.what) {
                case MSG_IMPORT_LOCAL_CONTACT:
                    isImporting = true;
                    // Runs synchronously on the worker thread; any upload message queued meanwhile
                    // waits until it returns.
                    int result = new LocalContactsImporter().importPhoneContacts();
                    isImporting = false;
                    onImportFinish(result);
                    break;
                case MSG_UPLOAD_LOCAL_CONTACT:
                    doUpload();
                    break;
                case MSG_UPLOAD_CONTACT_FINISHED:
                    onSyncFinish(msg.arg1);
                    break;
                default:
                    break;
                }
                
            }
        };

        // start to listen to login event from Account manager
        HSGlobalNotificationCenter.addObserver("HS_ACCOUNT_NOTIFICATION_LOGOUT_DID_FINISH",
                accountObserver);
        HSGlobalNotificationCenter.addObserver("HS_ACCOUNT_NOTIFICATION_SESSION_VALIDATE_DID_FINISH",
                accountObserver);
        HSGlobalNotificationCenter.addObserver("HS_ACCOUNT_NOTIFICATION_SIGNIN_DID_FINISH",
                accountObserver);

    }

    /**
     * Marks that a session validation should trigger an upload, then queues an import unless one
     * is already pending.
     */
    public void startSync() {
        needValidateSession = true;
        Message msg = workerHandler.obtainMessage(MSG_IMPORT_LOCAL_CONTACT);
        // Only pending messages count: an import that is already running does not block a new one,
        // and the message obtained above is dropped when a duplicate is queued.
        if (!workerHandler.hasMessages(MSG_IMPORT_LOCAL_CONTACT)) {
            HSLog.d("send message MSG_IMPORT_LOAL_CONTACT");
            workerHandler.sendMessage(msg);
        } else {
            HSLog.d("already has a message for import");
        }
    }

    public boolean isImporting() {
        return isImporting;
    }

    public void enableAutoUpload(boolean enable) {
        isAutoUploadEnabled = enable;
        // commit() writes to disk synchronously on the calling thread.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(CNT_KEY_AUTO_UPLOAD_ENABLED, isAutoUploadEnabled).commit();
    }

    public boolean isAutoUploadEnabled() {
        return isAutoUploadEnabled;
    }

    /**
     * Runs on the worker thread. On success it records the current account id, so the next upload
     * for the same account can be incremental. Codes other than 13 and 22 are ignored.
     */
    private void onSyncFinish(int result) {
        HSLog.d("uploading contacts finished result = " + result);
        switch (result) {
        case SYNC_RESULT_UPLOAD_SUCCESS:
            notifyContactSyncFinished(true);

            HSMainAccount mainAccount = HSAccountManager.getInstance().getMainAccount();
            if (mainAccount != null) {
                saveLastMid(mainAccount.getMID());
            }
            break;
        case SYNC_RESULT_UPLOAD_FAILED:
            notifyContactSyncFinished(false);
            break;
        default:
            break;
        }
    }

    /**
     * Maps the importer's code to a boolean for listeners. For example, 12 reports success without
     * setting needUploadAfterImport, and an unknown code reports failure.
     */
    private void onImportFinish(int importResult) {
        HSLog.d("importResult = " + importResult);
        boolean isImportSuccess = false;
        switch (importResult) {
        case SYNC_RESULT_IMPORT_LOCAL_CONTACT_SUCCESS:
            isImportSuccess = true;
            needUploadAfterImport = true;
            break;
        case SYNC_RESULT_IMPORT_LOCAL_CONTACT_FAIL:
            isImportSuccess = false;
            break;
        case SYNC_RESULT_IMPORT_LOCAL_CONTACT_SUCCESS_NO_CHANGES:
            isImportSuccess = true;
            break;
        default:
            isImportSuccess = false;
            break;
        }

        notifyImportFinished(isImportSuccess);
    }

    private void doUpload() {
        // With auto upload off, needUploadAfterImport stays set and is acted on at a later upload
        // message.
        if (!isAutoUploadEnabled) {
            HSLog.w("auto upload is not enabled");
            return;
        }

        HSMainAccount mainAccount = HSAccountManager.getInstance().getMainAccount();
        boolean isAccountSessionInvalidate = HSAccountManager.getInstance().getSessionState() == HSAccountManager.HSAccountSessionState.INVALID;

        // An invalid session ends the attempt with no notification; pending flags stay set for the
        // next upload message.
        if (isAccountSessionInvalidate) {
            return;
        }

        // A different account from the last successful upload means the server copy must be
        // rebuilt. For example, last "A" and now "B" gives a full sync.
        boolean needReset = !mainAccount.getMID().equals(getLastMid());

        // another account was synced before, clear its favorite tags
        if (needReset && !TextUtils.isEmpty(getLastMid())) {
            LocalContactDao.getInstance().clearFavoriteTag();
        }

        String countryCode = getCountryCode();
        // The new code is saved before the upload runs, so it stays saved even if that upload
        // later fails.
        if (!countryCode.equals(getLastCountryCode())) {
            saveLastCountryCode(countryCode);
            needReset = true;
        }

        HSLog.d("start sync to server, needReset: " + needReset);

        // 1: incremental sync, 0: full sync
        int syncType = 1;

        if (needReset) {
            long startTime = System.currentTimeMillis();

            //don't clear the friend tag for the first time of login without logout.
            if (!TextUtils.isEmpty(getLastMid())) {
                LocalContentDao.getInstance().clearFriendTag();
                LocalContactDao.getInstance().clearFriendTag();
                ArrayList<String> friendsContents = FriendsContentDao.getInstance().getFriendSids();
                markFriendsByContent(friendsContents, true);
            }

            // A reset always means a full upload.
            syncType = 0;
            HSLog.d(TAG, "remark friends tag before uploading contacts to server,  time= "
                    + (System.currentTimeMillis() - startTime));
        }

        // With no reset and no new import, there is nothing to send. The flag is cleared only when
        // an upload actually starts.
        if (!needReset && !needUploadAfterImport) return;
        needUploadAfterImport = false;

        // start uploading contacts to server
        new ContactsSynchronizer(workerHandler).execute(syncType);
    }

    public void setCountryCodeGenerator(HSPhoneContactMgr.ICountryCodeGenerator countryCodeGenerator) {
        this.countryCodeGenerator = countryCodeGenerator;
    }

    public void addSyncFinishListener(HSPhoneContactMgr.IContactSyncListener listener) {
        syncListeners.add(listener);
    }

    public void removeSyncFinishListener(HSPhoneContactMgr.IContactSyncListener listener) {
        syncListeners.remove(listener);
    }

    public void addObserver(final HSPhoneContactMgr.IContactChangeObserver observer) {
        LocalContactDao.getInstance().addObserver(observer);
    }

    public void removeObserver(final HSPhoneContactMgr.IContactChangeObserver observer) {
        LocalContactDao.getInstance().removeObserver(observer);
    }

    public List<IPhoneContact.HSContactContent> getContents() {
        return LocalContentDao.getInstance().getContents();
    }

    public List<IPhoneContact.HSContactContent> getContents(int contentType) {
        return LocalContentDao.getInstance().getContents(contentType);
    }

    public List<IPhoneContact.HSContactContent> getContactContents(String contactId) {
        return LocalContentDao.getInstance().getContactContents(contactId);
    }

    private List<String> getContentByContactIds(List<Long> contactIds) {
        return LocalContentDao.getInstance().getContentsByContactIds(contactIds);
    }

    public List<IPhoneContact> getContacts() {
        return LocalContactDao.getInstance().getLocalContacts();
    }

    public List<IPhoneContact> getFriends() {
        return LocalContactDao.getInstance().getFriends();
    }

    public List<IPhoneContact> getFavorites() {
        return LocalContactDao.getInstance().getFavoriteContacts();
    }
    
    public IPhoneContact retrieveContact(long contactId){
        return LocalContactDao.getInstance().getLocalContact(String.valueOf(contactId));
    }

    public void markFavorites(List<Long> contactIds, boolean isFavorite) {
        LocalContactDao.getInstance().markFavorites(contactIds, isFavorite);
    }

    public void markFriend(String formattedContent, boolean isFriend) {
        ArrayList<String> contents = new ArrayList<String>();
        contents.add(formattedContent);
        markFriendsByContent(contents, isFriend);
    }

    /**
     * Marks each content, collects the contact ids that hold it, and records one (content, contact
     * id) pair per match. For example, content "x" held by contacts 5 and 7 gives pairs (x,5) and
     * (x,7) and ids {5,7}. It then updates the friends-content table, splits the touched contacts
     * with checkFriends, writes their friend flags, and sends one update notification.
     */
    public void markFriendsByContent (List<String> formattedContents, boolean isFriend) {
        long totalStartTime = System.currentTimeMillis();
        long startTime = System.currentTimeMillis();
        ArrayList<FriendsContentDao.FriendsContentPair> friendsContentPairs = new ArrayList<FriendsContentDao.FriendsContentPair>();
        HashSet<Long> contactIds = new HashSet<Long>();
        HashSet<Long> tempContactIds = new HashSet<Long>();
        for (String formattedContent : formattedContents) {
            LocalContentDao.getInstance().markFriend(formattedContent, isFriend);
            tempContactIds = LocalContentDao.getInstance().getContactIds(formattedContent);
            // Queries the same ids a second time rather than reusing tempContactIds; the HashSet
            // removes ids shared by several contents.
            contactIds.addAll(LocalContentDao.getInstance().getContactIds(formattedContent));
            for(Long contactId : tempContactIds) {
                friendsContentPairs.add(new FriendsContentDao.FriendsContentPair(formattedContent, String.valueOf(contactId)));
            }
        }
        HSLog.d(TAG, "mark all the formatted contents in localContentDao and return all the involved contact ids,  time= "
                + (System.currentTimeMillis() - startTime));
        
        startTime = System.currentTimeMillis();
        FriendsContentDao.getInstance().markFriends(friendsContentPairs, isFriend);
        HSLog.d(TAG, "mark all the formatted friend contents in friendContentDao, size:" + friendsContentPairs.size()
                + ", time= " + (System.currentTimeMillis() - startTime));

        startTime = System.currentTimeMillis();
        HashSet<Long> friendsContactIds = new HashSet<Long>();
        HashSet<Long> nonFriendsContactIds = new HashSet<Long>();
        // Fills the two empty sets passed in; every contact touched above lands in one of them and
        // gets its flag rewritten.
        LocalContentDao.getInstance().checkFriends(contactIds, friendsContactIds, nonFriendsContactIds);

        LocalContactDao.getInstance().markFriend(friendsContactIds, true);
        LocalContactDao.getInstance().markFriend(nonFriendsContactIds, false);
        HSLog.d(TAG, " mark friend in local contact table, time= " + (System.currentTimeMillis() - startTime));
        HSLog.d("Performance", " mark friend ended, total time = " + (System.currentTimeMillis() - totalStartTime));
        // Observers get a single notification covering every touched contact.
        LocalContactDao.getInstance().notifyContactUpdated(contactIds);
        
    }

    /**
     * Resolves the ids to their contents and then reuses the content-based path, which may also
     * change other contacts that share those contents.
     */
    public void markFriendsByIds(List<Long> friendContactIds, boolean isFriend) {
        List<String> friendsContent = getContentByContactIds(friendContactIds);
        markFriendsByContent(friendsContent, isFriend);
    }

    public boolean deleteContact(IPhoneContact contact) {
        // Rows are removed from both the contact and content tables; the method always returns
        // true.
        LocalContactDao.getInstance().delete(contact.getContactId());
        LocalContentDao.getInstance().delete(contact.getContactId());
        return true;
    }

    /**
     * Returns the first match in email, number, name order, or null if nothing matched.
     */
    public IPhoneContact searchContact(String key, int type) {
        List<IPhoneContact> contactList = searchContacts(key, type);
        return contactList.isEmpty() ? null : contactList.get(0);
    }

    /**
     * Each set bit adds its own results without merging, so a contact matched by two types appears
     * twice.
     */
    public List<IPhoneContact> searchContacts(String key, int type) {
        ArrayList<IPhoneContact> contacts = new ArrayList<IPhoneContact>();
        // type is a bit mask of BY_EMAIL, BY_NUMBER and BY_NAME
        if ((type & HSPhoneContactMgr.BY_EMAIL) == HSPhoneContactMgr.BY_EMAIL) {
            HSLog.d("search by type email");
            contacts.addAll(LocalContactDao.getInstance().searchContactsByEmail(key));
        }
        if ((type & HSPhoneContactMgr.BY_NUMBER) == HSPhoneContactMgr.BY_NUMBER) {
            HSLog.d("search by type number");
            // Number search is skipped when the key is not a valid phone number.
            if(ContactUtils.isValidPhoneNumber(key)){
                contacts.addAll(LocalContactDao.getInstance().searchContactsByNumber(key));
            }
        }
        if ((type & HSPhoneContactMgr.BY_NAME) == HSPhoneContactMgr.BY_NAME) {
            HSLog.d("search by type name");
            contacts.addAll(LocalContactDao.getInstance().searchContactsByName(key));
        }

        return contacts;
    }
    
    public ArrayList<HSPhoneContactMgr.ISearchResultItem> searchItem(String key,int type){
        ArrayList<HSPhoneContactMgr.ISearchResultItem> searchInvitations = new ArrayList<HSPhoneContactMgr.ISearchResultItem>();
        // Any other type returns an empty list.
        if (type == 3) {
            searchInvitations = SystemContactDao.getInstance().searchNameAndNumber(key);
        }
        return searchInvitations;
    }
    
    public ArrayList<HSPhoneContactMgr.ISearchResultItem> searchItem(int searchType,boolean isFriend){
        return LocalContactDao.getInstance().searchItem(searchType, isFriend);
        
    }

    public void pauseLoadImage() {
        photoMgr.pause();
    }

    public void resumeLoadImage() {
        photoMgr.resume();
    }

    /**
     * Clears only queued work; an import or upload already running on the worker thread still
     * finishes.
     */
    private void reset() {
        HSLog.d("reset everything. remove all messages and callbacks, clean the ids");
        workerHandler.removeCallbacksAndMessages(null);
    }

    private void notifyContactSyncFinished(boolean success) {
        for (HSPhoneContactMgr.IContactSyncListener listener : syncListeners) {
            if (null != listener) listener.onSyncFinished(success);
        }
    }

    private void notifyImportFinished(boolean success) {
        for (HSPhoneContactMgr.IContactSyncListener listener : syncListeners) {
            if (null != listener) listener.onImportFinished(success);
        }
    }

    private void saveLastMid(String mid) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // commit() writes synchronously; this runs on the worker thread from onSyncFinish.
        sp.edit().putString(CNT_KEY_LAST_MID, mid).commit();
    }

    private String getLastMid() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getString(CNT_KEY_LAST_MID, "");
    }

    private void saveLastCountryCode(String countryCode) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putString(CNT_KEY_LAST_COUNTRY_CODE, countryCode).commit();
    }

    private String getLastCountryCode() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Falls back to the default code when nothing is saved. With the default generator, the
        // first upload is then not forced to be full by the country code alone.
        return sp.getString(CNT_KEY_LAST_COUNTRY_CODE, ContactUtils.getCountryCodeDefault());
    }

    /**
     * Queues at most one pending upload. needValidateSession is cleared even when an upload was
     * already queued.
     */
    public void sendUploadMessage() {
        // start to do upload
        Message msg = workerHandler.obtainMessage();
        msg.what = MSG_UPLOAD_LOCAL_CONTACT;
        if (!workerHandler.hasMessages(MSG_UPLOAD_LOCAL_CONTACT)) {
            HSLog.d("send message MSG_UPLOAD_LOCAL_CONTACT");
            workerHandler.sendMessage(msg);
        }

        // reset the validate session state
        needValidateSession = false;
    }

    public String getCountryCode() {
        return countryCodeGenerator.getCountryCode();
    }

}
