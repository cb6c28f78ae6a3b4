/*
 * Steps through the repeat-interval values for the interval-shot popup, using the popup's
 * intervalIndex field as its position. Each step stores the chosen value under the repeat interval
 * key and refreshes the overlay. It never changes the capture mode; the repeat stepper in the same
 * popup does that.
 */
package com.solbedex.burstcamera.UI;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.solbedex.burstcamera.AdPrefKeys;
import com.solbedex.burstcamera.MainActivity;

class IntervalStepper extends PopupScene.Stepper {
	final PopupScene popupScene;
	final String[] values;
	final MainActivity mainActivity;
	IntervalStepper(PopupScene popupScene, String[] values, MainActivity mainActivity) {
		popupScene.super();
		this.popupScene = popupScene;
		this.values = values;
		this.mainActivity = mainActivity;
	}

	private void apply() {
		if( popupScene.intervalIndex == -1 )
			return;

		String value = values[popupScene.intervalIndex];
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mainActivity).edit();
		editor.putString(AdPrefKeys.getRepeatIntervalPreferenceKey(), value);

		editor.apply();
		mainActivity.getApplicationInterface().getOverlay().refresh();
	}

	@Override
	public int stepPrevious() {
		if( popupScene.intervalIndex == -1 || popupScene.intervalIndex <= 0 )
			return -1;
		popupScene.intervalIndex--;
		apply();
		return popupScene.intervalIndex;
	}

	@Override
	public int stepNext() {
		// Returns -1 when already on the last value, e.g. index 4 of five values, so the row stays
		// untouched.
		if( popupScene.intervalIndex == -1 || popupScene.intervalIndex >= values.length-1 )
			return -1;
		popupScene.intervalIndex++;
		apply();
		return popupScene.intervalIndex;
	}
}
