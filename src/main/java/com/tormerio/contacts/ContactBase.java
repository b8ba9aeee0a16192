package com.tormerio.contacts;

import com.tormerio.contacts.api.IContactBase;
import com.tormerio.contacts.dao.LocalContactDao;

/**
 * Base for contacts keyed by a string id; holds display and photo fields set after construction,
 * with only the favorite flag written back through LocalContactDao.
 */
public abstract class ContactBase implements IContactBase {

    private String contactId;

    private String displayName;
    private boolean isFriend;
    private boolean isFavorite;
    private boolean hasPhoneNumber;

    private String sortKey;
    private String lookupUri;
    private long photoId;
    private String photoUri;

    protected ContactBase(String contactId) {
        this.contactId = contactId;
    }

    /**
     * Updates the field and the local store together, so the in-memory flag and the stored one
     * stay in step.
     */
    @Override
    public void markFavorite(boolean isFavorite) {
        this.isFavorite = isFavorite;
        // Long.valueOf throws NumberFormatException when contactId is null or not a decimal
        // number, after the field has already changed.
        LocalContactDao.getInstance().markFavorite(Long.valueOf(contactId), this.isFavorite);
    }

    public final String getContactId() {
        return contactId;
    }

    @Override
    public final String getDisplayName() {
        return displayName;
    }

    public final void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    @Override
    public final boolean isFriend() {
        return isFriend;
    }

    public final void setFriend(boolean isFriend) {
        this.isFriend = isFriend;
    }

    @Override
    public final boolean isFavorite() {
        return isFavorite;
    }

    /**
     * Changes only the in-memory flag and writes nothing to the store, unlike markFavorite.
     */
    public final void setFavorite(boolean isFavorite) {
        this.isFavorite = isFavorite;
    }

    public final boolean hasPhoneNumber() {
        return hasPhoneNumber;
    }

    public final void setHasPhoneNumber(boolean hasPhoneNumber) {
        this.hasPhoneNumber = hasPhoneNumber;
    }

    public final String getSortKey() {
        return sortKey;
    }

    public final void setSortKey(String sortKey) {
        this.sortKey = sortKey;
    }

    @Override
    public final String getLookupUri() {
        return lookupUri;
    }

    public final void setLookupUri(String lookupUri) {
        this.lookupUri = lookupUri;
    }

    public final long getPhotoId() {
        return photoId;
    }

    public final void setPhotoId(long photoId) {
        this.photoId = photoId;
    }

    public final String getPhotoUri() {
        return photoUri;
    }

    public final void setPhotoUri(String photoUri) {
        this.photoUri = photoUri;
    }
}
