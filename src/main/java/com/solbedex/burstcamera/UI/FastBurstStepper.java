/*
 * Steps through the allowed fast-burst image counts, using the popup's fastBurstIndex field as its
 * position. Each step stores the count and switches the photo mode according to it. When a camera
 * controller exists, it then pushes the app's current burst image count to that controller, and
 * finally refreshes the overlay.
 */
package com.solbedex.burstcamera.UI;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.solbedex.burstcamera.AdPrefKeys;
import com.solbedex.burstcamera.MainActivity;
import com.solbedex.burstcamera.Preview.CameraPreview;

class FastBurstStepper extends PopupScene.Stepper {
	final PopupScene popupScene;
	final String[] values;
	final MainActivity mainActivity;
	final CameraPreview preview;
	FastBurstStepper(PopupScene popupScene, String[] values, MainActivity mainActivity, CameraPreview preview) {
		popupScene.super();
		this.popupScene = popupScene;
		this.values = values;
		this.mainActivity = mainActivity;
		this.preview = preview;
	}

	private void apply() {
		if( popupScene.fastBurstIndex == -1 )
			return;

		String value = values[popupScene.fastBurstIndex];
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mainActivity).edit();
		editor.putString("preference_fast_burst_n_images", value);

		// A count above 1 selects fast-burst photo mode and burst capture mode, and a count below
		// 1 selects standard photo mode. Exactly 1 changes only the stored count.
		if(Integer.parseInt(value)>1){
			editor.putString("preference_photo_mode", "preference_photo_mode_fast_burst");
			editor.putString(AdPrefKeys.getCaptureModePreferenceKey(), "photo_mode_burst");
		}else if(Integer.parseInt(value) <1){
			editor.putString("preference_photo_mode", "preference_photo_mode_std");
		}
		editor.apply();

		// The controller can be null; then only the stored preference changes.
		if( preview.getCameraController() != null ) {
			preview.getCameraController().setBurstImageCount(mainActivity.getApplicationInterface().getBurstImageCount());
		}

		mainActivity.getApplicationInterface().getOverlay().refresh();
	}

	@Override
	public int stepPrevious() {
		if( popupScene.fastBurstIndex == -1 || popupScene.fastBurstIndex <= 0 )
			return -1;
		popupScene.fastBurstIndex--;
		apply();
		return popupScene.fastBurstIndex;
	}

	@Override
	public int stepNext() {
		if( popupScene.fastBurstIndex == -1 || popupScene.fastBurstIndex >= values.length-1 )
			return -1;
		popupScene.fastBurstIndex++;
		apply();
		return popupScene.fastBurstIndex;
	}
}
