// Stand-in for the ads SDK's banner view (com.google.android.gms.ads, not served here). There is no
// ad server, so a request is never filled: the listener hears a failed load and no ad shows.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
	public static final int ERROR_CODE_NO_FILL = 3;

	private AdListener listener;

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	/**
	 * Reports no fill at once, on the calling thread; the SDK answers asynchronously.
	 */
	public void loadAd(AdRequest request) {
		Log.i("AdView", "banner requested; no ad server, so no ad is filled");
		if( listener != null )
			listener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
	}
}
