/*
 * Handles a tap in the photo mode row, whose labels and modes arrive as two parallel lists built
 * by the popup. The tapped label is mapped back to its mode by position, and that mode's
 * photo-mode preference is written. For HDR a one-time info dialog may appear. The popup then
 * closes and either opens a follow-up settings popup, or refreshes the overlay and shows a toast
 * naming the mode.
 */
package com.solbedex.burstcamera.UI;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.solbedex.burstcamera.AppInterface;
import com.solbedex.burstcamera.MainActivity;
import com.solbedex.burstcamera.R;

import java.util.List;

class PhotoModeOptionListener extends PopupScene.OptionListener {

	final PopupScene popupScene;
	final List<String> photo_mode_string;
	final List<AppInterface.PhotoMode> photo_modes;
	final MainActivity mainActivity;
	PhotoModeOptionListener(PopupScene popupScene, List<String> photo_mode_string, List<AppInterface.PhotoMode> photo_modes, MainActivity mainActivity) {
		popupScene.super();
		this.popupScene = popupScene;
		this.photo_mode_string = photo_mode_string;
		this.photo_modes = photo_modes;
		this.mainActivity = mainActivity;
	}

	@Override
	public void onOptionSelected(String option) {
		Log.d("PopupScene", "clicked photo mode: " + option);
		int index = -1;
		// Linear search that stops at the first match. A label not in the list leaves index at -1,
		// and the tap does nothing.
		for(int i=0;i<photo_mode_string.size() && index == -1;i++) {
			if( option.equals(photo_mode_string.get(i)) ) {
				index = i;
			}
		}
		if( index != -1 ) {
			boolean dialog_shown = false;
			String toast_string = null;
			// The same index reads the parallel list. Position 0 is always Standard, because the
			// popup adds it first.
			AppInterface.PhotoMode photo_mode = photo_modes.get(index);
			if( photo_mode == AppInterface.PhotoMode.Standard ) {
				toast_string = popupScene.getResources().getString(R.string.photo_mode_standard_full);
			}
			else if( photo_mode == AppInterface.PhotoMode.ExpoBracketing ) {
				toast_string = popupScene.getResources().getString(R.string.photo_mode_expo_bracketing_full);
			}else if( photo_mode == AppInterface.PhotoMode.FastBurst ) {
				toast_string = popupScene.getResources().getString(R.string.photo_mode_fast_burst_full);
			}else if( photo_mode == AppInterface.PhotoMode.NoiseReduction ) {
				toast_string = popupScene.getResources().getString(R.string.photo_mode_noise_reduction_full);
			}else {
				toast_string = option; // DRO or HDR: show the option's name
			}
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mainActivity);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if( photo_mode == AppInterface.PhotoMode.Standard ) {
				editor.putString("preference_photo_mode", "preference_photo_mode_std");
				editor.putString("preference_expo_bracketing_n_images", "1");
			}
			else if( photo_mode == AppInterface.PhotoMode.DRO ) {
				editor.putString("preference_photo_mode", "preference_photo_mode_dro");
				editor.putString("preference_expo_bracketing_n_images", "1");
			}
			else if( photo_mode == AppInterface.PhotoMode.HDR ) {
				editor.putString("preference_photo_mode", "preference_photo_mode_hdr");
				editor.putString("preference_expo_bracketing_n_images", "1");
			}
			else if( photo_mode == AppInterface.PhotoMode.ExpoBracketing ) {
				// Exposure bracketing keeps the stored image count; every other mode resets it to
				// 1.
				editor.putString("preference_photo_mode", "preference_photo_mode_expo_bracketing");
			}else if( photo_mode == AppInterface.PhotoMode.FastBurst ) {
				editor.putString("preference_photo_mode", "preference_photo_mode_fast_burst");
				editor.putString("preference_expo_bracketing_n_images", "1");
			}else if( photo_mode == AppInterface.PhotoMode.NoiseReduction ) {
				editor.putString("preference_photo_mode", "preference_photo_mode_noise_reduction");
				editor.putString("preference_expo_bracketing_n_images", "1");
			}
			editor.apply();
			if( photo_mode == AppInterface.PhotoMode.HDR ) {
				// show the HDR info dialog once, unless the user dismissed it for good
				String key = "done_hdr_info";
				// Only the dialog's don't-show-again button writes this key, so pressing OK lets
				// the dialog return on the next HDR choice.
				if( !sharedPreferences.contains(key) ) {
					dialog_shown = true;
					popupScene.showDialogOnce(R.string.photo_mode_hdr, R.string.hdr_info, key);
				}
			}
			// When the dialog appears, the toast is dropped.
			if( dialog_shown )
				toast_string = null;
			mainActivity.refreshButtons();
			mainActivity.closePopup();

			if(photo_mode == AppInterface.PhotoMode.ExpoBracketing){
				mainActivity.getMainUI().showSettingsPopup("Exposure bracket");
			}else if (option.equals("INT")){
				mainActivity.getMainUI().showSettingsPopup("Interval Shot");
			}else{
				// Any other choice refreshes the overlay in place. The toast is skipped while the
				// preview reports busy.
				mainActivity.getApplicationInterface().getOverlay().refresh();
				if(!mainActivity.getPreview().isBusy()){
					mainActivity.showToast(toast_string);
				}
			}
		}
	}
}
