/*
 * Stores a tapped timer value, then refreshes the timer icon and the buttons before closing the
 * popup.
 */
package com.solbedex.burstcamera.UI;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.solbedex.burstcamera.AdPrefKeys;
import com.solbedex.burstcamera.MainActivity;

class TimerOptionListener extends PopupScene.OptionListener {
	final PopupScene popupScene;
	final MainActivity activity;
	TimerOptionListener(PopupScene popupScene, MainActivity mainActivity) {
		popupScene.super();
		this.popupScene = popupScene;
		activity = mainActivity;
	}

	/**
	 * entry is the raw value from the timer values array, not a display label.
	 */
	@Override
	public void onOptionSelected(String entry) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
		editor.putString(AdPrefKeys.getTimerPreferenceKey(), entry);

		int timer_delay;
		// A numeric delay below 1, e.g. "0", also clears the timer-active flag. A value that fails
		// to parse is still stored and only logged.
		try {
			timer_delay = Integer.parseInt(entry);
			if( timer_delay < 1 ) {
				editor.putBoolean(AdPrefKeys.getTimerActivePreferenceKey(), false);
			}
		}catch(NumberFormatException e) {
			Log.e("PopupScene", "failed to parse preference_timer value: " + entry);
		}

		editor.apply();

		activity.getMainUI().updateTimerIcon();
		activity.refreshButtons();
		activity.closePopup();
	}
}
