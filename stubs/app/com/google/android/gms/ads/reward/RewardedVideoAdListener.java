// Stand-in for the ads SDK's rewarded video listener (com.google.android.gms.ads, not served here).
package com.google.android.gms.ads.reward;

public interface RewardedVideoAdListener {
	void onRewarded(RewardItem reward);
}
