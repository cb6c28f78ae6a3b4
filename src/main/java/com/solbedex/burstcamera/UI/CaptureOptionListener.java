/*
 * Handles a tap in the capture-mode button row by rewriting the shared capture preferences and
 * steering the UI to the next step. Interval and bracketing choices only reset the photo mode to
 * standard and open the matching settings popup, where the steppers finish the setup. Single, HDR
 * and DRO reset the bracket and repeat counts to 1, refresh the overlay and show a toast. Fast
 * burst opens its popup before writing its preferences, and every branch ends by refreshing the
 * exposure-bracket icon.
 */
package com.solbedex.burstcamera.UI;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.solbedex.burstcamera.AdPrefKeys;
import com.solbedex.burstcamera.MainActivity;

class CaptureOptionListener extends PopupScene.OptionListener {

	final PopupScene popupScene;
	final MainActivity mainActivity;

	CaptureOptionListener(PopupScene popupScene, MainActivity mainActivity) {
		popupScene.super();
		this.popupScene = popupScene;
		this.mainActivity = mainActivity;
	}

	@Override
	public void onOptionSelected(String option) {
		Log.d("Clicked Capture Mode : ", option);
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mainActivity).edit();

		// Option strings are the raw values of the photo_mode_values array the popup used to build
		// this row, so each branch matches one of those entries; any other string only closes the
		// popup.
		if (option.equals("photo_mode_interval")) {
			editor.putString("preference_photo_mode", "preference_photo_mode_std");
			editor.apply();
			mainActivity.closePopup();
			mainActivity.getMainUI().showSettingsPopup("Interval Shot");
		}
		else if (option.equals("photo_mode_bracketing")) {
			editor.putString("preference_photo_mode", "preference_photo_mode_std");
			editor.apply();
			mainActivity.closePopup();
			mainActivity.getMainUI().showSettingsPopup("Exposure bracket");
		}
		else if (option.equals("photo_mode_single")) {

			// Single mode clears leftover bracket and repeat counts, so both keys read 1 whatever
			// mode was active before.
			editor.putString("preference_photo_mode", "preference_photo_mode_std");
			editor.putString(AdPrefKeys.getCaptureModePreferenceKey(), "photo_mode_single");
			editor.putString("preference_expo_bracketing_n_images", "1");
			editor.putString(AdPrefKeys.getRepeatModePreferenceKey(), "1");
			editor.apply();

			mainActivity.closePopup();
			mainActivity.getApplicationInterface().getOverlay().refresh();
			mainActivity.showToast("Single Photo");
		}
		else if (option.equals("photo_mode_burst")) {

			// The popup is swapped before the preferences are written. apply() updates the
			// in-memory preferences at once and writes to disk later, so the overlay refresh after
			// it already sees the burst mode.
			mainActivity.closePopup();

			mainActivity.getMainUI().showSettingsPopup("Fast Burst");

			editor.putString("preference_photo_mode", "preference_photo_mode_fast_burst");
			editor.putString("preference_expo_bracketing_n_images", "1");
			editor.putString(AdPrefKeys.getCaptureModePreferenceKey(), "photo_mode_burst");
			editor.putString(AdPrefKeys.getRepeatModePreferenceKey(), "1");
			editor.apply();
			mainActivity.getApplicationInterface().getOverlay().refresh();
		}
		else if (option.equals("photo_mode_hdr")) {
			editor.putString("preference_photo_mode", "preference_photo_mode_hdr");
			editor.putString(AdPrefKeys.getCaptureModePreferenceKey(), "photo_mode_hdr");
			editor.putString("preference_expo_bracketing_n_images", "1");
			editor.putString(AdPrefKeys.getRepeatModePreferenceKey(), "1");
			editor.apply();
			mainActivity.closePopup();
			mainActivity.getApplicationInterface().getOverlay().refresh();
			mainActivity.showToast("HDR Mode");
		}
		else if (option.equals("photo_mode_dro")) {
			editor.putString("preference_photo_mode", "preference_photo_mode_dro");
			editor.putString(AdPrefKeys.getCaptureModePreferenceKey(), "photo_mode_dro");
			editor.putString("preference_expo_bracketing_n_images", "1");
			editor.putString(AdPrefKeys.getRepeatModePreferenceKey(), "1");
			editor.apply();
			mainActivity.closePopup();
			mainActivity.getApplicationInterface().getOverlay().refresh();
			mainActivity.showToast("DRO Mode ");
		}
		else
			mainActivity.closePopup();

		// Runs after every branch, including the plain close, so the icon follows whatever the
		// branch stored.
		mainActivity.getMainUI().updateExpBracketIcon();

	}
}
