/*
 * Steps through the supported video capture rates for the recording speed row, using the popup's
 * captureIndex field as its position. Each step stores the rate as a float under the camera's
 * capture-rate key, shows a toast when the step crosses into or out of slow motion, and refreshes
 * the layout.
 */
package com.solbedex.burstcamera.UI;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.solbedex.burstcamera.AdPrefKeys;
import com.solbedex.burstcamera.MainActivity;
import com.solbedex.burstcamera.R;
import com.solbedex.burstcamera.Preview.CameraPreview;

import java.util.List;

class VideoSpeedStepper extends PopupScene.Stepper {
	final PopupScene popupScene;
	final List<Float> capture_rates;
	final MainActivity mainActivity;
	final CameraPreview preview;
	final List<String> descriptions;
	/**
	 * Position of the rate in force before the latest step. It starts at the popup's index when
	 * constructed and is updated after each apply.
	 */
	private int old_capture_rate_index;

	VideoSpeedStepper(PopupScene popupScene, List<Float> capture_rates, MainActivity mainActivity, CameraPreview preview, List<String> descriptions) {
		popupScene.super();
		this.popupScene = popupScene;
		this.capture_rates = capture_rates;
		this.mainActivity = mainActivity;
		this.preview = preview;
		this.descriptions = descriptions;
		old_capture_rate_index = popupScene.captureIndex;
	}

	private void apply() {
		if( popupScene.captureIndex == -1 )
			return;

		float rate = capture_rates.get(popupScene.captureIndex);
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mainActivity).edit();
		editor.putFloat(AdPrefKeys.getVideoCaptureRatePreferenceKey(preview.getCameraId()), rate);
		editor.apply();

		// only show a toast when switching into or out of slow motion
		float old_rate = capture_rates.get(old_capture_rate_index);
		// Rates below 1 minus 1e-5 count as slow motion. For example, with rates 0.25, 0.5, 1.0
		// and 2.0, stepping from 1.0 to 0.5 crosses that line and shows the enabled toast, but
		// stepping from 0.5 to 0.25 shows none.
		boolean old_is_slow_motion = old_rate < 1.0f-1.0e-5f;
		boolean new_is_slow_motion = rate < 1.0f-1.0e-5f;
		boolean slow_motion_unchanged = old_is_slow_motion == new_is_slow_motion;
		if( !slow_motion_unchanged ) {
			String string;
			if( new_is_slow_motion ) {
				// The enabled toast names the new rate with the same label shown in the row.
				string = popupScene.getResources().getString(R.string.slow_motion_enabled) + "\n" +
						popupScene.getResources().getString(R.string.preference_video_capture_rate) + ": " + descriptions.get(popupScene.captureIndex);
			}
			else {
				string = popupScene.getResources().getString(R.string.slow_motion_disabled);
			}
			mainActivity.getPreview().showToast(null, string);
		}
		old_capture_rate_index = popupScene.captureIndex;

		mainActivity.getMainUI().refreshLayout();
	}

	@Override
	public int stepPrevious() {
		if( popupScene.captureIndex == -1 || popupScene.captureIndex <= 0 )
			return -1;
		popupScene.captureIndex--;
		apply();
		return popupScene.captureIndex;
	}

	@Override
	public int stepNext() {
		if( popupScene.captureIndex == -1 || popupScene.captureIndex >= capture_rates.size()-1 )
			return -1;
		popupScene.captureIndex++;
		apply();
		return popupScene.captureIndex;
	}
}
