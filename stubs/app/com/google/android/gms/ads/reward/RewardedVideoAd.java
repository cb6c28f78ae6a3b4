// Stand-in for the ads SDK's rewarded video (com.google.android.gms.ads, not served here). There is
// no ad server: no video ever loads, so none shows and no reward is ever given.
package com.google.android.gms.ads.reward;

import android.util.Log;

import com.google.android.gms.ads.AdRequest;

public class RewardedVideoAd {
	private RewardedVideoAdListener listener;

	public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
		this.listener = listener;
	}

	/**
	 * The listener never hears of the failure, unlike the SDK.
	 */
	public void loadAd(String adUnitId, AdRequest request) {
		Log.i("RewardedVideoAd", "video requested for " + adUnitId + "; no ad server, so none loads");
	}

	public boolean isLoaded() {
		return false;
	}

	public void show() {
		Log.i("RewardedVideoAd", "no video loaded");
	}
}
