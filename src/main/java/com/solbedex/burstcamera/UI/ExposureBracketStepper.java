/*
 * Steps through the exposure bracket image counts for the bracketing popup. Its position lives in
 * the popup's exposureBracketIndex field, so the row and this stepper share one index. Each step
 * writes the chosen count and picks the capture mode from it, then refreshes the layout, the
 * bracket icon and the overlay.
 */
package com.solbedex.burstcamera.UI;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.solbedex.burstcamera.AdPrefKeys;
import com.solbedex.burstcamera.MainActivity;

class ExposureBracketStepper extends PopupScene.Stepper {
	final PopupScene popupScene;
	final String[] values;
	final MainActivity mainActivity;
	ExposureBracketStepper(PopupScene popupScene, String[] values, MainActivity mainActivity) {
		popupScene.super();
		this.popupScene = popupScene;
		this.values = values;
		this.mainActivity = mainActivity;
	}

	private void apply() {

		// -1 means the popup never set up this row, so nothing is written.
		if( popupScene.exposureBracketIndex == -1 )
			return;

		String value = values[popupScene.exposureBracketIndex];
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mainActivity).edit();
		editor.putString("preference_expo_bracketing_n_images", value);

		// Values must parse as integers. A count above 1, e.g. "3", selects bracketing and resets
		// repeat to 1; 1 or less falls back to single mode.
		if(Integer.parseInt(value)>1){
			editor.putString(AdPrefKeys.getCaptureModePreferenceKey(), "photo_mode_bracketing");
			editor.putString(AdPrefKeys.getRepeatModePreferenceKey(), "1");
		}else if(Integer.parseInt(value) <=1){
			editor.putString(AdPrefKeys.getCaptureModePreferenceKey(), "photo_mode_single");
		}

		editor.apply();

		mainActivity.getMainUI().refreshLayout();
		mainActivity.getMainUI().updateExpBracketIcon();
		mainActivity.getApplicationInterface().getOverlay().refresh();
	}

	@Override
	public int stepPrevious() {
		// At the lower end -1 is returned, and the row's click handler then leaves the label and
		// arrows as they are.
		if( popupScene.exposureBracketIndex == -1 || popupScene.exposureBracketIndex <= 0 )
			return -1;
		popupScene.exposureBracketIndex--;
		apply();
		return popupScene.exposureBracketIndex;
	}

	@Override
	public int stepNext() {
		if( popupScene.exposureBracketIndex == -1 || popupScene.exposureBracketIndex >= values.length-1 )
			return -1;
		popupScene.exposureBracketIndex++;
		apply();
		return popupScene.exposureBracketIndex;
	}
}
