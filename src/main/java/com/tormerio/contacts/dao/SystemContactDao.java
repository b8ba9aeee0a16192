/*
 * Reads the device's contacts provider through a ContentResolver and turns its rows into search
 * results, id lists, raw-contact version records and maps from number or email to name. Every
 * query method opens its own cursor and closes it in a finally block, except getLocalContacts,
 * which hands its cursor to the caller. Three methods first collect all aggregate contact ids from
 * Contacts and then keep only rows whose contact id is in that set, comparing the ids as strings.
 * One shared instance is created lazily and holds the resolver and context for its lifetime.
 */
package com.tormerio.contacts.dao;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.ContactsContract.RawContacts;

import com.tormerio.commons.utils.HSLog;
import com.tormerio.contacts.PhoneContact;
import com.tormerio.contacts.SearchResultItem;
import com.tormerio.contacts.api.HSPhoneContactMgr.ISearchResultItem;
import com.tormerio.contacts.api.IPhoneContact;
import com.tormerio.contacts.dao.LocalRawContactDao.RawContact;
import com.tormerio.contacts.utils.ContactUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * Lint's InlinedApi warning is suppressed for the class; the photo URI column is only requested
 * when the running SDK is Honeycomb or later.
 */
@SuppressLint("InlinedApi")
public class SystemContactDao {

	/**
	 * Pairs a contact id with a formatted phone number. Ordering and equality look only at the
	 * number, so (3, "123") equals and sorts level with (9, "123").
	 */
	protected class RelatedIdAndNumberPair implements Comparable<RelatedIdAndNumberPair> {
		public long relatedId;
		public String number;

		public RelatedIdAndNumberPair(long relatedId, String number) {
			this.relatedId = relatedId;
			this.number = number;
		}

		@Override
		public int compareTo(RelatedIdAndNumberPair another) {
			return this.number.compareTo(another.number);
		}
		@Override
		public boolean equals(Object o) {
            RelatedIdAndNumberPair another = (RelatedIdAndNumberPair) o;
            return (this.number.equals(another.number));
        }
	}
	/**
	 * Columns for getLocalContacts on SDKs before Honeycomb; the Honeycomb variant below is the
	 * same list with PHOTO_URI appended last.
	 */
	private final String[] CONTACTS_PROJECTION = new String[] {
            Contacts._ID,
            Contacts.DISPLAY_NAME,
            Contacts.PHOTO_ID,
            SORT_KEY_ALTERNATIVE,
            Contacts.HAS_PHONE_NUMBER,
            Contacts.LOOKUP_KEY
    };
    private final String[] CONTACTS_PROJECTION_HONEYCOMB = new String[] {
            Contacts._ID,
            Contacts.DISPLAY_NAME,
            Contacts.PHOTO_ID,
            SORT_KEY_ALTERNATIVE,
            Contacts.HAS_PHONE_NUMBER,
            Contacts.LOOKUP_KEY,
            PHOTO_URI
    };
    /**
     * Provider column names written as plain strings; the projections above can use them because
     * static constants are set before any instance field.
     */
    private static final String PHOTO_URI = "photo_uri";

    private static final String SORT_KEY_ALTERNATIVE = "sort_key_alt";

	private static final String DATA1 = "data1";

	/**
	 * Read from phone rows as the data4 column; it is the last entry in both phone projections.
	 */
	private static final String NORMALIZED_NUMBER = "data4";

	/**
	 * Phone projection for searchNameAndNumber; the Honeycomb variant inserts PHOTO_URI just
	 * before the normalized number.
	 */
	private static final String[] PHONE_NUMBER_PROJECTION = {
        Phone._ID,
        Phone.CONTACT_ID,
        Phone.TYPE,
        Phone.NUMBER,
        Phone.LABEL,
        Phone.DISPLAY_NAME,
        Phone.PHOTO_ID,
        NORMALIZED_NUMBER
	};

    private static final String[] PHONE_NUMBER_PROJECTION_HONEYCOMB = {
            Phone._ID,
            Phone.CONTACT_ID,
            Phone.TYPE,
            Phone.NUMBER,
            Phone.LABEL,
            Phone.DISPLAY_NAME,
            Phone.PHOTO_ID,
            PHOTO_URI,
            NORMALIZED_NUMBER
    };
	private ContentResolver resolver;
	/**
	 * volatile so that the double-checked locking in getInstance gives other threads a fully built
	 * instance.
	 */
	private static volatile SystemContactDao daoInstance;
	private Context context;

	/**
	 * The context is kept to resolve phone-type labels and string resources in
	 * searchNameAndNumber.
	 */
	private SystemContactDao(Context context) {
		this.context = context;
		resolver = context.getContentResolver();
	}

	public static SystemContactDao getInstance() {
		if (daoInstance == null) {
			synchronized (SystemContactDao.class) {
				if (daoInstance == null) {
					// The context comes from ContactsDBHelper's instance, so that helper must
					// already hold one on the first call; later calls reuse this object whatever
					// context the helper holds then.
					daoInstance = new SystemContactDao(ContactsDBHelper.getInstance().getContext());
				}
			}
		}
		return daoInstance;
	}

	/**
	 * Returns one item per matching phone row, ordered by the alternative sort key. Rows of the
	 * same contact share one PhoneContact built from the first row seen, so the friend flag
	 * reflects only that row's number: if contact 7 has numbers A (a friend) and B, and B's row
	 * comes first, both items have isFriend false. An empty list is returned when the provider
	 * gives no cursor.
	 */
	public ArrayList<ISearchResultItem> searchNameAndNumber(String key) {
		// Friend numbers are matched against the number exactly as stored in the row, without
		// formatting.
		HashSet<String> allFriends = LocalContentDao.getInstance().getFriendContents();
		ArrayList<ISearchResultItem> contactItems = new ArrayList<ISearchResultItem>();
		// key becomes a path segment, which appendPath encodes; the type=short_text parameter is
		// passed to the filter provider as is.
		Uri uri = Phone.CONTENT_FILTER_URI.buildUpon().appendPath(key).appendQueryParameter("type", "short_text").build();
		Cursor cursor = null;
		try {
            String[] projection = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? PHONE_NUMBER_PROJECTION_HONEYCOMB : PHONE_NUMBER_PROJECTION);
			cursor = resolver.query(uri, projection, null, null, SORT_KEY_ALTERNATIVE +" COLLATE LOCALIZED ASC");
			if(cursor == null) return contactItems;
			// Caches one contact object per contact id for this call only.
			HashMap<Long, IPhoneContact> contactMap = new HashMap<Long, IPhoneContact>();
			while (cursor.moveToNext()) {
				long contactId = cursor.getLong(cursor.getColumnIndex(Phone.CONTACT_ID));
				String number = cursor.getString(cursor.getColumnIndex(Phone.NUMBER));
				IPhoneContact contact = contactMap.get(contactId);
				if (null == contact) {
					boolean isFriend = false;
					if (allFriends.contains(number)) {
						isFriend = true;
					}
					long photoId = cursor.getLong(cursor.getColumnIndex(Phone.PHOTO_ID));
					String name = cursor.getString(cursor.getColumnIndex(Phone.DISPLAY_NAME));
					String photoUri = null;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && cursor.getColumnIndex(PHOTO_URI) > 0) {
						photoUri = cursor.getString(cursor.getColumnIndex(PHOTO_URI));
					}
					contact = new PhoneContact(String.valueOf(contactId), name, photoId, photoUri, isFriend);
					contactMap.put(contactId, contact);
				}
				// getTypeLabel gives the platform text for the type, using the unknown-name string
				// for a custom type; for TYPE_CUSTOM the row's own LABEL then replaces it, falling
				// back to unknown-name when LABEL is null.
				int phoneType = cursor.getInt(cursor.getColumnIndex(Phone.TYPE));
				String label = Phone.getTypeLabel(context.getResources(), phoneType, context.getResources().getString(android.R.string.unknownName)).toString();
				if (Phone.TYPE_CUSTOM == phoneType) {
					String phoneLabel = cursor.getString(cursor.getColumnIndex(Phone.LABEL));
					label = phoneLabel != null ? phoneLabel : context.getResources().getString(android.R.string.unknownName);
				}
				ISearchResultItem item = new SearchResultItem(contact, number, label);
				contactItems.add(item);
			}
			return contactItems;
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}
	/**
	 * search contact ids matching a phone number
	 */
	public ArrayList<Long> getRelatedIdByNumber(String number) {
		ArrayList<Long> relatedIds = new ArrayList<Long>();
		Cursor cursor = null;
		try {
			// Uri.encode keeps characters such as '#' or '/' inside the single path segment.
			// PhoneLookup._ID is the contact id, and it is the only column read of the five
			// requested.
			cursor = resolver.query(Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)), new String[]{ PhoneLookup._ID, PhoneLookup.NUMBER, PhoneLookup.DISPLAY_NAME, PhoneLookup.TYPE, PhoneLookup.LABEL }, null, null, null); 
			if(cursor == null) return relatedIds;
			while (cursor.moveToNext()) {
				long relatedId = cursor.getLong(cursor.getColumnIndex(PhoneLookup._ID));
				relatedIds.add(relatedId);
			}
			return relatedIds;
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}
	/**
	 * search related id with email
	 */
	public ArrayList<Long> getRelatedIdByEmail(String email) {
		ArrayList<Long> relatedIds = new ArrayList<Long>();
		Cursor cursor = null;
		try {
			// A bound argument matches the stored address exactly. One id is added per matching
			// email row, so a contact that holds the address on two rows appears twice.
			cursor = resolver.query(CommonDataKinds.Email.CONTENT_URI, new String[]{ Email._ID, Email.DATA, Email.CONTACT_ID}, CommonDataKinds.Email.DATA+ " = ?", new String[]{email}, null); 
			if(cursor == null) return relatedIds;
			while (cursor.moveToNext()) {
				long relatedId = cursor.getLong(cursor.getColumnIndex(Email.CONTACT_ID));
				relatedIds.add(relatedId);
			}
			return relatedIds;
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}

	/**
	 * get all contact ids, sorted by the alternative sort key
	 */
	public ArrayList<Long> getRelatedIds() {
		ArrayList<Long> relatedIds = new ArrayList<Long>();
		Cursor cursor = null;
		try {
			cursor = resolver.query(Contacts.CONTENT_URI, new String[]{ Contacts._ID}, null, null, SORT_KEY_ALTERNATIVE +" COLLATE LOCALIZED ASC"); 
			// Unlike the other id lookups, a missing cursor yields null here rather than an empty
			// list.
			if(cursor == null) return null;
			while (cursor.moveToNext()) {
				long relatedId = cursor.getLong(cursor.getColumnIndex(Contacts._ID));
				relatedIds.add(relatedId);
			}
		} finally {
            if (cursor != null) {
				cursor.close();
                cursor = null;
			}
		}
		return relatedIds;
	}
	/**
	 * get contacts cursor by relatedIds list, note: caller must close this cursor 
	 * @param relatedIds Related IDs
	 * @return cursor
	 */
	public Cursor getLocalContacts(List<Long> relatedIds) {
		// Builds the IN list by quoting each id: [4, 9] gives "_id IN ('4','9')", and an empty
		// list gives "_id IN ()".
		String where = "_id IN (";		
		Iterator<Long> iterator = relatedIds.iterator();
		if(iterator.hasNext()) {
			where = where + "'";
			where = where + iterator.next();
			where = where + "'";
		}
		while(iterator.hasNext()) {
			where = where + ",";
			where = where + "'";
			where = where + iterator.next();
			where = where + "'";
		}
		where = where + ")";
		String[] projection = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? CONTACTS_PROJECTION_HONEYCOMB : CONTACTS_PROJECTION);
		// The caller owns the returned cursor, which may be null; the projection is chosen by SDK
		// level as in searchNameAndNumber.
		return resolver.query(Contacts.CONTENT_URI, projection, where , null, null);
	}
	/**
	 * get all raw contacts that belong to an existing contact
	 * @return raw contacts, or null if a query fails
	 */
	public ArrayList<RawContact> getLocalRawContacts(){
		// Collects all contact ids first, then scans raw contacts in raw-id order and keeps those
		// whose CONTACT_ID is non-null and in that set. The string compare works because both
		// queries return the decimal text of the same id.
		ArrayList<RawContact> contacts = new ArrayList<RawContact>();
		Cursor cursor = null;
		Cursor c = null;
		TreeSet<String> contactIds = new TreeSet<String>();
		try {
			//get all contact ids
			c = resolver.query(Contacts.CONTENT_URI, new String[]{Contacts._ID}, null, null,Contacts._ID); 
			// Returns null, not an empty list, when either query yields no cursor; the finally
			// block still closes whichever cursor was opened.
			if(c == null) return null;
			while (c.moveToNext()) {
				String contactId = c.getString(c.getColumnIndex(Contacts._ID));
				contactIds.add(contactId);
			}
			//get all raw contacts
			cursor = resolver.query(ContactsContract.RawContacts.CONTENT_URI, new String[]{ContactsContract.RawContacts._ID,ContactsContract.RawContacts.CONTACT_ID,ContactsContract.RawContacts.VERSION}, null, null,ContactsContract.RawContacts._ID); 
			if(cursor == null) return null;			
			while (cursor.moveToNext()) {	
				String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.RawContacts.CONTACT_ID));
				if(contactId==null||!contactIds.contains(contactId)) continue;
				RawContact rawContact = new RawContact();
				rawContact.contactId = Long.parseLong(contactId);
				rawContact.rawId = cursor.getLong(cursor.getColumnIndex(ContactsContract.RawContacts._ID));
				rawContact.version = cursor.getInt(cursor.getColumnIndex(ContactsContract.RawContacts.VERSION));
				contacts.add(rawContact);
			}
		} finally {
            if (cursor != null) {
				cursor.close();
            }
            if (c != null) {
                c.close();
            }
		}		
		return contacts;
	}
	/**
	 * Map key is rawId
	 */
	public Map<Long,RawContact> getLocalRawContactsMap(){
		// Filters the same way as getLocalRawContacts but keys the result by raw id. Columns are
		// read by position, which relies on the projection order _ID, CONTACT_ID, VERSION.
		Map<Long,RawContact> contacts = new HashMap<Long, RawContact>();
		Cursor cursor = null;
		Cursor c = null;
		TreeSet<String> contactIds = new TreeSet<String>();
		try {
			//get all contact ids
			c = resolver.query(Contacts.CONTENT_URI, new String[]{Contacts._ID}, null, null,Contacts._ID); 
			if(c == null) return null;
			while (c.moveToNext()) {
				String contactId = c.getString(c.getColumnIndex(Contacts._ID));
				contactIds.add(contactId);
			}
			//get all raw contacts
			cursor = resolver.query(ContactsContract.RawContacts.CONTENT_URI, new String[]{ContactsContract.RawContacts._ID,ContactsContract.RawContacts.CONTACT_ID,ContactsContract.RawContacts.VERSION}, null, null,ContactsContract.RawContacts._ID); 
			if(cursor == null) return null;			
			while (cursor.moveToNext()) {	
				String contactId = cursor.getString(1);
				if(contactId==null||!contactIds.contains(contactId)) continue;
				RawContact rawContact = new RawContact();
				rawContact.contactId = Long.parseLong(contactId);
				rawContact.rawId = cursor.getLong(0);
				rawContact.version = cursor.getInt(2);
				contacts.put(rawContact.rawId, rawContact);
			}
		} finally {
            if (cursor != null) {
				cursor.close();
            }
            if (c != null) {
                c.close();
            }
		}		
		return contacts;
	}
	/**
	 * get single  raw contact by rawId
	 * @param rawId 
	 * @return raw contact, or null if not found
	 */
	public RawContact getSingleLocalRawContacts(long rawId){
		Cursor cursor = null;
		RawContact rawContact = null;
		try {
			// The selection concatenates the numeric rawId, so no argument binding is needed.
			cursor = resolver.query(ContactsContract.RawContacts.CONTENT_URI, new String[]{ContactsContract.RawContacts._ID,ContactsContract.RawContacts.CONTACT_ID,ContactsContract.RawContacts.VERSION}, ContactsContract.RawContacts._ID+"="+rawId, null,null); 
			if(cursor == null) return null;			
			if(cursor.moveToFirst()) {
				// Gives null if the raw contact is missing, has no aggregate contact id, or has a
				// null version.
				if(cursor.getString(1)!=null&&cursor.getString(2)!=null){
					rawContact = new RawContact();
					rawContact.contactId = cursor.getLong(1);
					rawContact.rawId = cursor.getLong(0);
					rawContact.version = cursor.getInt(2);
				}
			}
		} finally {
            if (cursor != null) {
				cursor.close();
            }
		}		
		return rawContact;
	}	

	/**
	 * get local raw ids mapped to their version
	 */
	public HashMap<Long, Integer> getLocalContactRawIds(){
		HashMap<Long, Integer> localContactRawIds = new HashMap<Long, Integer>();
		Cursor cursor = null;
		try {
			// The skip check reads by position: index 1 is VERSION and index 2 is CONTACT_ID, so
			// raw contacts not joined to a contact are dropped. Unlike getLocalRawContacts, ids
			// are not checked against the Contacts table.
			cursor = resolver.query(RawContacts.CONTENT_URI, new String[]{RawContacts._ID,RawContacts.VERSION,RawContacts.CONTACT_ID}, null, null,null); 
			if(cursor == null) return localContactRawIds;
			while (cursor.moveToNext()) {
				if(cursor.getString(1)==null||cursor.getString(2)==null) continue;
				Long rawId = cursor.getLong(cursor.getColumnIndex(RawContacts._ID));
				int version = cursor.getInt(cursor.getColumnIndex(RawContacts.VERSION));
				localContactRawIds.put(rawId, version);
			}
		} finally {
            if (cursor != null) {
				cursor.close();
            }
		}		
		return localContactRawIds;
	}
	/**
	 * get formatted valid phone numbers mapped to display name
	 */
	public HashMap<String,String> getLocalNumberNames() {
		long starttime = System.currentTimeMillis();
		// Keyed by formatted number, so numbers that format to the same string collapse into one
		// entry and the last row read wins; no sort order is passed, so the provider's row order
		// decides.
		HashMap<String,String> numbers = new HashMap<String,String>();
		Cursor cursor = null;
		try {
			cursor = resolver.query(Phone.CONTENT_URI, 
										new String[]{Phone.DISPLAY_NAME,Phone.NUMBER}, 
										null, null, null); 
			if(cursor == null) return numbers;
			while(cursor.moveToNext()){
				String name = cursor.getString(0);
				if(name==null) continue;
				String number = cursor.getString(1);
				// Rows without a name, or with a number ContactUtils rejects, are dropped before
				// formatting.
				if(number==null||!ContactUtils.isValidPhoneNumber(number)) continue;
				number = ContactUtils.getFormattedNumber(number);
				numbers.put(number, name);
			}
		} finally {
            if (cursor != null) {
				cursor.close();
                cursor = null;
            }			
		}
		// Logs the milliseconds elapsed since the method started.
		HSLog.d("getNumberDiffNameContact time="+(System.currentTimeMillis() - starttime));
		return numbers;
	}
	/**
	 * get emails of existing contacts mapped to display name
	 */
	public HashMap<String,String> getLocalEmailNames() {
		long starttime = System.currentTimeMillis();
		// Keyed by address, so a later row with the same address overwrites the name from an
		// earlier one.
		HashMap<String,String> emails = new HashMap<String,String>();
		TreeSet<String> contactIds = new TreeSet<String>();
		Cursor cursor = null;
		Cursor rawCursor = null;
		try {
			cursor = resolver.query(Contacts.CONTENT_URI, new String[]{Contacts._ID}, null, null,Contacts._ID); 
			if(cursor == null) return emails;
			while(cursor.moveToNext()) {
				String contactId = cursor.getString(cursor.getColumnIndex(Contacts._ID));
				contactIds.add(contactId);
			}
			rawCursor = resolver.query(CommonDataKinds.Email.CONTENT_URI, 
					new String[]{Email.CONTACT_ID,Email.DISPLAY_NAME,Email.DATA,Email._ID}, 
					null, null, null); 
			if(rawCursor == null) return emails;
			while(rawCursor.moveToNext()){	
				String contactId = rawCursor.getString(rawCursor.getColumnIndex(Email.CONTACT_ID));
				String name = rawCursor.getString(rawCursor.getColumnIndex(Email.DISPLAY_NAME));
				String email = rawCursor.getString(rawCursor.getColumnIndex(Email.DATA));
				// Keeps a row only if it has a name, an address containing '@', and a contact id
				// present in the Contacts table.
				if(name==null||email==null||!contactIds.contains(contactId)||!email.contains("@")) continue;
				emails.put(email, name);
			}
		} finally {
            if (cursor != null) {
				cursor.close();
                cursor = null;
            }
			if(rawCursor!=null){
				rawCursor.close();
				rawCursor=null;
			}				
		}
		HSLog.d("getLocalEmails time="+(System.currentTimeMillis() - starttime));
		return emails;
	}
	/**
	 * get contact id and formatted number pairs, sorted by number
	 */
	public ArrayList<RelatedIdAndNumberPair> getLocalNumberRelatedIds() {
		long starttime = System.currentTimeMillis();
		ArrayList<RelatedIdAndNumberPair> numberRelateIds = new ArrayList<RelatedIdAndNumberPair>();
		Cursor cursor = null;
		try {
			cursor = resolver.query(Phone.CONTENT_URI, 
										new String[]{Phone.CONTACT_ID,Phone.DISPLAY_NAME,Phone.NUMBER,Phone._ID}, 
										null, null, null); 
			if(cursor == null) return numberRelateIds;
			while (cursor.moveToNext()) {
				// Reads by position: index 0 is CONTACT_ID and index 2 is NUMBER; DISPLAY_NAME and
				// _ID are requested but not read.
				Long relatedId = cursor.getLong(0);
				if(relatedId==null){
					continue;
				}
				String number = cursor.getString(2);
				if(number==null||!ContactUtils.isValidPhoneNumber(number)) continue;			
				// Stores the formatted number, so sorting and equality between pairs compare
				// formatted forms.
				RelatedIdAndNumberPair pair = new RelatedIdAndNumberPair(relatedId, ContactUtils.getFormattedNumber(number));
				numberRelateIds.add(pair);
			}
		} finally {
            if (cursor != null) {
				cursor.close();
                cursor = null;
            }			
		}
		// Sorts by number through the pair's compareTo. The sort is stable, so pairs that share a
		// number sit next to each other and keep their provider order.
		Collections.sort(numberRelateIds);
		HSLog.d("getLocalNumberRelatedIds() time="+(System.currentTimeMillis() - starttime));
		return numberRelateIds;
	}
}
