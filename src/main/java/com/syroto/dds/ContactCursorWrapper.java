/*
 * Keeps only the rows of a contacts cursor whose number DSConverter rates status 3. The
 * constructor scans every wrapped row once and records the kept positions. The overrides then map
 * each filtered position onto the wrapped row.
 */
package com.syroto.dds;

import android.database.Cursor;
import android.database.CursorWrapper;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.util.ArrayList;

import main.DSConverter;

/** Shows only the rows whose number DSConverter reports as convertable (status 3). */
public class ContactCursorWrapper extends CursorWrapper {

	/** The wrapped cursor's position of each row shown, in order. */
	private final ArrayList<Integer> rows = new ArrayList<>();
	private int position = -1;

	public ContactCursorWrapper(Cursor cursor) {
		super(cursor);
		int numberColumn = cursor.getColumnIndex(Phone.NUMBER);
		for (int i = 0; cursor.moveToPosition(i); i++) {
			if (new DSConverter(cursor.getString(numberColumn)).getStatus() == 3) {
				rows.add(i);
			}
		}
	}

	@Override
	public int getCount() {
		return rows.size();
	}

	@Override
	public int getPosition() {
		return position;
	}

	@Override
	public boolean moveToPosition(int position) {
		if (position < 0 || position >= rows.size()) {
			// Out of range clamps to before-first or after-last: with two kept rows,
			// moveToPosition(5) leaves position 2 and returns false.
			this.position = position < 0 ? -1 : rows.size();
			return false;
		}
		this.position = position;
		// With rows [0, 3], filtered position 1 moves the wrapped cursor to row 3.
		return super.moveToPosition(rows.get(position));
	}
}
