/*
 * Returns the fixed preference key strings under which settings are saved, so every reader and
 * writer uses one spelling. The per-camera keys are built by appending the camera id, and the
 * video quality key also appends a suffix.
 */
package com.solbedex.burstcamera;

/**
 * Preference keys of the capture modes, the per-camera sizes and rates, and the free edition's ad
 * flag.
 */
public class AdPrefKeys {

	public static String getTimerPreferenceKey() {
		return "preference_timer";
	}

	public static String getTimerActivePreferenceKey() {
		return "preference_timer_active";
	}

	public static String getRepeatModePreferenceKey() {
		return "preference_burst_mode";
	}

	public static String getRepeatIntervalPreferenceKey() {
		return "preference_burst_interval";
	}

	public static String getCaptureModePreferenceKey() {
		return "preference_capture_mode";
	}

	public static String getVideoCaptureRatePreferenceKey(int cameraId) {
		return "preference_capture_rate_" + cameraId;
	}

	public static String getResolutionPreferenceKey(int cameraId) {
		return "camera_resolution_" + cameraId;
	}

	/**
	 * The suffix is appended with no separator, so camera 1 with an empty suffix gives
	 * "video_quality_1".
	 */
	public static String getVideoQualityPreferenceKey(int cameraId, String suffix) {
		return "video_quality_" + cameraId + suffix;
	}

	public static String getAdKey() {
		return "ad_key";
	}
}
