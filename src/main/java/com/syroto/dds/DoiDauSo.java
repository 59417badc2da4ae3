package com.syroto.dds;

import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;

/** Column names that the contact list and its tasks read from the contacts provider. */
public class DoiDauSo {

	public static final String DISPLAY_NAME = Phone.DISPLAY_NAME;

	public static final String[] CONTACT_PROJECTION = { Phone._ID,
			Phone.DISPLAY_NAME, Phone.LOOKUP_KEY, Phone.PHOTO_ID, Phone.NUMBER,
			Phone.TYPE };

	/** The photo blob of one Data row. */
	public static final String[] PHOTO_BITMAP_PROJECTION = { Photo.PHOTO };
}
