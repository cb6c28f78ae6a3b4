package com.solbedex.burstcamera;

/**
 * Preference keys shared by the settings screen and the main screen.
 */
public class PreferenceKeys {

	/**
	 * Each getter returns a fixed key; both screens must read and write these exact strings.
	 */
	public static String getShowAdPreferenceKey() {
		return "preference_show_ad";
	}

	public static String getFullSizeUnlockPreferenceKey() {
		return "preference_full_size_unlock";
	}

	public static String getUsingSAFPreferenceKey() {
		return "preference_using_saf";
	}

	public static String getUiPlacementPreferenceKey() {
		return "preference_ui_placement";
	}
}
