/*
 * Describes a phone contact as its lists of numbers and emails plus methods that load its photo
 * into an ImageView. Each number or email is an HSContactContent, a value object that holds the
 * text, its label, the id of its contact, its type and a friend flag. HSContactContent is
 * Parcelable so that it can be passed through an Android Parcel. Its writeToParcel and its CREATOR
 * must handle the fields in the same order.
 */
package com.tormerio.contacts.api;

import android.os.Parcel;
import android.os.Parcelable;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * This provides a organized information of system Contact
 */
public interface IPhoneContact extends IContactBase {

    ArrayList<HSContactContent> getNumbers();

    ArrayList<HSContactContent> getEmails();

    /**
     * All five fields are set only by the constructor and there are no setters, so an instance
     * does not change after it is built.
     */
    class HSContactContent implements Parcelable {
        private String content;
        private String label;
        private String contactId;
        private int type;
        private boolean isFriend;

        /**
         * The constructor does not check type, so it may hold values other than these three
         * constants.
         */
        public static final int TYPE_UNKNOWN = -1;
        public static final int TYPE_NUMBER = 0;
        public static final int TYPE_EMAIL = 1;

        public HSContactContent(String content, String label, String contactId, int type, boolean isFriend) {
            this.content = content;
            this.label = label;
            this.contactId = contactId;
            this.type = type;
            this.isFriend = isFriend;
        }

        public String getContent() {
            return content;
        }

        public String getLabel() {
            return label;
        }

        public String getContactId() {
            return contactId;
        }

        public int getType() {
            return type;
        }

        public boolean isFriend() {
            return isFriend;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The write order is content, label, contactId, type, then the friend flag stored as
            // int 1 or 0; createFromParcel reads the fields back in exactly this order.
            dest.writeString(getContent());
            dest.writeString(getLabel());
            dest.writeString(getContactId());
            dest.writeInt(getType());
            dest.writeInt(isFriend()?1:0);
        }

        public static final Parcelable.Creator<HSContactContent> CREATOR = new Parcelable.Creator<HSContactContent>() {
            @Override
            public HSContactContent createFromParcel(Parcel source) {
                // The reads must follow the order used in writeToParcel; swapping any two reads on
                // either side would put values into the wrong fields.
                String content = source.readString();
                String label = source.readString();
                String contactId = source.readString();
                int type= source.readInt();
                // Only the value 1 gives true; any other int read here becomes false.
                boolean isFriend = source.readInt()==1;
                return new HSContactContent(content,label,contactId,type,isFriend);
            }
            @Override
            public HSContactContent[] newArray(int size) {
                return new HSContactContent[size];
            }
        };
    }

    /**
     * Load contact photo into image View
     * @param defaultImageResId image resource shown when the contact has no thumbnail.
     */
    void loadThumbnail(ImageView imageView, int defaultImageResId);

    /**
     * Unlike loadThumbnail, this takes the extent wanted for the photo.
     */
    void loadPhoto(ImageView imageView, int requestedExtent, int defaultImageResId);


}
