package com.syroto.dds.ads;

import android.app.Activity;
import android.os.Bundle;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

/** The popup shown on exit: one ad. It closes when the ad fails to load or is closed, or on back. */
public class PostAdsPopup extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AdView adView = new AdView(this);
		setContentView(adView);
		adView.setAdListener(new AdListener() {
			@Override
			public void onAdFailedToLoad(int errorCode) {
				finish();
			}

			@Override
			public void onAdClosed() {
				finish();
			}
		});
		adView.loadAd(new AdRequest.Builder().build());
	}
}
