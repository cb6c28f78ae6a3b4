package com.solbedex.burstcamera.UI;

import com.solbedex.burstcamera.MainActivity;
import com.solbedex.burstcamera.Preview.CameraPreview;

/**
 * Applies the flash mode to the preview and refreshes the UI, closing the popup last.
 */
class FlashOptionListener extends PopupScene.OptionListener {
	final PopupScene this_1;
	final CameraPreview Preview_1;
	final MainActivity MainActivityObject;
	FlashOptionListener(PopupScene this_1, CameraPreview Preview_1, MainActivity MainActivityObject) {
		this_1.super();
		this.this_1 = this_1;
		this.Preview_1 = Preview_1;
		this.MainActivityObject = MainActivityObject;
	}

	@Override
	public void onOptionSelected(String option) {
		Preview_1.updateFlash(option);
		MainActivityObject.getMainUI().updateFlashIcon();
		MainActivityObject.refreshButtons();
		MainActivityObject.closePopup();
	}
}
