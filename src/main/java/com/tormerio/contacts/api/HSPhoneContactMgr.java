package com.tormerio.contacts.api;

import com.tormerio.app.framework.HSApplication;
import com.tormerio.contacts.PhoneContactMgr;
import com.tormerio.contacts.utils.ContactUtils;

import java.util.List;
import java.util.Set;

/**
 * Static facade over the PhoneContactMgr singleton; init() must run before any other call, since
 * every method goes through PhoneContactMgr.getInstance().
 */
public class HSPhoneContactMgr {

    public interface IContactSyncListener {
        /**
         * Called when sync finished
         */
        void onSyncFinished(boolean isSuccess);

        void onImportFinished(boolean isSuccess);
    }

    public interface IContactChangeObserver {
        void onContactUpdated(Set<String> changedIds);
    }

    public interface ICountryCodeGenerator {
        String getCountryCode();
    }

    public static void init() {
        // Binds the manager to the application context, so later calls need no Context of their
        // own.
        PhoneContactMgr.init(HSApplication.getContext());
    }

    public static void startSync() {
        PhoneContactMgr.getInstance().startSync();
    }

    public static void enableAutoUpload(boolean enabled) {
        PhoneContactMgr.getInstance().enableAutoUpload(enabled);
    }

    public static boolean isAutoUploadEnabled() {
        return PhoneContactMgr.getInstance().isAutoUploadEnabled();
    }

    public static boolean isImporting() {
        return PhoneContactMgr.getInstance().isImporting();
    }

    public static void setCountryCodeGenerator(ICountryCodeGenerator countryCodeGenerator) {
        PhoneContactMgr.getInstance().setCountryCodeGenerator(countryCodeGenerator);
    }

    public static void addSyncFinishListener(IContactSyncListener l) {
        PhoneContactMgr.getInstance().addSyncFinishListener(l);
    }

    public static void removeSyncFinishListener(IContactSyncListener l) {
        PhoneContactMgr.getInstance().removeSyncFinishListener(l);
    }

    public static void addObserver(IContactChangeObserver o) {
        PhoneContactMgr.getInstance().addObserver(o);
    }

    public static void removeObserver(IContactChangeObserver o) {
        PhoneContactMgr.getInstance().removeObserver(o);
    }

    /***************local api***************************************************************************************/
    public static final int BY_NAME = 1;
    /**
     * Flags are powers of two so a search type can combine them, e.g. BY_NAME | BY_EMAIL = 5
     * searches names and emails.
     */
    public static final int BY_NUMBER = 2;
    public static final int BY_EMAIL = 4;

    public static List<IPhoneContact.HSContactContent> getContents() {
        // Every read below first runs checkIsMainThread, so callers must respect whatever thread
        // rule ContactUtils enforces.
        ContactUtils.checkIsMainThread();
        return PhoneContactMgr.getInstance().getContents();
    }

    /**
     *
     * @param type IPhoneContact.HSContactContent.TYPE_NUMBER or HSContactContent.TYPE_EMAIL
     */
    public static List<IPhoneContact.HSContactContent> getContents(int type) {
        ContactUtils.checkIsMainThread();
        return PhoneContactMgr.getInstance().getContents(type);
    }

    public static List<IPhoneContact.HSContactContent> getContactContents(String contactId) {
        ContactUtils.checkIsMainThread();
        return PhoneContactMgr.getInstance().getContactContents(contactId);
    }


    public static List<IPhoneContact> getContacts() {
        ContactUtils.checkIsMainThread();
        return PhoneContactMgr.getInstance().getContacts();
    }

    public static List<IPhoneContact> getFriends() {
        ContactUtils.checkIsMainThread();
        return PhoneContactMgr.getInstance().getFriends();
    }

    public static List<IPhoneContact> getFavorites(){
        ContactUtils.checkIsMainThread();
        return PhoneContactMgr.getInstance().getFavorites();
    }

    public static IPhoneContact retrieveContact(String contactId) {
        ContactUtils.checkIsMainThread();
        // Long.valueOf throws NumberFormatException when contactId is null or not numeric, before
        // the manager is reached.
        return PhoneContactMgr.getInstance().retrieveContact(Long.valueOf(contactId));
    }

    public static boolean deleteContact(IPhoneContact contact) {
        // Unlike the query methods, this call skips the thread check.
        return PhoneContactMgr.getInstance().deleteContact(contact);
    }

    /**
     *  The public methods to set content as friend or not.
     * @param content the number or email to be marked as friend or not
     * @param isFriend isFriend is true, when the contact should be set as friend or else not friend.
     */
    public static void markFriend(String content, boolean isFriend) {
        // Unlike markFriendsByContent, this single-item variant skips the thread check.
        PhoneContactMgr.getInstance().markFriend(content, isFriend);
    }

    /**
     *
     * @param contentList the content List
     */
    public static void markFriendsByContent(List<String> contentList, boolean isFriend){
        ContactUtils.checkIsMainThread();
        PhoneContactMgr.getInstance().markFriendsByContent(contentList, isFriend);
    }


    /**
     *
     * @param contactIDList The friend contactIDList
     */
    public static void markFriendsByIds(List<Long> contactIDList, boolean isFriend){
        ContactUtils.checkIsMainThread();
        PhoneContactMgr.getInstance().markFriendsByIds(contactIDList, isFriend);
    }


    /**
     * Fuzzy search contact with input key
     * @param keyword the input string
     * @param searchType which contents are going to be searched, please use BY_NAME,
     *                   BY_NUMBER and BY_EMAIL
     */
    public static List<IPhoneContact> searchContacts(String keyword, int searchType) {
        ContactUtils.checkIsMainThread();
        return PhoneContactMgr.getInstance().searchContacts(keyword, searchType);
    }

    /**
     * Search a single contact with input key
     * @param keyword the input string
     * @param searchType which contents are going to be searched, please use BY_NAME,
     *                   BY_NUMBER and BY_EMAIL
     */
    public static IPhoneContact searchContact(String keyword, int searchType) {
        ContactUtils.checkIsMainThread();
        return PhoneContactMgr.getInstance().searchContact(keyword, searchType);
    }

    /**
     * Result items are Comparable so a search result list can be sorted without a separate
     * comparator.
     */
    public interface ISearchResultItem extends Comparable<HSPhoneContactMgr.ISearchResultItem>  {
        IContactBase getContact();
        String getContent();
        String getContentLabel();
    }

    /**
     * Fuzzy search contact with input key
     *
     * @param key        the input string
     * @param searchType which field(s) are going to be searched
     */
    public static List<ISearchResultItem> searchItem(String key, int searchType) {
        ContactUtils.checkIsMainThread();
        return PhoneContactMgr.getInstance().searchItem(key, searchType);
    }

    /**
     * List all items of the search type
     *
     * @param searchType which field(s) are going to be searched
     * @param limitFriendOnly whether to limit the result to friend records
     */
    public static List<ISearchResultItem> searchItem(int searchType, boolean limitFriendOnly) {
        // Takes no keyword and lists every item of the given type, optionally only friend records.
        ContactUtils.checkIsMainThread();
        return PhoneContactMgr.getInstance().searchItem(searchType, limitFriendOnly);
    }

    /**
     * The public methods to pause image loading.
     */
    public static void pauseLoadImage() {
        // Pause and resume are meant to be called as a pair; neither runs the thread check.
        PhoneContactMgr.getInstance().pauseLoadImage();
    }

    public static void resumeLoadImage() {
        PhoneContactMgr.getInstance().resumeLoadImage();
    }

    /**
     * The public methods to set contacts as Favorite or not.
     *
     * @param contactIds the ids of contacts to be set
     */
    public static void markFavorites(List<Long> contactIds, boolean isFavorite) {
        // Changes only the favorite state; friend flags are left as they are.
        ContactUtils.checkIsMainThread();
        PhoneContactMgr.getInstance().markFavorites(contactIds, isFavorite);
    }
}
