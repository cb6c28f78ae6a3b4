/*
 * Applies a tapped focus mode through the preview, refreshes both focus icons and the buttons, and
 * closes the popup. Choosing manual focus also reveals the focus seekbar container that the popup
 * looked up in the activity layout.
 */
package com.solbedex.burstcamera.UI;

import android.view.View;

import com.solbedex.burstcamera.MainActivity;
import com.solbedex.burstcamera.Preview.CameraPreview;

class FocusOptionListener extends PopupScene.OptionListener {
	final PopupScene popupScene;
	final CameraPreview preview;
	final MainActivity mainActivity;
	/**
	 * Only the manual2 mode touches this view; every other mode leaves its visibility as it was.
	 */
	final View focus_seek_bar_container;
	FocusOptionListener(PopupScene popupScene, CameraPreview preview, MainActivity mainActivity, View focus_seek_bar_container) {
		popupScene.super();
		this.popupScene = popupScene;
		this.preview = preview;
		this.mainActivity = mainActivity;
		this.focus_seek_bar_container = focus_seek_bar_container;
	}

	@Override
	public void onOptionSelected(String option) {
		preview.updateFocus(option, false, true);

		mainActivity.getMainUI().updateFocusIcon();
		mainActivity.getMainUI().updateSelectedFocusIcon();
		mainActivity.refreshButtons();

		mainActivity.closePopup();

		if( option.equals("focus_mode_manual2") ) {
			// manual focus: show the focus seekbar
			focus_seek_bar_container.setVisibility(View.VISIBLE);
		}
	}
}
