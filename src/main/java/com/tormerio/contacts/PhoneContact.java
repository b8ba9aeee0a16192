/*
 * Models a phone contact on top of ContactBase with separate lists of numbers and emails. Two
 * contacts are equal when their contact ids match. Parcel support writes fields in a fixed order
 * that CREATOR reads back in the same order, so the two must change together. Photo loading goes
 * through ContactPhotoMgr and prefers the photo URI, then a thumbnail by photo id, then the
 * default image.
 */
package com.tormerio.contacts;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.widget.ImageView;

import com.tormerio.commons.utils.HSLog;
import com.tormerio.contacts.api.IPhoneContact;

import java.util.ArrayList;

public class PhoneContact extends ContactBase implements IPhoneContact{

	private ArrayList<IPhoneContact.HSContactContent> numbers;
	private ArrayList<IPhoneContact.HSContactContent> emails;

	/**
	 * Both lists start empty, so setContactContent and the parcel reader can add to them right
	 * away.
	 */
	public PhoneContact(String contactId, String displayName, long photoId, String photoUri, boolean isFriend) {
		super(contactId);
		setDisplayName(displayName);
		setPhotoId(photoId);
		setPhotoUri(photoUri);
		setFriend(isFriend);
		numbers = new ArrayList<>();
		emails = new ArrayList<>();
	}
	public PhoneContact(String contactId, String displayName, long photoId, String photoUri,
						boolean isFriend, boolean isFavorite){
		this(contactId, displayName, photoId, photoUri, isFriend);
		setFavorite(isFavorite);
	}

	public ArrayList<IPhoneContact.HSContactContent> getNumbers() {
		return numbers;
	}
	public ArrayList<IPhoneContact.HSContactContent> getEmails() {
		return emails;
	}
	/**
	 * The given list is stored as is, so later setContactContent calls add to the caller's list.
	 */
	public void setNumbers(ArrayList<IPhoneContact.HSContactContent> numbers) {
		this.numbers = numbers;
	}
	public void setEmails(ArrayList<IPhoneContact.HSContactContent> emails) {
		this.emails = emails;
	}
	public void setContactContent (IPhoneContact.HSContactContent localContent) {
		// Numbers and emails go to their lists; any other type is dropped without notice.
		if(localContent.getType() == IPhoneContact.HSContactContent.TYPE_NUMBER)
			numbers.add(localContent);
		if(localContent.getType() == IPhoneContact.HSContactContent.TYPE_EMAIL)
			emails.add(localContent);
	}

	@Override
	public boolean equals(Object o) {
		if(o instanceof PhoneContact) {
			PhoneContact contact = (PhoneContact) o;
			// Equality uses only the contact id; TextUtils.equals also treats two null ids as
			// equal.
			return TextUtils.equals(this.getContactId(), contact.getContactId());
		}
		return false;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * this method is write attribute to Parcel
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Booleans are written as 1 or 0, and this order must match the reads in createFromParcel
		// field for field.
		dest.writeString(getDisplayName());
		dest.writeLong(getPhotoId());
		dest.writeString(getPhotoUri());
		dest.writeInt(isFriend() ? 1 : 0);
		dest.writeString(getContactId());
		dest.writeString(getLookupUri());
		dest.writeInt(hasPhoneNumber() ? 1 : 0);
		dest.writeString(getSortKey());
		dest.writeInt(isFavorite()?1:0);
		dest.writeTypedList(getNumbers());
		dest.writeTypedList(getEmails());
	}

	public static final Parcelable.Creator<PhoneContact> CREATOR = new Parcelable.Creator<PhoneContact>() {
		@Override
		public PhoneContact createFromParcel(Parcel source) {
			String displayName = source.readString();
			long photoId = source.readLong();
			String photoUri = source.readString();
			boolean isFriend = (source.readInt() == 1);
			String contactId = source.readString();
			// The first five values are read into locals because the constructor needs contactId,
			// the fifth field; the rest are set after construction.
			PhoneContact phoneContact = new PhoneContact(contactId, displayName, photoId, photoUri, isFriend);
			phoneContact.setLookupUri(source.readString());
			phoneContact.setHasPhoneNumber((source.readInt() == 1));
			phoneContact.setSortKey(source.readString());
			phoneContact.setFavorite(source.readInt() == 1);
			// readTypedList fills the empty lists made by the constructor, numbers first and then
			// emails, as written.
			source.readTypedList(phoneContact.getNumbers(), IPhoneContact.HSContactContent.CREATOR);
			source.readTypedList(phoneContact.getEmails(), IPhoneContact.HSContactContent.CREATOR);
			return phoneContact;
		}

		@Override
		public PhoneContact[] newArray(int size) {
			return new PhoneContact[size];
		}

	};

	@Override
	public String toString() {
		return getDisplayName() + ": " + getContactId();
	}

	/**
	 * Uses the photo id only and ignores any photo URI.
	 */
	public void loadThumbnail(ImageView view, int defaultImageResId) {
		ContactPhotoMgr.getInstance().loadThumbnail(view, getPhotoId(), defaultImageResId);
	}

	public void loadPhoto(ImageView view, int requestedExtent, int defaultImageResId) {
		HSLog.i("loadPhoto(), view = " + view + ", contact = " + this + ", request extent = " + requestedExtent + ", default image res id = " + defaultImageResId);

        // Example: an empty URI and photoId 42 load the thumbnail for 42; an empty URI and photoId
        // 0 call loadPhoto with a null URI, leaving defaultImageResId to ContactPhotoMgr.
        if (!TextUtils.isEmpty(getPhotoUri())) {
            ContactPhotoMgr.getInstance().loadPhoto(view, Uri.parse(getPhotoUri()), requestedExtent, defaultImageResId);
        } else if (getPhotoId() > 0) {
        	ContactPhotoMgr.getInstance().loadThumbnail(view, getPhotoId(), defaultImageResId);
		} else {
			ContactPhotoMgr.getInstance().loadPhoto(view, null, requestedExtent, defaultImageResId);
        }
	}
}
