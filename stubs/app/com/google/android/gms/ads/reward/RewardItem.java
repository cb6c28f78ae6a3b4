// Stand-in for the ads SDK's reward (com.google.android.gms.ads, not served here).
package com.google.android.gms.ads.reward;

public interface RewardItem {
	int getAmount();
}
