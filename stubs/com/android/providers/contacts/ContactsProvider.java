/*
 * Stand-in for the phone's contacts database (authority com.android.contacts), over an in-memory
 * SQLite table of Data rows: phone rows (number in data1, type in data2) and photo rows (blob in
 * data15). It serves the phone list, the phone list filtered by name, one Data row by id, inserts
 * and updates, and notifies observers of every change.
 */
package com.android.providers.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

public class ContactsProvider extends ContentProvider {

	private static final int PHONES = 1;
	private static final int PHONES_FILTER = 2;
	private static final int DATA_ID = 3;
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		MATCHER.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
		MATCHER.addURI(ContactsContract.AUTHORITY, "data/phones/filter/*", PHONES_FILTER);
		MATCHER.addURI(ContactsContract.AUTHORITY, "data/#", DATA_ID);
	}

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		// name_lower is the display name lower-cased in Java, so that the name filter ignores case
		// beyond ASCII too.
		db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT,"
				+ " name_lower TEXT, lookup TEXT, photo_id INTEGER, mimetype TEXT, data1 TEXT,"
				+ " data2 TEXT, data15 BLOB)");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		String where;
		String[] args;
		switch (MATCHER.match(uri)) {
			case PHONES:
				where = "mimetype=?";
				args = new String[] { Phone.CONTENT_ITEM_TYPE };
				break;
			case PHONES_FILTER:
				where = "mimetype=? AND name_lower LIKE ?";
				args = new String[] { Phone.CONTENT_ITEM_TYPE,
						"%" + uri.getLastPathSegment().toLowerCase() + "%" };
				break;
			case DATA_ID:
				where = "_id=?";
				args = new String[] { uri.getLastPathSegment() };
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
		if (selection != null) {
			where += " AND (" + selection + ")";
			if (selectionArgs != null) {
				String[] all = new String[args.length + selectionArgs.length];
				System.arraycopy(args, 0, all, 0, args.length);
				System.arraycopy(selectionArgs, 0, all, args.length, selectionArgs.length);
				args = all;
			}
		}
		Cursor cursor = db.query("data", projection, where, args, null, null, sortOrder);
		cursor.setNotificationUri(getContext().getContentResolver(), ContactsContract.AUTHORITY_URI);
		return cursor;
	}

	/** Adds one Data row; the caller gives its columns. */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		ContentValues row = new ContentValues(values);
		String name = values.getAsString(Phone.DISPLAY_NAME);
		row.put("name_lower", name == null ? null : name.toLowerCase());
		Uri inserted = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI,
				db.insert("data", null, row));
		getContext().getContentResolver().notifyChange(inserted, null);
		return inserted;
	}

	/** Updates the Data rows that the caller's selection picks, as it is given. */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = db.update("data", values, selection, selectionArgs);
		if (count > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("The app deletes no contacts");
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
