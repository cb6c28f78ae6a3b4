package com.solbedex.burstcamera.UI;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.solbedex.burstcamera.AdPrefKeys;
import com.solbedex.burstcamera.MainActivity;

/**
 * Saves the chosen timer value; values below 1 also clear the timer-active flag.
 */
class TimerOptionListener extends PopupScene.OptionListener {
	final PopupScene this_1;
	final MainActivity activity;
	TimerOptionListener(PopupScene this_1, MainActivity MainActivity) {
		this_1.super();
		this.this_1 = this_1;
		activity = MainActivity;
	}

	@Override
	public void onOptionSelected(String entry) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
		editor.putString(AdPrefKeys.getTimerPreferenceKey(), entry);

		int remaining_repeats_total;
		try {
			remaining_repeats_total = Integer.parseInt(entry);
			if( remaining_repeats_total < 1 ) {
				editor.putBoolean(AdPrefKeys.getTimerActivePreferenceKey(), false);
			}
		}catch(NumberFormatException e) {
			// A value that is not an integer is still saved, but the flag is left as it was.
			Log.e("PopupScene", "failed to parse preference_timer value: " + entry);
		}

		editor.apply();

		activity.getMainUI().updateTimerIcon();
		activity.refreshButtons();
		activity.closePopup();
	}
}
