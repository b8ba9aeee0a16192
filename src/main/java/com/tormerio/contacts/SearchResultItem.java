package com.tormerio.contacts;

import com.tormerio.contacts.api.HSPhoneContactMgr;
import com.tormerio.contacts.api.IContactBase;

/**
 * Search hit pairing a contact with the matched content and its label.
 */
public class SearchResultItem implements HSPhoneContactMgr.ISearchResultItem {

    private IContactBase contact;
    private String contentLabel;
    private String content;
    
    public SearchResultItem(IContactBase contact, String content, String contentLabel) {
        this.contact = contact;
        this.contentLabel = contentLabel;
        this.content = content;
    }

    @Override
    public String getContent() {
        return content;
    }

    @Override
    public String getContentLabel() {
        return contentLabel;
    }

    @Override
    public IContactBase getContact() {
        return contact;
    }

    /**
     * Orders by display name ignoring case; an item with no name sorts before any named one and
     * equal to another unnamed one, and an item with a name sorts after a missing or unnamed one.
     */
    @Override
    public int compareTo(HSPhoneContactMgr.ISearchResultItem another) {
        boolean anotherNamed = another != null && another.getContact() != null && another.getContact().getDisplayName() != null;
        if (contact != null && contact.getDisplayName() != null) {
            if (anotherNamed) {
                return contact.getDisplayName().compareToIgnoreCase(another.getContact().getDisplayName());
            } else {
                return 1;
            }
        } else if (anotherNamed) {
            return -1;
        } else {
            return 0;
        }
    }

}
