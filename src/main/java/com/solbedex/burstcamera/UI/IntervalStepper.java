package com.solbedex.burstcamera.UI;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.solbedex.burstcamera.AdPrefKeys;
import com.solbedex.burstcamera.MainActivity;

/**
 * Steps through repeat intervals; it writes only the interval key and refreshes the overlay,
 * leaving the capture mode as it is.
 */
class IntervalStepper extends PopupScene.Stepper {
	final PopupScene this_1;
	final String[] values;
	final MainActivity MainActivityObject;
	IntervalStepper(PopupScene this_1, String[] values, MainActivity MainActivityObject) {
		this_1.super();
		this.this_1 = this_1;
		this.values = values;
		this.MainActivityObject = MainActivityObject;
	}

	private void apply() {
		if( this_1.intervalIndex == -1 )
			return;

		String value = values[this_1.intervalIndex];
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainActivityObject).edit();
		editor.putString(AdPrefKeys.getRepeatIntervalPreferenceKey(), value);

		editor.apply();
		MainActivityObject.getApplicationInterface().getOverlay().refresh();
	}

	@Override
	public int stepPrevious() {
		if( this_1.intervalIndex == -1 || this_1.intervalIndex <= 0 )
			return -1;
		this_1.intervalIndex--;
		apply();
		return this_1.intervalIndex;
	}

	@Override
	public int stepNext() {
		if( this_1.intervalIndex == -1 || this_1.intervalIndex >= values.length-1 )
			return -1;
		this_1.intervalIndex++;
		apply();
		return this_1.intervalIndex;
	}
}
