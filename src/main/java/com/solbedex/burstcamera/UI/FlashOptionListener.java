/*
 * Applies a tapped flash value through the preview, then updates the flash icon and the other
 * buttons before closing the popup.
 */
package com.solbedex.burstcamera.UI;

import com.solbedex.burstcamera.MainActivity;
import com.solbedex.burstcamera.Preview.CameraPreview;

class FlashOptionListener extends PopupScene.OptionListener {
	final PopupScene popupScene;
	final CameraPreview preview;
	final MainActivity mainActivity;
	FlashOptionListener(PopupScene popupScene, CameraPreview preview, MainActivity mainActivity) {
		popupScene.super();
		this.popupScene = popupScene;
		this.preview = preview;
		this.mainActivity = mainActivity;
	}

	@Override
	public void onOptionSelected(String option) {
		// The option is the raw flash value from the button row, not its label.
		preview.updateFlash(option);
		mainActivity.getMainUI().updateFlashIcon();
		mainActivity.refreshButtons();
		mainActivity.closePopup();
	}
}
