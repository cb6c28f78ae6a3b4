package com.solbedex.burstcamera.UI;

import android.view.View;

import com.solbedex.burstcamera.MainActivity;
import com.solbedex.burstcamera.Preview.CameraPreview;

/**
 * Applies the focus mode and refreshes the focus views and buttons. Manual focus also shows the
 * focus seekbar after the popup closes.
 */
class FocusOptionListener extends PopupScene.OptionListener {
	final PopupScene this_1;
	final CameraPreview Preview_1;
	final MainActivity MainActivityObject;
	final View focus_seek_bar_container;
	FocusOptionListener(PopupScene this_1, CameraPreview Preview_1, MainActivity MainActivityObject, View focus_seek_bar_container) {
		this_1.super();
		this.this_1 = this_1;
		this.Preview_1 = Preview_1;
		this.MainActivityObject = MainActivityObject;
		this.focus_seek_bar_container = focus_seek_bar_container;
	}

	@Override
	public void onOptionSelected(String option) {
		Preview_1.updateFocus(option, false, true);

		MainActivityObject.getMainUI().updateFocusIcon();
		MainActivityObject.getMainUI().updateSelectedFocusIcon();
		MainActivityObject.refreshButtons();

		MainActivityObject.closePopup();

		if( option.equals("focus_mode_manual2") ) {
			// manual focus: show the focus seekbar
			focus_seek_bar_container.setVisibility(View.VISIBLE);
		}
	}
}
