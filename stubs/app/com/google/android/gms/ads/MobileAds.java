// Stand-in for the ads SDK's entry point (com.google.android.gms.ads, not served here).
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.reward.RewardedVideoAd;

public class MobileAds {
	public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
		// A new object each call; the SDK returns a singleton.
		return new RewardedVideoAd();
	}
}
