// The start launcher: Robolectric, the host here, runs the real MainActivity through its lifecycle
// with the camera stand-in and the permissions granted, prints what the main screen shows and saves
// a screenshot to target/screenshot.png. Run with: mvn -q test -Dtest=StartLauncher
package com.solbedex.burstcamera.host;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.solbedex.burstcamera.MainActivity;
import com.solbedex.burstcamera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land")
public class StartLauncher {

	@Test
	public void start() throws Exception {
		Application application = RuntimeEnvironment.getApplication();
		// On a device the user grants these at run time; here they are granted before the activity
		// starts, so checkSelfPermission reports them granted.
		shadowOf(application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		Camera camera = activity.getPreview().getCameraController().getCamera();
		System.out.println("camera opened: " + activity.getPreview().getCameraId() + " (" + activity.getPreview().getCameraManager().getFacing(activity.getPreview().getCameraId()) + ")");
		System.out.println("preview running: " + ((CameraDeviceStandIn) Shadow.extract(camera)).isPreviewing());
		System.out.println("overlay: " + activity.getApplicationInterface().getOverlay().getText());
		for(int id : new int[]{R.id.current_flash, R.id.selected_focus, R.id.set_timer, R.id.exp_bracket_button, R.id.ic_photo_mode, R.id.current_wb, R.id.current_scene_mode, R.id.current_filter, R.id.take_photo, R.id.switch_video}) {
			ImageView view = activity.findViewById(id);
			int res = shadowOf(view.getDrawable()).getCreatedFromResId();
			System.out.println("icon " + activity.getResources().getResourceEntryName(id) + ": " + (res > 0 ? activity.getResources().getResourceEntryName(res) : "none"));
		}
		StringBuilder visible = new StringBuilder();
		listVisibleButtons(activity.findViewById(android.R.id.content), visible);
		System.out.println("visible buttons:" + visible);
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try(FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: target/screenshot.png (" + root.getWidth() + "x" + root.getHeight() + ")");
		// Runs the remaining lifecycle steps in order, as the system would on leaving the app; the
		// next line shows whether the camera controller was released.
		controller.pause().stop().destroy();
		System.out.println("camera closed: " + (activity.getPreview().getCameraController() == null));
	}

	private static void listVisibleButtons(View view, StringBuilder out) {
		if( view.getVisibility() != View.VISIBLE )
			return;
		if( view instanceof ImageView && view.isClickable() && view.getId() != View.NO_ID )
			out.append(' ').append(view.getResources().getResourceEntryName(view.getId()));
		if( view instanceof ViewGroup ) {
			for(int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				listVisibleButtons(((ViewGroup) view).getChildAt(i), out);
		}
	}
}
