/*
 * Connects one device camera, through CameraController, to a SurfaceView and an overlay view,
 * applies saved preferences to it, and runs photo and video capture. openCamera closes any open
 * camera, builds a controller, applies settings and starts the preview. closeCamera cancels
 * pending timer and repeat callbacks, stops any recording and releases the controller. A shutter
 * press either toggles recording or leads to takePhotoNow, whose callback hands JPEG frames to
 * save jobs and may schedule the next repeat shot. The flags taking_photo and timer_running,
 * remaining_repeats and the recorder together make up isBusy, which blocks switching cameras or
 * modes in the middle of a capture.
 */
package com.solbedex.burstcamera.Preview;

import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.location.Location;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.solbedex.burstcamera.AdPrefKeys;
import com.solbedex.burstcamera.AppInterface;
import com.solbedex.burstcamera.ImageSaver;
import com.solbedex.burstcamera.MainActivity;
import com.solbedex.burstcamera.camera.controller.CameraController;
import com.solbedex.burstcamera.camera.controller.Size;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Owns the camera driver, the preview surface and the PreviewView overlay above it, and runs the
 * captures: timer, burst, repeat, bracketing, HDR, DRO and video.
 */
public class CameraPreview implements SurfaceHolder.Callback {

	public enum Facing {
		FACING_BACK, FACING_FRONT, FACING_EXTERNAL
	}

	/** The cameras of the device. */
	public static class CameraManager {
		public int getNumberOfCameras() {
			return Camera.getNumberOfCameras();
		}

		/**
		 * Maps the platform info to FACING_FRONT or else FACING_BACK, so FACING_EXTERNAL is never
		 * returned here.
		 */
		public Facing getFacing(int camera_id) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(camera_id, info);
			return info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? Facing.FACING_FRONT : Facing.FACING_BACK;
		}
	}

	/** The recording qualities (CamcorderProfile quality ids) this camera has, best first. */
	public class VideoQualityHandler {
		/**
		 * Probes qualities from highest to lowest resolution and keeps those the current camera_id
		 * has a profile for, as decimal strings of the profile ids. The list is empty when none
		 * match, and startVideo checks for that.
		 */
		public List<String> getSupportedVideoQuality() {
			List<String> qualities = new ArrayList<>();
			for(int quality : new int[]{CamcorderProfile.QUALITY_2160P, CamcorderProfile.QUALITY_1080P, CamcorderProfile.QUALITY_720P, CamcorderProfile.QUALITY_480P, CamcorderProfile.QUALITY_CIF, CamcorderProfile.QUALITY_QVGA, CamcorderProfile.QUALITY_QCIF}) {
				if( CamcorderProfile.hasProfile(camera_id, quality) )
					qualities.add("" + quality);
			}
			return qualities;
		}

		/** The saved quality's index, or 0 (the best) when none is saved or it is not offered. */
		public int getCurrentVideoQualityIndex() {
			// The key combines camera_id with the suffix from the application interface, so each
			// camera keeps its own choice.
			String saved = prefs().getString(AdPrefKeys.getVideoQualityPreferenceKey(camera_id, main_activity.getApplicationInterface().getVideoQualityKeySuffix()), "");
			return Math.max(0, getSupportedVideoQuality().indexOf(saved));
		}
	}

	private final MainActivity main_activity;
	private final AppInterface app;
	private final SurfaceView surface_view;
	private final PreviewView preview_view;
	private final CameraManager camera_manager = new CameraManager();
	private final VideoQualityHandler video_quality_handler = new VideoQualityHandler();
	/**
	 * Timer and repeat-shot runnables are posted here so they run on the main thread, and
	 * closeCamera removes them all at once.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Set by redraw and cleared after each overlay draw in drawPreview.
	 */
	public boolean redrawNeeded;

	/**
	 * Null while no camera is open, and most getters below return null, 0, false or an empty list
	 * then.
	 */
	private CameraController camera_controller;
	/**
	 * Kept even when opening fails, so switchVideo reopens the same id.
	 */
	private int camera_id;
	private boolean is_video;
	/**
	 * Non-null exactly while recording, which is what isVideoRecording tests.
	 */
	private MediaRecorder video_recorder;
	private File video_file;
	private boolean video_paused;
	private boolean taking_photo;
	private boolean timer_running;
	/**
	 * Interval shots not yet started; takePhotoNow lowers it as each capture begins.
	 */
	private int remaining_repeats;
	/**
	 * Set by requestAutoFocus and cleared in its callback or by prepareForPopup.
	 */
	private boolean focus_in_progress;
	/**
	 * Rotation in degrees, passed to save jobs and turned into the video orientation hint.
	 */
	private int ui_rotation;
	/**
	 * The toast this preview showed last, cancelled before the next one appears.
	 */
	private Toast last_toast;

	/**
	 * The SurfaceView is added before the overlay, so the overlay draws on top of the camera
	 * image, and surface callbacks arrive on this object.
	 */
	public CameraPreview(MainActivity main_activity, ViewGroup parent) {
		this.main_activity = main_activity;
		this.app = main_activity.getApplicationInterface();
		surface_view = new SurfaceView(main_activity);
		surface_view.getHolder().addCallback(this);
		parent.addView(surface_view);
		preview_view = new PreviewView(main_activity, this);
		parent.addView(preview_view);
		final GestureDetector gestures = new GestureDetector(main_activity, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				return onTap("single");
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				return onTap("double");
			}
		});
		// Returning true consumes the touch, so after ACTION_DOWN the view keeps receiving the
		// rest of the gesture that the detector needs to tell single taps from double taps.
		surface_view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				gestures.onTouchEvent(event);
				return true;
			}
		});
	}

	/**
	 * While the UI is hidden, any tap only reveals it and takes no photo. Otherwise the tap kind,
	 * "single" or "double", is compared with the touch-capture preference, whose default "none"
	 * matches neither.
	 */
	private boolean onTap(String tap) {
		if( main_activity.getMainUI().isUiHidden() ) {
			main_activity.getMainUI().setUiHidden(false);
			return true;
		}
		if( tap.equals(prefs().getString("preference_touch_capture", "none")) )
			takePicturePressed(false);
		return true;
	}

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(main_activity);
	}

	public SurfaceView getSurfaceView() {
		return surface_view;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Reattaches the surface and restarts the preview when a surface is created while a camera
		// is already open.
		if( camera_controller != null ) {
			camera_controller.setPreviewDisplay(holder);
			camera_controller.startPreview();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	// ---------------------------------------------------------------- opening and settings

	public void openCamera(int camera_id) {
		// closeCamera runs first, so a previous controller, recorder and pending shots are
		// released before the new camera opens; it also resets taking_photo.
		closeCamera();
		this.camera_id = camera_id;
		// An id beyond the number of cameras leaves camera_controller null, while camera_id is
		// still stored.
		if( camera_manager.getNumberOfCameras() <= camera_id )
			return;
		try {
			camera_controller = new CameraController(camera_id);
		}
		catch(RuntimeException e) {
			// A runtime failure while opening is logged and leaves no camera open and no preview
			// running.
			Log.e("CameraPreview", "failed to open camera " + camera_id, e);
			camera_controller = null;
			return;
		}
		// Settings are applied before the preview starts, so the preview size chosen there is
		// already in effect when it begins.
		applySettings();
		camera_controller.setPreviewDisplay(surface_view.getHolder());
		camera_controller.startPreview();
		// The overlay is measured again because getMeasureSpecs depends on the new preview size.
		preview_view.requestLayout();
		preview_view.refreshNow();
	}

	public void closeCamera() {
		// Removing every pending message cancels a running timer and any scheduled repeat shot, so
		// none fires against a released camera.
		handler.removeCallbacksAndMessages(null);
		timer_running = false;
		remaining_repeats = 0;
		// Recording stops before the controller is released, because stopVideo reconnects the
		// controller and restarts its preview.
		if( video_recorder != null )
			stopVideo();
		preview_view.stopRefresh();
		if( camera_controller != null ) {
			camera_controller.stopPreview();
			camera_controller.release();
			camera_controller = null;
		}
		taking_photo = false;
	}

	/** Sets every saved value on the open camera. */
	public void applySettings() {
		if( camera_controller == null )
			return;
		SharedPreferences prefs = prefs();
		// Each saved value is pushed only when offers finds it among the camera's supported
		// values. A null or unsupported value leaves the camera's current setting.
		String flash = prefs.getString("flash_value_" + camera_id, null);
		if( offers(getSupportedFlashValues(), flash) )
			camera_controller.setFlashValue(flash);
		// The default focus depends on the mode. If the camera lacks the saved mode,
		// focus_mode_auto is used when offered, otherwise the first offered mode.
		String focus = prefs.getString(getFocusKey(), is_video ? "focus_mode_continuous_video" : "focus_mode_continuous_picture");
		List<String> focuses = getSupportedFocusValues();
		if( focuses != null && !focuses.contains(focus) )
			focus = focuses.contains("focus_mode_auto") ? "focus_mode_auto" : focuses.get(0);
		if( focuses != null )
			camera_controller.setFocusValue(focus);
		String white_balance = prefs.getString("preference_white_balance", null);
		if( offers(getSupportedWhiteBalances(), white_balance) )
			camera_controller.setWhiteBalance(white_balance);
		String scene_mode = prefs.getString("preference_scene_mode", null);
		if( offers(getSupportedSceneModes(), scene_mode) )
			camera_controller.setSceneMode(scene_mode);
		String color_effect = prefs.getString("preference_color_effect", null);
		if( offers(getSupportedColorEffects(), color_effect) )
			camera_controller.setColorEffect(color_effect);
		String antibanding = prefs.getString("preference_antibanding", null);
		if( offers(camera_controller.getSupportedAntiBanding(), antibanding) )
			camera_controller.setAntiBanding(antibanding);
		String iso = prefs.getString("preference_iso", "auto");
		if( offers(getSupportedIsos(), iso) )
			camera_controller.setIso(iso);
		// The picture size is always set, and the preview size is then matched to its aspect
		// ratio.
		Size size = getSavedPictureSize();
		camera_controller.setPictureSize(size.width, size.height);
		Size preview_size = getOptimalPreviewSize(size);
		if( preview_size != null )
			camera_controller.setPreviewSize(preview_size.width, preview_size.height);
		camera_controller.setJpegQuality(app.getJpegQuality());
		if( camera_controller.canDisableShutterSound() )
			camera_controller.enableShutterSound(prefs.getBoolean("preference_shutter_sound", true));
		// face_detection is true only when the camera supports it and the preference is on, and it
		// also decides whether the face-detection indicator is visible.
		boolean face_detection = camera_controller.supportsFaceDetection() && prefs.getBoolean("preference_face_detection", false);
		if( camera_controller.supportsFaceDetection() )
			camera_controller.setFaceDetection(face_detection);
		main_activity.findViewById(com.solbedex.burstcamera.R.id.ic_face_detection).setVisibility(face_detection ? View.VISIBLE : View.GONE);
		// Only FastBurst mode gets more than one image per shutter press.
		camera_controller.setBurstImageCount(app.getPhotoMode() == AppInterface.PhotoMode.FastBurst ? app.getBurstImageCount() : 1);
	}

	private static boolean offers(List<String> supported, String value) {
		// False for a null value or a null list, so missing preferences and unsupported features
		// are both skipped.
		return value != null && supported != null && supported.contains(value);
	}

	/** The saved "W H" size where the camera offers it, else its largest picture size. */
	private Size getSavedPictureSize() {
		// Needs an open camera, since the list is read at index 0. The largest size is found by
		// pixel area in long arithmetic to avoid int overflow, and ties keep the earlier size.
		List<Size> sizes = getSupportedPictureSizes();
		Size largest = sizes.get(0);
		for(Size size : sizes) {
			if( (long) size.width * size.height > (long) largest.width * largest.height )
				largest = size;
		}
		// An empty or malformed value throws NumberFormatException and a single token such as
		// "1920" throws ArrayIndexOutOfBoundsException, both giving the largest size. A parsed
		// size the camera doesn't list falls back the same way.
		String[] saved = prefs().getString(AdPrefKeys.getResolutionPreferenceKey(camera_id), "").split(" ");
		try {
			Size size = new Size(Integer.parseInt(saved[0]), Integer.parseInt(saved[1]));
			return sizes.contains(size) ? size : largest;
		}
		catch(NumberFormatException | ArrayIndexOutOfBoundsException e) {
			return largest;
		}
	}

	/** The largest preview size whose aspect ratio is closest to the picture's. */
	private Size getOptimalPreviewSize(Size picture) {
		// Ratios within 1e-3 of each other count as equal, and then the larger area wins. For a
		// 4000x3000 picture (1.333), among 1920x1080 (1.778), 1440x1080 and 640x480 (both 1.333),
		// the result is 1440x1080. Returns null when no preview sizes are listed.
		Size best = null;
		double target = (double) picture.width / picture.height;
		for(Size size : camera_controller.getSupportedPreviewSizes()) {
			double diff = Math.abs((double) size.width / size.height - target);
			if( best == null || diff < Math.abs((double) best.width / best.height - target) - 1.0e-3
					|| (Math.abs(diff - Math.abs((double) best.width / best.height - target)) <= 1.0e-3 && size.width * size.height > best.width * best.height) )
				best = size;
		}
		return best;
	}

	/** Restarts the preview so that new sizes take effect. */
	public void refreshPreview() {
		// Skipped while busy, so a capture or a recording is not cut off.
		if( camera_controller == null || isBusy() )
			return;
		camera_controller.stopPreview();
		camera_controller.startPreview();
		preview_view.requestLayout();
	}

	public CameraController getCameraController() {
		return camera_controller;
	}

	public CameraManager getCameraManager() {
		return camera_manager;
	}

	public int getCameraId() {
		return camera_id;
	}

	public boolean canSwitchCamera() {
		return camera_manager.getNumberOfCameras() > 1;
	}

	public void switchCamera() {
		if( !canSwitchCamera() || isBusy() )
			return;
		openCamera(getNextCameraId());
	}

	/** The camera that switchCamera opens. */
	public int getNextCameraId() {
		// Wraps around: with 2 cameras, id 1 gives 0.
		return (camera_id + 1) % camera_manager.getNumberOfCameras();
	}

	public void setUiRotation(int rotation) {
		ui_rotation = rotation;
	}

	// ---------------------------------------------------------------- flash, focus and values

	public List<String> getSupportedFlashValues() {
		return camera_controller == null ? null : camera_controller.getSupportedFlashValues();
	}

	public String getCurrentFlashValue() {
		return camera_controller == null ? null : camera_controller.getFlashValue();
	}

	public void updateFlash(String flash_value) {
		if( camera_controller == null )
			return;
		camera_controller.setFlashValue(flash_value);
		// Saved per camera, under "flash_value_" plus the camera id.
		prefs().edit().putString("flash_value_" + camera_id, flash_value).apply();
	}

	private String getFocusKey() {
		// For example, camera 0 in video mode uses "focus_value_0_video", so photo and video focus
		// choices are kept apart.
		return "focus_value_" + camera_id + (is_video ? "_video" : "");
	}

	public List<String> getSupportedFocusValues() {
		return camera_controller == null ? null : camera_controller.getSupportedFocusValues();
	}

	public String getCurrentFocusValue() {
		return camera_controller == null ? null : camera_controller.getFocusValue();
	}

	/** Sets and saves the focus mode; auto and macro focus at once when auto_focus is set. */
	public void updateFocus(String focus_value, boolean quiet, boolean auto_focus) {
		// Values the camera doesn't offer are ignored and not saved.
		if( camera_controller == null || getSupportedFocusValues() == null || !getSupportedFocusValues().contains(focus_value) )
			return;
		camera_controller.setFocusValue(focus_value);
		prefs().edit().putString(getFocusKey(), focus_value).apply();
		if( !quiet )
			showToast(null, focus_value);
		// Only auto and macro need a focus pass to be started here.
		if( auto_focus && (focus_value.equals("focus_mode_auto") || focus_value.equals("focus_mode_macro")) )
			requestAutoFocus();
	}

	public boolean isFocusInProgress() {
		return focus_in_progress;
	}

	public void requestAutoFocus() {
		// No focus pass is started while recording.
		if( camera_controller == null || isVideoRecording() )
			return;
		focus_in_progress = true;
		camera_controller.autoFocus(new Camera.AutoFocusCallback() {
			@Override
			public void onAutoFocus(boolean success, Camera camera) {
				focus_in_progress = false;
			}
		});
	}

	/** Cancels a running autofocus before a popup opens. */
	public void prepareForPopup() {
		if( camera_controller != null && focus_in_progress ) {
			camera_controller.cancelAutoFocus();
			focus_in_progress = false;
		}
	}

	public List<String> getSupportedWhiteBalances() {
		return camera_controller == null ? null : camera_controller.getSupportedWhiteBalances();
	}

	public boolean supportsWhiteBalance() {
		return getSupportedWhiteBalances() != null;
	}

	public List<String> getSupportedSceneModes() {
		return camera_controller == null ? null : camera_controller.getSupportedSceneModes();
	}

	public List<String> getSupportedColorEffects() {
		return camera_controller == null ? null : camera_controller.getSupportedColorEffects();
	}

	public List<String> getSupportedIsos() {
		return camera_controller == null ? null : camera_controller.getSupportedIsos();
	}

	/** The ISO number of a value such as "400", "ISO400" or "ISO_400", or -1 for none. */
	public int parseIso(String value) {
		// The prefix match ignores case and allows an optional underscore. Values without digits,
		// such as "auto", give -1.
		String digits = value.replaceFirst("^(?i)ISO_?", "");
		try {
			return Integer.parseInt(digits);
		}
		catch(NumberFormatException e) {
			return -1;
		}
	}

	public int getMinimumIso() {
		// Non-numeric values are skipped, and Integer.MAX_VALUE is returned when none are left.
		int min = Integer.MAX_VALUE;
		for(String iso : getSupportedIsos()) {
			if( parseIso(iso) >= 0 )
				min = Math.min(min, parseIso(iso));
		}
		return min;
	}

	public int getMaximumIso() {
		// The maximum starts at 0, so the -1 from non-numeric values never wins, and 0 is returned
		// when no value is numeric.
		int max = 0;
		for(String iso : getSupportedIsos())
			max = Math.max(max, parseIso(iso));
		return max;
	}

	/** Sets the camera value that names this ISO number. */
	public void setIsoValue(int iso) {
		// The first listed value with that number wins, and nothing changes when none matches.
		for(String value : getSupportedIsos()) {
			if( parseIso(value) == iso ) {
				camera_controller.setIso(value);
				prefs().edit().putString("preference_iso", value).apply();
				return;
			}
		}
	}

	/** API 1 offers a list of ISO values, no range, and no exposure time. */
	public boolean supportsIsoRange() {
		return false;
	}

	public boolean supportsExposureTime() {
		return false;
	}

	public boolean supportsManualControls() {
		return supportsIsoRange() || supportsExposureTime();
	}

	public boolean supportsRaw() {
		return false;
	}

	public boolean supportsExposureCompensation() {
		// True only when the range holds more than one value; min and max both 0 counts as
		// unsupported.
		return camera_controller != null && camera_controller.getMinExposureCompensation() < camera_controller.getMaxExposureCompensation();
	}

	public void setExposure(int exposure) {
		if( !supportsExposureCompensation() )
			return;
		// Clamped to the camera's range, so 20 with a range of -12..12 sets 12, and the value is
		// saved as a string.
		exposure = Math.max(camera_controller.getMinExposureCompensation(), Math.min(camera_controller.getMaxExposureCompensation(), exposure));
		camera_controller.setExposureCompensation(exposure);
		prefs().edit().putString("preference_exposure", "" + exposure).apply();
	}

	public boolean supportsExposureLock() {
		return camera_controller != null && camera_controller.supportsExposureLock();
	}

	public void toggleExposureLock() {
		if( supportsExposureLock() )
			camera_controller.setExposureLock(!camera_controller.getExposureLock());
	}

	public boolean supportsZoom() {
		return camera_controller != null && camera_controller.supportsZoom();
	}

	public int getMaxZoom() {
		return camera_controller == null ? 0 : camera_controller.getMaxZoom();
	}

	public void zoomTo(int zoom) {
		if( supportsZoom() )
			camera_controller.setZoom(Math.max(0, Math.min(getMaxZoom(), zoom)));
	}

	public boolean supportsPhotoVideoRecording() {
		// Asks the platform parameters whether a still can be taken during recording.
		return camera_controller != null && camera_controller.getParameters().isVideoSnapshotSupported();
	}

	// ---------------------------------------------------------------- sizes

	public List<Size> getSupportedPictureSizes() {
		// An empty list, not null, when no camera is open.
		return camera_controller == null ? new ArrayList<Size>() : camera_controller.getSupportedPictureSizes();
	}

	public Size getCurrentPictureSize() {
		return camera_controller == null ? null : camera_controller.getPictureSize();
	}

	public int getCurrentPictureSizeIndex() {
		// Gives -1 when the current size isn't in the list or no camera is open.
		return getSupportedPictureSizes().indexOf(getCurrentPictureSize());
	}

	private static int gcd(int a, int b) {
		// Euclid's algorithm: gcd(1920, 1080) goes through 1080, 840, 240, 120 and ends at 120.
		return b == 0 ? a : gcd(b, a % b);
	}

	public static String getAspectRatio(int width, int height) {
		// Both sides are divided by their greatest common divisor, so 1920x1080 gives "16:9".
		int gcd = gcd(width, height);
		return (width / gcd) + ":" + (height / gcd);
	}

	/** Width x height with the aspect ratio and megapixels, e.g. "1280 x 960 (4:3, 1.2MP)". */
	public String getResolutionString(int width, int height) {
		// Megapixels are shown to one decimal with a dot in any locale, so 4000x3000 gives "4000 x
		// 3000 (4:3, 12.0MP)".
		return width + " x " + height + " (" + getAspectRatio(width, height) + ", " + String.format(Locale.US, "%.1f", width * height / 1000000.0) + "MP)";
	}

	public VideoQualityHandler getVideoQualityHandler() {
		return video_quality_handler;
	}

	public String getVideoQualityDescription(String quality) {
		// The quality string is parsed back into its profile id to look up the frame size.
		CamcorderProfile profile = CamcorderProfile.get(camera_id, Integer.parseInt(quality));
		return getResolutionString(profile.videoFrameWidth, profile.videoFrameHeight);
	}

	/** The preview size as a reduced "W:H". */
	public String getPreviewAspectRatio() {
		if( camera_controller == null )
			return "";
		Size size = camera_controller.getPreviewSize();
		return getAspectRatio(size.width, size.height);
	}

	// ---------------------------------------------------------------- overlay

	public void redraw() {
		redrawNeeded = true;
		preview_view.invalidate();
	}

	public View getPreviewView() {
		return preview_view;
	}

	void drawPreview(Canvas canvas) {
		app.getOverlay().draw(canvas);
		// Cleared after the overlay draws, so a redraw request made during drawing is not lost.
		redrawNeeded = false;
	}

	long getRefreshDelay() {
		return 500;
	}

	/** Fits the preview inside the offered space at the preview size's aspect ratio. */
	void getMeasureSpecs(int[] spec, int width_spec, int height_spec) {
		// The offered specs pass through unchanged when no camera is open or a side is zero.
		spec[0] = width_spec;
		spec[1] = height_spec;
		int width = View.MeasureSpec.getSize(width_spec);
		int height = View.MeasureSpec.getSize(height_spec);
		if( camera_controller == null || width == 0 || height == 0 )
			return;
		Size size = camera_controller.getPreviewSize();
		double aspect = (double) size.width / size.height;
		// Shrinks whichever side is too long for the preview's aspect, rounding to the nearest
		// pixel. With 1080x1920 offered and a 1920x1080 preview (1.778), width stays 1080 and
		// height becomes 608.
		if( width > height * aspect )
			width = (int) (height * aspect + 0.5);
		else
			height = (int) (width / aspect + 0.5);
		spec[0] = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
		spec[1] = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY);
	}

	// ---------------------------------------------------------------- toasts

	/** Shows a toast in place of the one this preview showed before. */
	public void showToast(Toast clear, String message) {
		// Both the given toast and this preview's last one are cancelled, so only the new message
		// shows.
		if( clear != null )
			clear.cancel();
		if( last_toast != null )
			last_toast.cancel();
		last_toast = Toast.makeText(main_activity, message, Toast.LENGTH_SHORT);
		last_toast.show();
	}

	public void showToastRes(Toast clear, int message_id) {
		showToast(clear, main_activity.getResources().getString(message_id));
	}

	// ---------------------------------------------------------------- taking photos

	public boolean isBusy() {
		// switchCamera, switchVideo and refreshPreview do nothing while any of these holds.
		return taking_photo || timer_running || remaining_repeats > 0 || isVideoRecording();
	}

	/** The shutter: a photo (after the timer), or in video mode starts and stops recording. */
	public void takePicturePressed(boolean photo_snapshot) {
		if( camera_controller == null )
			return;
		// In video mode the press never takes a regular photo. A snapshot press takes a still only
		// while recording on a camera that supports it; any other press toggles recording.
		if( is_video ) {
			if( photo_snapshot ) {
				if( isVideoRecording() && supportsPhotoVideoRecording() )
					takePhotoNow();
			}
			else if( isVideoRecording() )
				stopVideo();
			else
				startVideo();
			return;
		}
		if( isBusy() )
			return;
		// When location is both stored and required, the shot is refused with a toast until a
		// location is known.
		if( prefs().getBoolean("preference_location", false) && prefs().getBoolean("preference_require_location", false) && main_activity.getLocation() == null ) {
			showToastRes(null, com.solbedex.burstcamera.R.string.location_required);
			return;
		}
		// Interval mode takes at least one shot even for a repeat count of 0 or less; other modes
		// take exactly one. A count of 3 is lowered to 2, 1 and 0 as each shot starts.
		remaining_repeats = app.getCaptureMode().equals("photo_mode_interval") ? Math.max(1, app.getRepeatCount()) : 1;
		int timer = app.getTimerSeconds();
		// A 5 second timer posts the shot after 5000 ms, and timer_running keeps isBusy true until
		// then.
		if( timer > 0 ) {
			timer_running = true;
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					timer_running = false;
					takePhotoNow();
				}
			}, timer * 1000L);
		}
		else
			takePhotoNow();
	}

	/** The exposure compensation steps of a bracketing or HDR shot, kept inside the camera's range. */
	public int[] getExposureSteps(int n_images, double stops) {
		int min = camera_controller.getMinExposureCompensation();
		int max = camera_controller.getMaxExposureCompensation();
		float step = camera_controller.getExposureCompensationStep();
		int[] steps = new int[n_images];
		for(int i = 0; i < n_images; i++) {
			// Frames are centred on 0 and spaced by the stops converted into compensation units,
			// then clamped. For 3 images at 2 stops with a 1/3 EV step, offsets -1, 0, 1 give -6,
			// 0, 6; a range of -4..4 turns them into -4, 0, 4.
			int ev_steps = (int) Math.round((i - (n_images - 1) / 2.0) * stops / step);
			steps[i] = Math.max(min, Math.min(max, ev_steps));
		}
		return steps;
	}

	private void takePhotoNow() {
		if( camera_controller == null )
			return;
		// Stays set until onCompleted, keeping isBusy true for the whole capture.
		taking_photo = true;
		if( remaining_repeats > 0 )
			remaining_repeats--;
		AppInterface.PhotoMode photo_mode = app.getPhotoMode();
		String capture_mode = app.getCaptureMode();
		// HDR wins over DRO when both are selected, through either the photo mode or the capture
		// mode.
		final boolean hdr = photo_mode == AppInterface.PhotoMode.HDR || capture_mode.equals("photo_mode_hdr");
		final boolean dro = !hdr && (photo_mode == AppInterface.PhotoMode.DRO || capture_mode.equals("photo_mode_dro"));
		int[] steps = null;
		int bracket_images = app.getExpoBracketingImages();
		// HDR always uses 3 frames two stops apart. Bracketing needs more than one image and a
		// usable compensation range; otherwise steps stays null for a single exposure.
		if( hdr )
			steps = getExposureSteps(3, 2.0);
		else if( bracket_images > 1 && (capture_mode.equals("photo_mode_bracketing") || photo_mode == AppInterface.PhotoMode.ExpoBracketing) && supportsExposureCompensation() )
			steps = getExposureSteps(bracket_images, app.getExpoBracketingStops());
		// Set again on every shot because the photo mode may have changed since applySettings.
		camera_controller.setBurstImageCount(photo_mode == AppInterface.PhotoMode.FastBurst && !is_video ? app.getBurstImageCount() : 1);
		camera_controller.setJpegQuality(app.getJpegQuality());
		// In HDR all frames go into this one job, queued only when the camera reports completion.
		// In other modes each frame gets its own job, queued at once and carrying the DRO flag.
		final ImageSaver.Job hdr_job = hdr ? main_activity.newSaveJob(true, false, ui_rotation) : null;
		camera_controller.takePictures(steps, new CameraController.PictureCallback() {
			@Override
			public void onPictureTaken(byte[] jpeg) {
				if( hdr_job != null ) {
					hdr_job.addFrame(jpeg);
					return;
				}
				ImageSaver.Job job = main_activity.newSaveJob(false, dro, ui_rotation);
				job.addFrame(jpeg);
				app.getImageQueue().add(job);
			}

			@Override
			public void onCompleted() {
				if( hdr_job != null )
					app.getImageQueue().add(hdr_job);
				taking_photo = false;
				// The next interval shot is posted only after this capture finishes, delayed by
				// the repeat interval in seconds.
				if( remaining_repeats > 0 ) {
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							takePhotoNow();
						}
					}, app.getRepeatIntervalSeconds() * 1000L);
				}
			}
		});
	}

	// ---------------------------------------------------------------- video

	public boolean isVideo() {
		return is_video;
	}

	public void switchVideo() {
		if( isBusy() )
			return;
		// Reopening the same camera makes applySettings choose the focus key and default for the
		// new mode.
		is_video = !is_video;
		openCamera(camera_id);
	}

	public boolean isVideoRecording() {
		return video_recorder != null;
	}

	public boolean isVideoRecordingPaused() {
		return video_paused;
	}

	public File getVideoFile() {
		return video_file;
	}

	private void startVideo() {
		List<String> qualities = video_quality_handler.getSupportedVideoQuality();
		// Without any profile for this camera, recording doesn't start.
		if( qualities.isEmpty() )
			return;
		CamcorderProfile profile = CamcorderProfile.get(camera_id, Integer.parseInt(qualities.get(video_quality_handler.getCurrentVideoQualityIndex())));
		float capture_rate = app.getVideoCaptureRate();
		boolean time_lapse = app.isVideoFastForward();
		// Time-lapse recordings carry no audio.
		boolean audio = !time_lapse && prefs().getBoolean("preference_record_audio", true);
		File folder = app.getStorageUtils().getSaveFolder();
		folder.mkdirs();
		video_file = new File(folder, "VID_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".mp4");
		MediaRecorder recorder = new MediaRecorder();
		// The camera is unlocked before the recorder takes it. Both the failure path and stopVideo
		// call reconnect to take it back.
		camera_controller.unlock();
		recorder.setCamera(camera_controller.getCamera());
		if( audio )
			recorder.setAudioSource(prefs().getString("preference_record_audio_src", "audio_src_camcorder").equals("audio_src_mic") ? MediaRecorder.AudioSource.MIC : MediaRecorder.AudioSource.CAMCORDER);
		// MediaRecorder needs its sources set before the output format, and the format before
		// sizes and encoders, so these calls can't be reordered freely.
		recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
		recorder.setOutputFormat(profile.fileFormat);
		int fps = app.getIntPreference("preference_video_fps", profile.videoFrameRate);
		recorder.setVideoFrameRate(fps);
		if( time_lapse )
			recorder.setCaptureRate(fps / capture_rate);
		recorder.setVideoSize(profile.videoFrameWidth, profile.videoFrameHeight);
		// The fps and bitrate preferences override the profile's values when set.
		recorder.setVideoEncodingBitRate(app.getIntPreference("preference_video_bitrate", profile.videoBitRate));
		recorder.setVideoEncoder(profile.videoCodec);
		if( audio ) {
			String channels = prefs().getString("preference_record_audio_channels", "audio_default");
			recorder.setAudioChannels(channels.equals("audio_mono") ? 1 : channels.equals("audio_stereo") ? 2 : profile.audioChannels);
			recorder.setAudioEncodingBitRate(profile.audioBitRate);
			recorder.setAudioSamplingRate(profile.audioSampleRate);
			recorder.setAudioEncoder(profile.audioCodec);
		}
		// Seconds are turned into milliseconds, and the default 0 sets no limit.
		recorder.setMaxDuration(app.getIntPreference("preference_video_max_duration", 0) * 1000);
		// A ui_rotation of 90 gives a hint of 270, and 0 gives 0.
		recorder.setOrientationHint((360 - ui_rotation) % 360);
		recorder.setOutputFile(video_file.getAbsolutePath());
		recorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
			@Override
			public void onInfo(MediaRecorder mr, int what, int extra) {
				// Reaching the maximum duration stops and cleans up the recording just like a
				// shutter press.
				if( what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED )
					stopVideo();
			}
		});
		try {
			recorder.prepare();
			recorder.start();
			// Set only after a successful start, so a failure leaves isVideoRecording false.
			video_recorder = recorder;
			video_paused = false;
		}
		catch(IOException | RuntimeException e) {
			Log.e("CameraPreview", "failed to start video", e);
			// On failure the message is kept in preferences, the recorder is freed and the camera
			// is taken back.
			prefs().edit().putString("last_video_error", "" + e.getMessage()).apply();
			recorder.release();
			camera_controller.reconnect();
		}
		// Buttons are refreshed after both success and failure.
		main_activity.refreshButtons();
	}

	private void stopVideo() {
		try {
			// stop can throw when the recording holds no data. That is logged, and the cleanup
			// below still runs.
			video_recorder.stop();
		}
		catch(RuntimeException e) {
			Log.e("CameraPreview", "failed to stop video", e);
		}
		video_recorder.release();
		video_recorder = null;
		video_paused = false;
		// The camera is taken back from the recorder and its preview restarted.
		camera_controller.reconnect();
		camera_controller.startPreview();
		main_activity.refreshButtons();
	}

	public void pauseVideo() {
		if( !isVideoRecording() )
			return;
		// Toggles between pause and resume, flipping the flag after the call.
		if( video_paused )
			video_recorder.resume();
		else
			video_recorder.pause();
		video_paused = !video_paused;
		main_activity.getMainUI().updatePauseButton();
	}
}
