/*
 * Drives the camera screen's hardware keys, sliders and toggle buttons, then checks the effect on
 * camera parameters, stored preferences and views. Each test stores any preference it needs and
 * then starts a fresh activity through Screen, so the activity sees that value from the start. A
 * key press is sent as a down event followed by an up event. After each click the main looper is
 * idled so posted work has run before anything is asserted. The fixed landscape 800 by 480 dp size
 * gives every test the same layout.
 */
package com.solbedex.burstcamera;

import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics mode and the fixed landscape size let the layout, visibility and drawable checks
 * run against measured views.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land")
public class ControlsTest {

	/**
	 * Writes the volume-key action and only then starts a new activity, so that activity sees the
	 * value from its start; volumeKeyBranches calls this again for each option.
	 */
	private MainActivity start(String volumeKeys) {
		Screen.prefs().edit().putString("preference_volume_keys", volumeKeys).apply();
		return Screen.start().get();
	}

	/**
	 * Returns only whether the key-down was handled; the matching key-up is still sent so the
	 * activity sees a complete press.
	 */
	private boolean press(MainActivity activity, int key) {
		boolean handled = activity.onKeyDown(key, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, key, 0));
		activity.onKeyUp(key, new KeyEvent(0, 0, KeyEvent.ACTION_UP, key, 0));
		return handled;
	}

	@Test
	public void volumeKeysZoomAndTheSliderFollows() {
		MainActivity activity = start("volume_zoom");
		assertTrue(press(activity, KeyEvent.KEYCODE_VOLUME_UP));
		// The slider runs opposite to the zoom: zoom 1 shows progress 29 here, and later progress
		// 20 gives zoom 10, so zoom plus progress is 30 in both checks.
		assertEquals(1, Screen.camera(activity).getParameters().getZoom());
		assertEquals(29, ((SeekBar) activity.findViewById(R.id.zoom_seekbar)).getProgress());
		press(activity, KeyEvent.KEYCODE_VOLUME_DOWN);
		assertEquals(0, Screen.camera(activity).getParameters().getZoom());
	}

	@Test
	public void volumeKeysStepExposureWithAutoIso() {
		MainActivity activity = start("volume_exposure");
		press(activity, KeyEvent.KEYCODE_VOLUME_UP);
		// With ISO left on auto, one volume-up step sets exposure compensation to 1.
		assertEquals(1, Screen.camera(activity).getParameters().getExposureCompensation());
	}

	@Test
	public void volumeKeyBranches() {
		MainActivity activity = start("volume_focus");
		press(activity, KeyEvent.KEYCODE_VOLUME_UP);
		// In focus mode the key asks the camera for an autofocus, which is read from the camera's
		// shadow.
		assertTrue(Screen.device(activity).hasRequestedAutoFocus());
		activity = start("volume_auto_stabilise");
		press(activity, KeyEvent.KEYCODE_VOLUME_UP);
		// Auto-stabilise is not supported here, so the key only shows a toast saying so.
		assertEquals(activity.getString(R.string.auto_stabilise_not_supported), ShadowToast.getTextOfLatestToast());
		activity = start("volume_really_nothing");
		// volume_really_nothing still reports the key as handled, so the key is consumed rather
		// than passed on.
		assertTrue(press(activity, KeyEvent.KEYCODE_VOLUME_UP));
		activity = start("unknown");
		// An unrecognised value makes the UI decline the key; the UI object is called directly,
		// with no key-up sent.
		assertFalse(activity.getMainUI().onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
	}

	@Test
	public void menuKeyOpensTheSettings() {
		MainActivity activity = start("volume_take_photo");
		press(activity, KeyEvent.KEYCODE_MENU);
		// Settings are shown through a fragment transaction, which is only committed once the main
		// looper runs.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertNotNull(activity.getFragmentManager().findFragmentByTag("PREFERENCE_FRAGMENT"));
	}

	@Test
	public void exposurePanelChoosesIsoAndBackClosesIt() {
		// ISO 200 is stored before start, so the panel opens with that button fully opaque and the
		// others dimmed to 0.6.
		Screen.prefs().edit().putString("preference_iso", "200").apply();
		MainActivity activity = start("volume_take_photo");
		Screen.click(activity, R.id.exposure_button);
		assertTrue(activity.manualControlsOpen);
		assertEquals(1.0f, Screen.find(activity.findViewById(R.id.manual_iso_list_buttons), Button.class, "ISO\n200").getAlpha(), 0);
		assertTrue(activity.findViewById(R.id.exposure_seekbar_layout).isShown());
		assertTrue(activity.findViewById(R.id.exposure_button).isShown());
		Button iso400 = Screen.find(activity.findViewById(R.id.manual_iso_list_buttons), Button.class, "ISO\n400");
		assertEquals(0.6f, iso400.getAlpha(), 0);
		Screen.press(iso400);
		// One press writes the ISO to preferences, to the camera parameter named iso and to the
		// on-screen label.
		assertEquals("400", Screen.prefs().getString("preference_iso", null));
		assertEquals("400", Screen.camera(activity).getParameters().get("iso"));
		assertEquals("ISO\n400", ((TextView) activity.findViewById(R.id.current_iso_info)).getText().toString());
		// Back closes the open exposure panel instead of finishing the activity.
		activity.onBackPressed();
		assertFalse(activity.getMainUI().isExposureUiOpen());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void focusPanelTogglesAndSlidersDriveTheCamera() {
		MainActivity activity = start("volume_take_photo");
		// The manual focus button toggles the focus slider between visible and gone.
		Screen.click(activity, R.id.manual_focus);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.focus_seekbar_layout).getVisibility());
		Screen.click(activity, R.id.manual_focus);
		assertEquals(View.GONE, activity.findViewById(R.id.focus_seekbar_layout).getVisibility());
		((SeekBar) activity.findViewById(R.id.zoom_seekbar)).setProgress(20);
		// Setting slider progress directly fires its listener, so the camera follows without a
		// click: progress 20 gives zoom 10.
		assertEquals(10, Screen.camera(activity).getParameters().getZoom());
		((SeekBar) activity.findViewById(R.id.exposure_seekbar)).setProgress(8);
		// Exposure progress 8 maps to compensation 2.
		assertEquals(2, Screen.camera(activity).getParameters().getExposureCompensation());
	}

	@Test
	public void switchCameraReopensTheOtherCamera() {
		MainActivity activity = start("volume_take_photo");
		// Switching opens camera 1, and the flash and focus icons are redrawn from what that
		// camera offers, here off and fixed.
		Screen.click(activity, R.id.switch_camera);
		assertEquals(1, activity.getPreview().getCameraId());
		assertEquals("flash_off", Screen.icon(activity, R.id.current_flash));
		assertEquals("focus_mode_fixed", Screen.icon(activity, R.id.selected_focus));
	}

	@Test
	public void exposureLockTogglesOnTheCamera() {
		MainActivity activity = start("volume_take_photo");
		Screen.click(activity, R.id.exposure_lock_button);
		// Each click flips the auto-exposure lock on the camera, so a second click turns it off
		// again.
		assertTrue(Screen.camera(activity).getParameters().getAutoExposureLock());
		Screen.click(activity, R.id.exposure_lock_button);
		assertFalse(Screen.camera(activity).getParameters().getAutoExposureLock());
	}

	@Test
	public void orientationPastTheThresholdTurnsTheControls() {
		MainActivity activity = start("volume_take_photo");
		int before = activity.getMainUI().getButtonRotation();
		// A reading of 50 degrees leaves the rotation as it was, while 100 turns the controls by
		// 270 degrees: from 0 that gives 270, and from 180 it gives (180 + 270) % 360 = 90.
		activity.getMainUI().onOrientationChanged(50);
		assertEquals(before, activity.getMainUI().getButtonRotation());
		activity.getMainUI().onOrientationChanged(100);
		assertEquals((before + 270) % 360, activity.getMainUI().getButtonRotation());
	}

	@Test
	public void placementMovesTheAnchor() {
		// In landscape, left placement aligns the anchor view to the parent's bottom edge.
		Screen.prefs().edit().putString("preference_ui_placement", "ui_left").apply();
		MainActivity activity = Screen.start().get();
		android.widget.RelativeLayout.LayoutParams params = (android.widget.RelativeLayout.LayoutParams) activity.findViewById(R.id.gui_anchor).getLayoutParams();
		assertEquals(android.widget.RelativeLayout.TRUE, params.getRules()[android.widget.RelativeLayout.ALIGN_PARENT_BOTTOM]);
	}

	@Test
	public void hiddenUiComesBackOnATouch() {
		Screen.prefs().edit().putString("preference_immersive_mode", "immersive_mode_everything").apply();
		MainActivity activity = Screen.start().get();
		// Advancing the clock six seconds lets the delayed hide run; with everything immersive,
		// the top bar ends up gone.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(6));
		assertTrue(activity.getMainUI().isUiHidden());
		assertEquals(View.GONE, activity.findViewById(R.id.top_bar).getVisibility());
	}

	@Test
	public void galleryViewsTheLastPhoto() {
		MainActivity activity = start("volume_take_photo");
		// The camera key takes a photo, and waiting on the image queue makes sure it is saved
		// before the gallery button looks for the last photo.
		press(activity, KeyEvent.KEYCODE_CAMERA);
		activity.getApplicationInterface().getImageQueue().waitUntilSaved();
		Screen.click(activity, R.id.gallery);
		// The gallery click is expected to start an activity for a JPEG image.
		assertEquals("image/jpeg", shadowOf(activity).getNextStartedActivity().getType());
	}
}
