package com.solbedex.burstcamera.UI;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.solbedex.burstcamera.AdPrefKeys;
import com.solbedex.burstcamera.MainActivity;
import com.solbedex.burstcamera.Preview.CameraPreview;

/**
 * Steps through burst counts already limited by the queue capacity. Above 1, the photo mode and
 * capture mode are set to burst; below 1, the photo mode is reset to standard; exactly 1 leaves
 * both unchanged.
 */
class FastBurstStepper extends PopupScene.Stepper {
	final PopupScene this_1;
	final String[] values;
	final MainActivity MainActivityObject;
	final CameraPreview Preview_1;
	FastBurstStepper(PopupScene this_1, String[] values, MainActivity MainActivityObject, CameraPreview Preview_1) {
		this_1.super();
		this.this_1 = this_1;
		this.values = values;
		this.MainActivityObject = MainActivityObject;
		this.Preview_1 = Preview_1;
	}

	private void apply() {
		if( this_1.fastBurstIndex == -1 )
			return;

		String value = values[this_1.fastBurstIndex];
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainActivityObject).edit();
		editor.putString("preference_fast_burst_n_images", value);

		if(Integer.parseInt(value)>1){
			editor.putString("preference_photo_mode", "preference_photo_mode_fast_burst");
			editor.putString(AdPrefKeys.getCaptureModePreferenceKey(), "photo_mode_burst");
		}else if(Integer.parseInt(value) <1){
			editor.putString("preference_photo_mode", "preference_photo_mode_std");
		}
		editor.apply();

		if( Preview_1.getCameraController() != null ) {
			// The count is pushed to the camera controller only while one is open.
			Preview_1.getCameraController().setBurstImageCount(MainActivityObject.getApplicationInterface().getBurstImageCount());
		}

		MainActivityObject.getApplicationInterface().getOverlay().refresh();
	}

	@Override
	public int stepPrevious() {
		if( this_1.fastBurstIndex == -1 || this_1.fastBurstIndex <= 0 )
			return -1;
		this_1.fastBurstIndex--;
		apply();
		return this_1.fastBurstIndex;
	}

	@Override
	public int stepNext() {
		if( this_1.fastBurstIndex == -1 || this_1.fastBurstIndex >= values.length-1 )
			return -1;
		this_1.fastBurstIndex++;
		apply();
		return this_1.fastBurstIndex;
	}
}
