package com.tormerio.contacts.api;

import android.os.Parcelable;

/**
 * This provides common information of system Contact and Contact item
 */
public interface IContactBase extends Parcelable {

    String getDisplayName();

    /**
     * The id is a String here, while HSPhoneContactMgr.retrieveContact parses it as a long.
     */
    String getContactId();

    String getSortKey();

    /**
     * The sort key can be set, so the ordering of contact lists may change after they load.
     */
    void setSortKey(String sortKey);

    String getLookupUri();

    boolean isFriend();

    boolean isFavorite();

    /**
     * A contact could be both favorite contact and friends contact. Therefore this method is a special method to set
     * favorite flag without change other flags.
     */
    void markFavorite(boolean isFavoriteContact);
}
