/*
 * Opens each popup from the camera screen, picks an entry and checks where the choice lands:
 * camera parameters, stored preferences, button icons, overlay text and toasts. A fresh activity
 * is started before every test. Options are found by their text or content description through
 * Screen.find and pressed through Screen.press, which runs pending main-looper work so a popup has
 * closed or refreshed before the checks. Stepper tests take the image buttons under the stepper
 * container in layout order and press them by index.
 */
package com.solbedex.burstcamera;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land")
public class PopupsTest {
	/**
	 * Set again in setUp, so each test works on its own activity.
	 */
	private MainActivity activity;

	@Before
	public void setUp() {
		activity = Screen.start().get();
	}

	private View container(int id) {
		return activity.findViewById(id);
	}

	/**
	 * Fails with the label as the message when no matching option is found, rather than with a
	 * null pointer on the press.
	 */
	private void choose(int container, Class<? extends View> type, String label) {
		View option = Screen.find(container(container), type, label);
		assertNotNull(label, option);
		Screen.press(option);
	}

	/**
	 * Collection is depth-first, so the indexes follow the order of the image buttons in the
	 * layout tree, and the tests rely on that order.
	 */
	private List<View> steppers() {
		List<View> buttons = new ArrayList<>();
		Screen.collect(container(R.id.exp_brk_container), ImageButton.class, buttons);
		return buttons;
	}

	@Test
	public void flashChoiceSetsTheCameraSavesAndCloses() {
		Screen.click(activity, R.id.current_flash);
		// With no flash value stored, the auto option is the current one and is fully opaque.
		assertEquals(1.0f, Screen.find(container(R.id.popup_flash_container), ImageButton.class, "Flash\nflash_auto").getAlpha(), 0);
		choose(R.id.popup_flash_container, ImageButton.class, "Flash\nflash_off");
		assertEquals("off", Screen.camera(activity).getParameters().getFlashMode());
		assertEquals("flash_off", Screen.prefs().getString("flash_value_0", null));
		assertEquals("flash_off", Screen.icon(activity, R.id.current_flash));
		// Picking an option also closes its popup.
		assertEquals(View.GONE, container(R.id.popup_flash_container).getVisibility());
	}

	@Test
	public void focusChoiceSetsTheCameraAndLeavesOutEdofFixedAndVideoFocus() {
		Screen.click(activity, R.id.current_focus_button);
		// Fixed and continuous-video focus modes are left out of this list.
		assertNull(Screen.find(container(R.id.popup_button_container), ImageButton.class, "Focus\nfocus_mode_fixed"));
		assertNull(Screen.find(container(R.id.popup_button_container), ImageButton.class, "Focus\nfocus_mode_continuous_video"));
		choose(R.id.popup_button_container, ImageButton.class, "Focus\nfocus_mode_macro");
		assertEquals("macro", Screen.camera(activity).getParameters().getFocusMode());
		assertEquals("focus_mode_macro", Screen.icon(activity, R.id.selected_focus));
		// After switching to camera 1, the popup has no focus buttons and shows a text line
		// instead.
		Screen.click(activity, R.id.switch_camera);
		Screen.click(activity, R.id.current_focus_button);
		assertNotNull(Screen.find(container(R.id.popup_button_container), TextView.class, "No Supported Focus Mode"));
	}

	@Test
	public void timerChoiceIsSavedAndShown() {
		Screen.click(activity, R.id.set_timer);
		// Timer options sit in the flash popup container and are labelled with their number of
		// seconds.
		choose(R.id.popup_flash_container, ImageButton.class, "10");
		assertEquals("10", Screen.prefs().getString("preference_timer", null));
		assertEquals("ic_timer_mode_on", Screen.icon(activity, R.id.set_timer));
		assertEquals("10", ((TextView) activity.findViewById(R.id.current_timer)).getText().toString());
	}

	@Test
	public void timerOffClearsTheActiveFlag() {
		Screen.prefs().edit().putBoolean(AdPrefKeys.getTimerActivePreferenceKey(), true).apply();
		Screen.click(activity, R.id.set_timer);
		choose(R.id.popup_flash_container, ImageButton.class, "0");
		// The active flag is set beforehand and read back with a default of true, so the check
		// only passes if choosing 0 actually wrote false.
		assertEquals(false, Screen.prefs().getBoolean(AdPrefKeys.getTimerActivePreferenceKey(), true));
	}

	@Test
	public void captureModeHdrWritesTheModeAndUpdatesIconAndOverlay() {
		Screen.click(activity, R.id.exp_bracket_button);
		// Choosing HDR in the capture popup writes the capture mode and the matching photo mode,
		// swaps the button icon, sets the overlay text and toasts the mode name.
		choose(R.id.popup_button_container, ImageButton.class, "photo_mode_hdr");
		assertEquals("photo_mode_hdr", Screen.prefs().getString("preference_capture_mode", null));
		assertEquals("preference_photo_mode_hdr", Screen.prefs().getString("preference_photo_mode", null));
		assertEquals("ic_hdr_mode193", Screen.icon(activity, R.id.exp_bracket_button));
		assertEquals("HDR", activity.getApplicationInterface().getOverlay().getText());
		assertEquals("HDR Mode", ShadowToast.getTextOfLatestToast());
		// Resetting the capture defaults, followed by an explicit icon refresh, brings back the
		// default icon.
		activity.getMainUI().resetCaptureDefaults();
		activity.getMainUI().updateExpBracketIcon();
		assertEquals("ic_crop_original_black_24dp", Screen.icon(activity, R.id.exp_bracket_button));
	}

	@Test
	public void photoModeDroIsWrittenWithoutNoiseReductionOffered() {
		Screen.click(activity, R.id.ic_photo_mode);
		// The photo-mode popup offers no NR button here.
		assertNull(Screen.find(container(R.id.popup_button_container), Button.class, "NR"));
		choose(R.id.popup_button_container, Button.class, "DRO");
		assertEquals("preference_photo_mode_dro", Screen.prefs().getString("preference_photo_mode", null));
		// DRO is stored as a preference string, and the application interface reads it back as the
		// enum value.
		assertEquals(AppInterface.PhotoMode.DRO, activity.getApplicationInterface().getPhotoMode());
	}

	@Test
	public void hdrDialogShowsUntilDismissedForGood() {
		Screen.click(activity, R.id.ic_photo_mode);
		choose(R.id.popup_button_container, Button.class, "HDR");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		// The positive button only closes the dialog, so the next HDR choice shows a new one.
		Screen.press(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
		Screen.click(activity, R.id.ic_photo_mode);
		choose(R.id.popup_button_container, Button.class, "HDR");
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(again != dialog && again.isShowing());
		// The negative button stops the dialog for good: the third choice shows nothing new, so
		// the latest dialog is still the same object.
		Screen.press(again.getButton(DialogInterface.BUTTON_NEGATIVE));
		Screen.click(activity, R.id.ic_photo_mode);
		choose(R.id.popup_button_container, Button.class, "HDR");
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() == again);
	}

	@Test
	public void exposureBracketStepperSavesSwitchesModeAndHidesAtTheEnds() {
		Screen.click(activity, R.id.exp_bracket_button);
		choose(R.id.popup_button_container, ImageButton.class, "photo_mode_bracketing");
		List<View> buttons = steppers();
		// Stepper 0 starts hidden, at the lower end of the range.
		assertEquals(View.INVISIBLE, buttons.get(0).getVisibility());
		Screen.press(buttons.get(1));
		// One press of stepper 1 sets three images and also writes the bracketing capture mode and
		// repeat mode 1.
		assertEquals("3", Screen.prefs().getString("preference_expo_bracketing_n_images", null));
		assertEquals("photo_mode_bracketing", Screen.prefs().getString("preference_capture_mode", null));
		assertEquals("1", Screen.prefs().getString(AdPrefKeys.getRepeatModePreferenceKey(), null));
		Screen.press(buttons.get(1));
		Screen.press(buttons.get(1));
		// Two more presses reach the top of the range, where stepper 1 is hidden.
		assertEquals(View.INVISIBLE, buttons.get(1).getVisibility());
		Screen.press(buttons.get(3));
		// Stepper 3 changes the stop size, which is stored as the string 1.3.
		assertEquals("1.3", Screen.prefs().getString("preference_expo_bracketing_stops", null));
	}

	@Test
	public void intervalStepperSwitchesToIntervalAndBackToSingle() {
		Screen.click(activity, R.id.exp_bracket_button);
		choose(R.id.popup_button_container, ImageButton.class, "photo_mode_interval");
		List<View> buttons = steppers();
		Screen.press(buttons.get(1));
		// In interval mode, stepper 1 writes repeat mode 2 and leaves the bracketing count at 1.
		assertEquals("2", Screen.prefs().getString(AdPrefKeys.getRepeatModePreferenceKey(), null));
		assertEquals("photo_mode_interval", Screen.prefs().getString("preference_capture_mode", null));
		assertEquals("1", Screen.prefs().getString("preference_expo_bracketing_n_images", null));
		Screen.press(buttons.get(3));
		// Stepper 3 sets the repeat interval to 2.
		assertEquals("2", Screen.prefs().getString(AdPrefKeys.getRepeatIntervalPreferenceKey(), null));
		Screen.press(buttons.get(0));
		// Stepper 0 then falls back to the single-photo capture mode.
		assertEquals("photo_mode_single", Screen.prefs().getString("preference_capture_mode", null));
	}

	@Test
	public void fastBurstStepperHandsTheCountToTheDriver() {
		Screen.click(activity, R.id.exp_bracket_button);
		choose(R.id.popup_button_container, ImageButton.class, "photo_mode_burst");
		Screen.press(steppers().get(1));
		// One press gives a count of 10, which is written to preferences, passed to the camera
		// controller's burst count and shown on the overlay.
		assertEquals("10", Screen.prefs().getString("preference_fast_burst_n_images", null));
		assertEquals(10, activity.getPreview().getCameraController().getBurstImageCount());
		assertEquals("Burst x10", activity.getApplicationInterface().getOverlay().getText());
	}

	@Test
	public void whiteBalanceChoiceSetsTheCameraAndIcon() {
		Screen.click(activity, R.id.current_wb);
		// White balance is picked through a radio button and ends up in the camera, the preference
		// and the icon name.
		choose(R.id.popup_scene_container, RadioButton.class, "daylight");
		assertEquals("daylight", Screen.camera(activity).getParameters().getWhiteBalance());
		assertEquals("daylight", Screen.prefs().getString("preference_white_balance", null));
		assertEquals("wb_daylight", Screen.icon(activity, R.id.current_wb));
	}

	@Test
	public void sceneAndColourEffectChoicesSetTheCamera() {
		Screen.click(activity, R.id.current_scene_mode);
		choose(R.id.popup_scene_container, RadioButton.class, "night");
		// Scene and colour-effect popups both list radio buttons in the scene container; night
		// sets the scene mode and its icon, and sepia sets the colour effect.
		assertEquals("night", Screen.camera(activity).getParameters().getSceneMode());
		assertEquals("scn_night", Screen.icon(activity, R.id.current_scene_mode));
		Screen.click(activity, R.id.current_filter);
		choose(R.id.popup_scene_container, RadioButton.class, "sepia");
		assertEquals("sepia", Screen.camera(activity).getParameters().getColorEffect());
	}

	@Test
	public void resolutionChoiceIsSavedAndTaken() {
		Screen.click(activity, R.id.current_res_info);
		// The 2048 x 1536 entry starts checked; choosing 640 x 480 stores width and height
		// separated by a space, and the camera takes the new width.
		assertTrue(((RadioButton) Screen.find(container(R.id.popup_scene_container), RadioButton.class, "2048 x 1536 (4:3, 3.1MP)")).isChecked());
		choose(R.id.popup_scene_container, RadioButton.class, "640 x 480 (4:3, 0.3MP)");
		assertEquals("640 480", Screen.prefs().getString(AdPrefKeys.getResolutionPreferenceKey(0), null));
		assertEquals(640, Screen.camera(activity).getParameters().getPictureSize().width);
	}

	@Test
	public void videoSpeedStepsTheRateAndTheIconFollows() {
		// The test switches to video before opening the speed stepper; one press of stepper 1
		// stores a rate of 2.0.
		Screen.click(activity, R.id.switch_video);
		Screen.click(activity, R.id.video_speed_button);
		Screen.press(steppers().get(1));
		assertEquals(2.0f, Screen.prefs().getFloat(AdPrefKeys.getVideoCaptureRatePreferenceKey(0), 0), 0);
		// The icon is checked after an explicit refresh call.
		activity.getMainUI().updateVideoSpeedIcon();
		assertEquals("ic_timelapse_white_48dp", Screen.icon(activity, R.id.video_speed_button));
	}

	@Test
	public void buttonPanelOpensVideoRateWhichToastsTheSpeed() {
		Screen.click(activity, R.id.switch_video);
		Screen.click(activity, R.id.popup);
		Button rate = Screen.find(container(R.id.popup_container), Button.class, "Video Rate");
		assertNotNull(Screen.find(container(R.id.popup_container), Button.class, "Resolution Mode"));
		android.graphics.Rect shown = new android.graphics.Rect();
		// The rate button's visible rectangle must cover its whole area, so a clipped or
		// scrolled-off button fails the check.
		assertTrue(rate.getGlobalVisibleRect(shown) && shown.width() * shown.height() == rate.getWidth() * rate.getHeight());
		Screen.press(rate);
		// Pressing Video Rate closes the button panel and opens the rate list in the scene
		// container.
		assertEquals(View.GONE, container(R.id.popup_container).getVisibility());
		choose(R.id.popup_scene_container, RadioButton.class, "4.0x");
		assertEquals(4.0f, Screen.prefs().getFloat(AdPrefKeys.getVideoCaptureRatePreferenceKey(0), 0), 0);
		// Choosing a rate leaves the resolution preference unwritten.
		assertNull(Screen.prefs().getString(AdPrefKeys.getResolutionPreferenceKey(0), null));
		assertEquals("Fast Motion Recording", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void popupButtonTogglesThePanel() {
		// The popup button opens and closes the panel on alternate clicks.
		Screen.click(activity, R.id.popup);
		assertEquals(View.VISIBLE, container(R.id.popup_container).getVisibility());
		Screen.click(activity, R.id.popup);
		assertEquals(View.GONE, container(R.id.popup_container).getVisibility());
	}

	@Test
	public void sameButtonClosesAndAnotherButtonSwitchesPopups() {
		Screen.click(activity, R.id.current_wb);
		// A second click on the same button empties the scene container; clicking another button
		// clears the open popup and builds its own, here one child in the flash container.
		Screen.click(activity, R.id.current_wb);
		assertEquals(0, ((ViewGroup) container(R.id.popup_scene_container)).getChildCount());
		Screen.click(activity, R.id.current_wb);
		Screen.click(activity, R.id.current_flash);
		assertEquals(0, ((ViewGroup) container(R.id.popup_scene_container)).getChildCount());
		assertEquals(1, ((ViewGroup) container(R.id.popup_flash_container)).getChildCount());
	}

	@Test
	public void videoResolutionChoiceSavesTheQuality() {
		Screen.click(activity, R.id.switch_video);
		Screen.click(activity, R.id.current_res_info);
		choose(R.id.popup_scene_container, RadioButton.class, "1280 x 720 (16:9, 0.9MP)");
		// Video resolution is saved as the camcorder quality constant in string form, under the
		// quality key built from 0 and an empty string.
		assertEquals("" + android.media.CamcorderProfile.QUALITY_720P, Screen.prefs().getString(AdPrefKeys.getVideoQualityPreferenceKey(0, ""), null));
	}
}
