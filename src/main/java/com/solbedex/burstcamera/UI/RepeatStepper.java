/*
 * Steps through repeat counts for the interval-shot popup, using the popup's repeatIndex field as
 * its position. Each step stores the count and switches the capture mode between interval and
 * single to match it, then refreshes the overlay.
 */
package com.solbedex.burstcamera.UI;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.solbedex.burstcamera.AdPrefKeys;
import com.solbedex.burstcamera.MainActivity;

class RepeatStepper extends PopupScene.Stepper {
	final PopupScene popupScene;
	final String[] values;
	final MainActivity mainActivity;
	RepeatStepper(PopupScene popupScene, String[] values, MainActivity mainActivity) {
		popupScene.super();
		this.popupScene = popupScene;
		this.values = values;
		this.mainActivity = mainActivity;
	}

	private void apply() {
		if( popupScene.repeatIndex == -1 )
			return;

		String value = values[popupScene.repeatIndex];
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mainActivity).edit();
		editor.putString(AdPrefKeys.getRepeatModePreferenceKey(), value);

		// Values must parse as integers. A count above 1, e.g. "5", selects interval mode and
		// resets the bracket count to 1; 1 or less returns to single mode.
		if(Integer.parseInt(value)>1){
			editor.putString(AdPrefKeys.getCaptureModePreferenceKey(), "photo_mode_interval");
			editor.putString("preference_expo_bracketing_n_images", "1");
		}else if(Integer.parseInt(value) <=1){
			editor.putString(AdPrefKeys.getCaptureModePreferenceKey(), "photo_mode_single");
		}

		editor.apply();
		mainActivity.getApplicationInterface().getOverlay().refresh();
	}

	@Override
	public int stepPrevious() {
		if( popupScene.repeatIndex == -1 || popupScene.repeatIndex <= 0 )
			return -1;
		popupScene.repeatIndex--;
		apply();
		return popupScene.repeatIndex;
	}

	@Override
	public int stepNext() {
		if( popupScene.repeatIndex == -1 || popupScene.repeatIndex >= values.length-1 )
			return -1;
		popupScene.repeatIndex++;
		apply();
		return popupScene.repeatIndex;
	}
}
