/*
 * Gives the tests one way to start the camera activity with its permissions granted and to reach
 * its camera and preferences. It also names the resource behind an icon and finds, collects and
 * clicks views, idling the main looper after each click so posted work is done before the test
 * checks anything.
 */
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
	/**
	 * These are the default shared preferences of the test application; tests write here before
	 * start.
	 */
	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	static ActivityController<MainActivity> start() {
		// Permissions are granted before the activity is built, so it can use the camera, audio
		// and location without a request.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION);
		// setup takes the activity through create, start, resume and becoming visible.
		return Robolectric.buildActivity(MainActivity.class).setup();
	}

	static Camera camera(MainActivity activity) {
		return activity.getPreview().getCameraController().getCamera();
	}

	static CameraDeviceStandIn device(MainActivity activity) {
		// Returns the camera's Robolectric shadow, which the tests query for autofocus requests
		// and the preview state.
		return Shadow.extract(camera(activity));
	}

	static String icon(MainActivity activity, int id) {
		ImageView view = activity.findViewById(id);
		// Resolves the resource entry name of the drawable the view was given, which works only
		// when that drawable was loaded from a resource id.
		return activity.getResources().getResourceEntryName(shadowOf(view.getDrawable()).getCreatedFromResId());
	}

	/** The views under parent that are of the given class and carry the given text or description. */
	static <T extends android.view.View> T find(android.view.View parent, Class<T> type, String label) {
		// Searches depth-first and returns the first match, which may be parent itself, or null
		// when nothing matches. A view matches by content description or, for a TextView, by its
		// text. A missing description becomes the text null through the concatenation.
		if( type.isInstance(parent) && (label.equals(parent.getContentDescription() + "") || (parent instanceof android.widget.TextView && label.equals(String.valueOf(((android.widget.TextView) parent).getText())))) )
			return type.cast(parent);
		if( parent instanceof android.view.ViewGroup ) {
			for(int i = 0; i < ((android.view.ViewGroup) parent).getChildCount(); i++) {
				T found = find(((android.view.ViewGroup) parent).getChildAt(i), type, label);
				if( found != null )
					return found;
			}
		}
		return null;
	}

	/**
	 * Appends every view of the type in the same pre-order as find, with parent included.
	 */
	static void collect(android.view.View parent, Class<?> type, java.util.List<android.view.View> out) {
		if( type.isInstance(parent) )
			out.add(parent);
		if( parent instanceof android.view.ViewGroup ) {
			for(int i = 0; i < ((android.view.ViewGroup) parent).getChildCount(); i++)
				collect(((android.view.ViewGroup) parent).getChildAt(i), type, out);
		}
	}

	static void press(android.view.View view) {
		view.performClick();
		// Idling runs whatever the click posted, such as closing a popup or showing a dialog.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/**
	 * Same as press, after looking up the view by id in the activity.
	 */
	static void click(MainActivity activity, int id) {
		activity.findViewById(id).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}
}
