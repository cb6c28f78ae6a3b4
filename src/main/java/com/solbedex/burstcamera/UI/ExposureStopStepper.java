/*
 * Steps through the exposure bracket stop values for the second row of the bracketing popup, using
 * the popup's exposureStopIndex field as its position. Unlike the image-count stepper, it only
 * stores the chosen stop value and refreshes nothing.
 */
package com.solbedex.burstcamera.UI;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.solbedex.burstcamera.MainActivity;

class ExposureStopStepper extends PopupScene.Stepper {
	final PopupScene popupScene;
	final String[] values;
	final MainActivity mainActivity;
	ExposureStopStepper(PopupScene popupScene, String[] values, MainActivity mainActivity) {
		popupScene.super();
		this.popupScene = popupScene;
		this.values = values;
		this.mainActivity = mainActivity;
	}

	private void apply() {
		if( popupScene.exposureStopIndex == -1 )
			return;

		String value = values[popupScene.exposureStopIndex];
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mainActivity).edit();
		editor.putString("preference_expo_bracketing_stops", value);
		editor.apply();
	}

	@Override
	public int stepPrevious() {
		if( popupScene.exposureStopIndex == -1 || popupScene.exposureStopIndex <= 0 )
			return -1;
		popupScene.exposureStopIndex--;
		apply();
		return popupScene.exposureStopIndex;
	}

	@Override
	public int stepNext() {
		// Each step method moves the index by one and then stores it. At either end it returns -1
		// and changes nothing; for example, with three values, stepNext at index 2 does nothing.
		if( popupScene.exposureStopIndex == -1 || popupScene.exposureStopIndex >= values.length-1 )
			return -1;
		popupScene.exposureStopIndex++;
		apply();
		return popupScene.exposureStopIndex;
	}
}
