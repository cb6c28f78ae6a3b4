/*
 * Starts the camera screen with flash, focus and timer values already stored. It then checks that
 * the camera is previewing, that its parameters carry those values, and that the buttons show
 * matching icons and the timer text.
 */
package com.solbedex.burstcamera;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land")
public class MainActivityTest {

	@Test
	public void startsWithTheCameraOpenAndTheStoredSettingsShown() {
		// The values are written before start so the activity applies them while it is being set
		// up.
		Screen.prefs().edit().putString("flash_value_0", "flash_on").putString("focus_value_0", "focus_mode_macro").putString("preference_timer", "5").apply();
		MainActivity activity = Screen.start().get();

		assertTrue(Screen.device(activity).isPreviewing());
		// The stored names flash_on and focus_mode_macro reach the camera as the parameter values
		// on and macro.
		assertEquals("on", Screen.camera(activity).getParameters().getFlashMode());
		assertEquals("macro", Screen.camera(activity).getParameters().getFocusMode());
		assertEquals("flash_on", Screen.icon(activity, R.id.current_flash));
		assertEquals("focus_mode_macro", Screen.icon(activity, R.id.selected_focus));
		assertEquals("ic_timer_mode_on", Screen.icon(activity, R.id.set_timer));
		assertEquals("5", ((TextView) activity.findViewById(R.id.current_timer)).getText().toString());
	}
}
