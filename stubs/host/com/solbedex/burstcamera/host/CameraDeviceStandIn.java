// Stand-in for the camera device under Robolectric (registered in robolectric.properties). It adds
// a back and a front camera with their supported values and video profiles, and its takePicture
// returns a real JPEG of the set picture size, lighter or darker with the exposure compensation.
package com.solbedex.burstcamera.host;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;
import java.util.Map;

@Implements(Camera.class)
public class CameraDeviceStandIn extends ShadowCamera {

	@RealObject
	private Camera realCamera;

	/** Each test starts with the cameras as the device has them. */
	@Resetter
	public static void reset() {
		ShadowCamera.clearCameraInfo();
		ReflectionHelpers.<Map<?, ?>>getStaticField(ShadowCamera.class, "cameraParameters").clear();
	}

	private static void register() {
		if( ShadowCamera.getNumberOfCameras() > 0 )
			return;
		addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90, true);
		addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270, false);
		addProfile(0, CamcorderProfile.QUALITY_1080P, 1920, 1080, 17000000);
		addProfile(0, CamcorderProfile.QUALITY_720P, 1280, 720, 10000000);
		addProfile(0, CamcorderProfile.QUALITY_480P, 720, 480, 2500000);
		addProfile(0, CamcorderProfile.QUALITY_TIME_LAPSE_HIGH, 1920, 1080, 17000000);
		addProfile(1, CamcorderProfile.QUALITY_720P, 1280, 720, 10000000);
		addProfile(1, CamcorderProfile.QUALITY_480P, 720, 480, 2500000);
	}

	private static void addCamera(int id, int facing, int orientation, boolean canDisableShutterSound) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		info.orientation = orientation;
		info.canDisableShutterSound = canDisableShutterSound;
		ShadowCamera.addCameraInfo(id, info);
	}

	private static void addProfile(int id, int quality, int width, int height, int bitRate) {
		ShadowCamcorderProfile.addProfile(id, quality, ShadowCamcorderProfile.createProfile(30, quality, MediaRecorder.OutputFormat.MPEG_4,
				MediaRecorder.VideoEncoder.H264, bitRate, 30, width, height, MediaRecorder.AudioEncoder.AAC, 96000, 48000, 2));
	}

	@Implementation
	protected static int getNumberOfCameras() {
		register();
		return ShadowCamera.getNumberOfCameras();
	}

	@Implementation
	protected static void getCameraInfo(int cameraId, Camera.CameraInfo info) {
		register();
		ShadowCamera.getCameraInfo(cameraId, info);
	}

	@Implementation
	protected static Camera open() {
		return open(0);
	}

	@Implementation
	protected static Camera open(int cameraId) {
		register();
		Camera camera = ShadowCamera.open(cameraId);
		Camera.Parameters parameters = camera.getParameters();
		// A real camera reports its own supported values; here each camera gets these fixed lists
		// on its first open after a reset.
		if( parameters.get("whitebalance-values") == null ) {
			boolean back = cameraId == 0;
			parameters.set("picture-size-values", back ? "2048x1536,1920x1080,1280x960,640x480" : "1280x960,640x480");
			parameters.set("picture-size", "1280x960");
			parameters.set("preview-size-values", "1280x960,1280x720,640x480");
			parameters.set("flash-mode-values", back ? "off,auto,on,torch,red-eye" : "off");
			parameters.set("flash-mode", back ? "auto" : "off");
			parameters.set("focus-mode-values", back ? "auto,infinity,macro,fixed,continuous-picture,continuous-video" : "fixed");
			parameters.set("focus-mode", back ? "auto" : "fixed");
			parameters.set("whitebalance-values", back ? "auto,incandescent,fluorescent,daylight,cloudy-daylight" : "auto,daylight");
			parameters.set("whitebalance", "auto");
			parameters.set("effect-values", "none,mono,negative,sepia");
			parameters.set("effect", "none");
			if( back ) {
				parameters.set("scene-mode-values", "auto,night,portrait,landscape,sports");
				parameters.set("scene-mode", "auto");
				parameters.set("iso-values", "auto,100,200,400,800");
				parameters.set("iso", "auto");
				parameters.set("antibanding-values", "auto,50hz,60hz,off");
				parameters.set("antibanding", "auto");
				parameters.set("zoom-supported", "true");
				parameters.set("max-zoom", "30");
				parameters.set("zoom", "0");
				parameters.set("auto-exposure-lock-supported", "true");
				parameters.set("auto-exposure-lock", "false");
				parameters.set("video-snapshot-supported", "true");
				parameters.set("video-stabilization-supported", "true");
				parameters.set("max-num-detected-faces-hw", "3");
			}
			parameters.set("jpeg-quality", "90");
			camera.setParameters(parameters);
		}
		return camera;
	}

	/** A gradient of the picture size, each exposure step brighter or darker by 20 levels. */
	@Implementation
	protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
		// The real Camera delivers these callbacks later through its looper and calls raw too;
		// here shutter and jpeg run before this method returns and raw never runs.
		if( shutter != null )
			shutter.onShutter();
		Camera.Parameters parameters = getParameters();
		Camera.Size size = parameters.getPictureSize();
		int offset = Math.round(parameters.getExposureCompensation() * parameters.getExposureCompensationStep() * 40);
		Bitmap bitmap = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
		int[] row = new int[size.width];
		for(int x = 0; x < size.width; x++) {
			// Generated, not captured: at offset 0 the columns run from 40 to 199, and
			// compensation 2 with step 0.5 adds 40 to each.
			int level = Math.max(0, Math.min(255, 40 + 160 * x / size.width + offset));
			row[x] = Color.rgb(level, level, level);
		}
		for(int y = 0; y < size.height; y++)
			bitmap.setPixels(row, 0, size.width, 0, y, size.width, 1);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, parameters.getJpegQuality(), out);
		if( jpeg != null )
			jpeg.onPictureTaken(out.toByteArray(), realCamera);
	}
}
