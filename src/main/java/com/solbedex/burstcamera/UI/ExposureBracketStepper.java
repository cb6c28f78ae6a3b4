package com.solbedex.burstcamera.UI;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.solbedex.burstcamera.AdPrefKeys;
import com.solbedex.burstcamera.MainActivity;

/**
 * Steps through bracket image counts and saves each step at once. More than one image switches the
 * capture mode to bracketing and resets repeat to 1; one or fewer switches to single. Values must
 * parse as integers.
 */
class ExposureBracketStepper extends PopupScene.Stepper {
	final PopupScene this_1;
	final String[] values;
	final MainActivity MainActivityObject;
	ExposureBracketStepper(PopupScene this_1, String[] values, MainActivity MainActivityObject) {
		this_1.super();
		this.this_1 = this_1;
		this.values = values;
		this.MainActivityObject = MainActivityObject;
	}

	private void apply() {

		if( this_1.exposureBracketIndex == -1 )
			return;

		String value = values[this_1.exposureBracketIndex];
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainActivityObject).edit();
		editor.putString("preference_expo_bracketing_n_images", value);

		if(Integer.parseInt(value)>1){
			editor.putString(AdPrefKeys.getCaptureModePreferenceKey(), "photo_mode_bracketing");
			editor.putString(AdPrefKeys.getRepeatModePreferenceKey(), "1");
		}else if(Integer.parseInt(value) <=1){
			editor.putString(AdPrefKeys.getCaptureModePreferenceKey(), "photo_mode_single");
		}

		editor.apply();

		MainActivityObject.getMainUI().refreshLayout();
		MainActivityObject.getMainUI().updateExpBracketIcon();
		MainActivityObject.getApplicationInterface().getOverlay().refresh();
	}

	@Override
	public int stepPrevious() {
		// Returns -1 at the first entry.
		if( this_1.exposureBracketIndex == -1 || this_1.exposureBracketIndex <= 0 )
			return -1;
		this_1.exposureBracketIndex--;
		apply();
		return this_1.exposureBracketIndex;
	}

	@Override
	public int stepNext() {
		if( this_1.exposureBracketIndex == -1 || this_1.exposureBracketIndex >= values.length-1 )
			return -1;
		this_1.exposureBracketIndex++;
		apply();
		return this_1.exposureBracketIndex;
	}
}
