package com.solbedex.burstcamera.UI;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.solbedex.burstcamera.AdPrefKeys;
import com.solbedex.burstcamera.MainActivity;

/**
 * Steps through repeat counts. Above 1, the capture mode becomes interval and the bracket count is
 * reset to 1, so repeat and bracketing never stay on together; 1 or less sets single. Values must
 * parse as integers.
 */
class RepeatStepper extends PopupScene.Stepper {
	final PopupScene this_1;
	final String[] values;
	final MainActivity MainActivityObject;
	RepeatStepper(PopupScene this_1, String[] values, MainActivity MainActivityObject) {
		this_1.super();
		this.this_1 = this_1;
		this.values = values;
		this.MainActivityObject = MainActivityObject;
	}

	private void apply() {
		if( this_1.repeatIndex == -1 )
			return;

		String value = values[this_1.repeatIndex];
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainActivityObject).edit();
		editor.putString(AdPrefKeys.getRepeatModePreferenceKey(), value);

		if(Integer.parseInt(value)>1){
			editor.putString(AdPrefKeys.getCaptureModePreferenceKey(), "photo_mode_interval");
			editor.putString("preference_expo_bracketing_n_images", "1");
		}else if(Integer.parseInt(value) <=1){
			editor.putString(AdPrefKeys.getCaptureModePreferenceKey(), "photo_mode_single");
		}

		editor.apply();
		MainActivityObject.getApplicationInterface().getOverlay().refresh();
	}

	@Override
	public int stepPrevious() {
		if( this_1.repeatIndex == -1 || this_1.repeatIndex <= 0 )
			return -1;
		this_1.repeatIndex--;
		apply();
		return this_1.repeatIndex;
	}

	@Override
	public int stepNext() {
		if( this_1.repeatIndex == -1 || this_1.repeatIndex >= values.length-1 )
			return -1;
		this_1.repeatIndex++;
		apply();
		return this_1.repeatIndex;
	}
}
