/*
 * Shows an AdMob banner as a row inside a preferences screen. The row's view is inflated from a
 * banner layout, and a listener reports impressions and clicks to the application's event
 * tracking. A banner request is sent only when a particular key exists in the default shared
 * preferences.
 */
package com.solbedex.burstcamera;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class AdmobPreference extends Preference {

	/**
	 * Kept as a field so the listener callbacks can change its visibility.
	 */
	private AdView adView;

	public AdmobPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected View onCreateView(final ViewGroup parent) {
		super.onCreateView(parent);

		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Inflated without a parent, so the returned layout replaces the default preference view
		// rather than being attached here.
		View layout = inflater.inflate(R.layout.banner_layout, null);

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getContext());
		// Only the key's presence is checked; its stored value plays no part in whether an ad
		// loads.
		boolean containsAdKey = prefs.contains(AdPrefKeys.getAdKey());

		adView = (AdView) layout.findViewById(R.id.adView);
		adView.setAdListener(new AdListener() {

			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
				// Visibility is set only on a successful load, so a banner that never loads keeps
				// whatever visibility the layout gives it.
				adView.setVisibility(View.VISIBLE);
				MyApplication.getInstance().trackEvent(
						"Ads",
						 "Impression",
						 "BannerSettingLoad");
	           }

			@Override
			public void onAdOpened() {
				super.onAdOpened();
				MyApplication.getInstance().trackEvent(
						"Ads",
						 "Clicked",
						 "BannerSettingClick");
	           }

		});
		// Ads are only requested when the ad key is present in the default preferences
		if (containsAdKey) {
			// The request registers one test device id, so that device receives test ads instead
			// of live ones.
			AdRequest adRequest = new AdRequest.Builder()
					.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB").build();
			adView.loadAd(adRequest);
		}

		return layout;
	}

}
