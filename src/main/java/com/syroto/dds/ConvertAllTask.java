package com.syroto.dds;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentProviderOperation;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.util.ArrayList;

import main.DSConverter;

/**
 * Rewrites every convertable number (status 3) among the cursor's rows to its new form, in one
 * batch. The rows are read on the main thread, where the adapter owns the cursor; the batch runs in
 * the background. The list reloads afterwards through the loader's observer.
 */
public class ConvertAllTask extends AsyncTask<Void, Void, Void> {

	/** The same selection as NumberConvertTask: one phone data row by _ID and TYPE. */
	static final String WHERE = ContactsContract.Data._ID + "=? AND "
			+ ContactsContract.Data.MIMETYPE + "='" + Phone.CONTENT_ITEM_TYPE
			+ "' AND " + Phone.TYPE + "=?";

	private final Activity activity;
	private final Cursor cursor;
	private final ArrayList<ContentProviderOperation> ops = new ArrayList<>();
	private ProgressDialog progress;

	public ConvertAllTask(Activity activity, Cursor cursor) {
		this.activity = activity;
		this.cursor = cursor;
	}

	/** The status of the numbers that this task rewrites. */
	int fromStatus() {
		return 3;
	}

	/** The form that such a number is rewritten to. */
	String rewrite(DSConverter converter) {
		return converter.convert();
	}

	@Override
	protected void onPreExecute() {
		progress = ProgressDialog.show(activity, null,
				activity.getString(R.string.progress_wait), true);
		for (int i = 0; cursor.moveToPosition(i); i++) {
			DSConverter converter = new DSConverter(cursor.getString(cursor
					.getColumnIndex(Phone.NUMBER)));
			if (converter.getStatus() == fromStatus()) {
				String[] numberParams = {
						cursor.getString(cursor.getColumnIndex(Phone._ID)),
						cursor.getString(cursor.getColumnIndex(Phone.TYPE)) };
				ops.add(ContentProviderOperation
						.newUpdate(ContactsContract.Data.CONTENT_URI)
						.withSelection(WHERE, numberParams)
						.withValue(Phone.NUMBER, rewrite(converter)).build());
			}
		}
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			activity.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (OperationApplicationException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		progress.dismiss();
	}
}
