package com.solbedex.burstcamera;

import android.Manifest;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import com.solbedex.burstcamera.host.CameraDeviceStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

import static org.robolectric.Shadows.shadowOf;

/** Starts the camera screen as the program does, with the permissions granted. */
final class Screen {
	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	static ActivityController<MainActivity> start() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION);
		return Robolectric.buildActivity(MainActivity.class).setup();
	}

	static Camera camera(MainActivity activity) {
		return activity.getPreview().getCameraController().getCamera();
	}

	static CameraDeviceStandIn device(MainActivity activity) {
		return Shadow.extract(camera(activity));
	}

	static String icon(MainActivity activity, int id) {
		ImageView view = activity.findViewById(id);
		return activity.getResources().getResourceEntryName(shadowOf(view.getDrawable()).getCreatedFromResId());
	}

	static void click(MainActivity activity, int id) {
		activity.findViewById(id).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}
}
