package com.solbedex.burstcamera.UI;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.solbedex.burstcamera.MainActivity;

/**
 * Steps through bracket stops; it writes only the stops preference and changes no mode or UI.
 */
class ExposureStopStepper extends PopupScene.Stepper {
	final PopupScene this_1;
	final String[] values;
	final MainActivity MainActivityObject;
	ExposureStopStepper(PopupScene this_1, String[] values, MainActivity MainActivityObject) {
		this_1.super();
		this.this_1 = this_1;
		this.values = values;
		this.MainActivityObject = MainActivityObject;
	}

	private void apply() {
		if( this_1.exposureStopIndex == -1 )
			return;

		String value = values[this_1.exposureStopIndex];
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainActivityObject).edit();
		editor.putString("preference_expo_bracketing_stops", value);
		editor.apply();
	}

	@Override
	public int stepPrevious() {
		// Returns -1 at the first entry.
		if( this_1.exposureStopIndex == -1 || this_1.exposureStopIndex <= 0 )
			return -1;
		this_1.exposureStopIndex--;
		apply();
		return this_1.exposureStopIndex;
	}

	@Override
	public int stepNext() {
		if( this_1.exposureStopIndex == -1 || this_1.exposureStopIndex >= values.length-1 )
			return -1;
		this_1.exposureStopIndex++;
		apply();
		return this_1.exposureStopIndex;
	}
}
