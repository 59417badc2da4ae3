package com.syroto.dds.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** App-wide helpers. getInstance may be called before the caller has a context, so none is kept. */
public class PrivateUtils {

	private static PrivateUtils instance;

	private PrivateUtils() {
	}

	public static synchronized PrivateUtils getInstance(Context context) {
		if (instance == null) {
			instance = new PrivateUtils();
		}
		return instance;
	}

	/** True while the system reports a connected network. */
	public boolean isNetWorkAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
