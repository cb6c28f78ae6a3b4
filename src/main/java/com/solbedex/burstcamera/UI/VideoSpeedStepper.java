package com.solbedex.burstcamera.UI;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.solbedex.burstcamera.AdPrefKeys;
import com.solbedex.burstcamera.MainActivity;
import com.solbedex.burstcamera.R;
import com.solbedex.burstcamera.Preview.CameraPreview;

import java.util.List;

/**
 * Steps through capture rates and saves the rate under the current camera's key. The popup sets
 * captureIndex before constructing this, so the starting rate is known.
 */
class VideoSpeedStepper extends PopupScene.Stepper {
	final PopupScene this_1;
	final List<Float> capture_rates;
	final MainActivity MainActivityObject;
	final CameraPreview Preview_1;
	final List<String> descriptions;
	private int old_capture_rate_index;

	VideoSpeedStepper(PopupScene this_1, List<Float> capture_rates, MainActivity MainActivityObject, CameraPreview Preview_1, List<String> descriptions) {
		this_1.super();
		this.this_1 = this_1;
		this.capture_rates = capture_rates;
		this.MainActivityObject = MainActivityObject;
		this.Preview_1 = Preview_1;
		this.descriptions = descriptions;
		// Tracks the last applied index so the toast logic can compare old and new rates.
		old_capture_rate_index = this_1.captureIndex;
	}

	private void apply() {
		if( this_1.captureIndex == -1 )
			return;

		float rate = capture_rates.get(this_1.captureIndex);
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainActivityObject).edit();
		editor.putFloat(AdPrefKeys.getVideoCaptureRatePreferenceKey(Preview_1.getCameraId()), rate);
		editor.apply();

		// only show a toast when switching into or out of slow motion
		float old_rate = capture_rates.get(old_capture_rate_index);
		// Slow motion means more than 1e-5 below 1.0. A toast appears only when slow motion turns
		// on or off, e.g. 1.0 to 0.5 shows "enabled", while 0.5 to 0.25 shows nothing.
		boolean old_is_slow_motion = old_rate < 1.0f-1.0e-5f;
		boolean new_is_slow_motion = rate < 1.0f-1.0e-5f;
		boolean toast = old_is_slow_motion == new_is_slow_motion;
		if( !toast ) {
			String string;
			if( new_is_slow_motion ) {
				string = this_1.getResources().getString(R.string.slow_motion_enabled) + "\n" +
						this_1.getResources().getString(R.string.preference_video_capture_rate) + ": " + descriptions.get(this_1.captureIndex);
			}
			else {
				string = this_1.getResources().getString(R.string.slow_motion_disabled);
			}
			MainActivityObject.getPreview().showToast(null, string);
		}
		// Updated only after the comparison above.
		old_capture_rate_index = this_1.captureIndex;

		MainActivityObject.getMainUI().refreshLayout();
	}

	@Override
	public int stepPrevious() {
		if( this_1.captureIndex == -1 || this_1.captureIndex <= 0 )
			return -1;
		this_1.captureIndex--;
		apply();
		return this_1.captureIndex;
	}

	@Override
	public int stepNext() {
		if( this_1.captureIndex == -1 || this_1.captureIndex >= capture_rates.size()-1 )
			return -1;
		this_1.captureIndex++;
		apply();
		return this_1.captureIndex;
	}
}
