package com.syroto.dds;

import android.app.Activity;
import android.database.Cursor;

import main.DSConverter;

/** Rewrites every revertable number (status 4) among the cursor's rows back to its old form. */
public class RevertAllTask extends ConvertAllTask {

	public RevertAllTask(Activity activity, Cursor cursor) {
		super(activity, cursor);
	}

	@Override
	int fromStatus() {
		return 4;
	}

	@Override
	String rewrite(DSConverter converter) {
		return converter.reset();
	}
}
