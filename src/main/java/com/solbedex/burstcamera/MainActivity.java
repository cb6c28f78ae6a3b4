/*
 * Runs the camera screen. onCreate builds AppInterface, CameraPreview and CameraUiManager,
 * preloads icon bitmaps, loads a rewarded ad, creates the orientation and compass listeners and
 * wires the buttons. onResume enables the listeners and opens the camera once the camera
 * permission is held; onPause undoes this and blocks until queued photos are saved. openCamera,
 * refreshButtons and updateForSettings push the camera's state and the preferences into the UI.
 * openSettings hands the open camera's capabilities to the preference fragment in a Bundle, and
 * newSaveJob snapshots the photo preferences into an ImageSaver.Job for each shot.
 */
package com.solbedex.burstcamera;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.solbedex.burstcamera.Preview.CameraPreview;
import com.solbedex.burstcamera.camera.controller.CameraController;
import com.solbedex.burstcamera.camera.controller.Size;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.ui.CameraUiManager;

/**
 * The camera screen: the preview, the main-screen UI and its buttons, the settings screen and the
 * free edition's upgrade panel.
 */
public class MainActivity extends Activity {

	/**
	 * The value getScreenOrientation returns; portrait has only one value, while landscape is
	 * split by display rotation.
	 */
	public enum ScreenOrientation {
		PORTRAIT, LANDSCAPE, REVERSE_LANDSCAPE
	}

	private static final int REQUEST_PERMISSIONS = 1;
	private static final int REQUEST_SAF_FOLDER = 2;
	/**
	 * The number of points a redeem costs; redeemPoints does nothing below this count and
	 * subtracts it on success.
	 */
	private static final int REDEEM_POINTS = 700;

	/**
	 * Mirrors isExposureUiOpen after the exposure or focus button toggles its controls;
	 * onBackPressed checks it before anything else.
	 */
	public boolean manualControlsOpen;

	private AppInterface app_interface;
	private CameraPreview preview;
	private CameraUiManager main_ui;
	/**
	 * Keyed by drawable resource id; filled once in onCreate and read through getPreloadedBitmap.
	 */
	private final Map<Integer, Bitmap> preloaded_bitmaps = new Hashtable<>();
	private final List<AlertDialog> dialogs = new ArrayList<>();
	/**
	 * updateImmersiveMode clears every pending post on this handler, so the handler holds only the
	 * timer that hides the controls.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private OrientationEventListener orientation_listener;
	private SensorEventListener compass_listener;
	/**
	 * Null until the first sensor event arrives; a null copied into a job means no direction tag
	 * is written.
	 */
	private Float compass_direction;
	private RewardedVideoAd rewarded_video;
	/**
	 * Checked at click time by every listener wired through onClick; the zoom and exposure sliders
	 * are not gated by it.
	 */
	private boolean controls_enabled = true;
	/**
	 * The title of the last popup opened from a bar button, used to make a second press on that
	 * button close the popup.
	 */
	private String popup_title;
	/**
	 * The newest job from newSaveJob; the gallery button opens its saved_uri, and does nothing
	 * until the saver has set it.
	 */
	private ImageSaver.Job last_job;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Only the first launch writes these keys, so the false that redeemPoints stores survives
		// later launches.
		if( !prefs.contains(PreferenceKeys.getShowAdPreferenceKey()) ) {
			// the free edition shows ads until points are redeemed
			prefs.edit().putBoolean(PreferenceKeys.getShowAdPreferenceKey(), true).putBoolean(AdPrefKeys.getAdKey(), true).apply();
		}
		app_interface = new AppInterface(this);
		preview = new CameraPreview(this, (ViewGroup) findViewById(R.id.preview));
		main_ui = new CameraUiManager(this);
		// Each array lists resource names; each name is resolved to an id and decoded once so icon
		// updates can reuse the bitmap.
		for(int array : new int[]{R.array.flash_icons, R.array.focus_mode_icons, R.array.photo_mode_icons, R.array.preference_timer_icons}) {
			for(String name : getResources().getStringArray(array)) {
				int id = getResources().getIdentifier(name, null, getPackageName());
				preloaded_bitmaps.put(id, BitmapFactory.decodeResource(getResources(), id));
			}
		}
		rewarded_video = MobileAds.getRewardedVideoAdInstance(this);
		rewarded_video.setRewardedVideoAdListener(new RewardedVideoAdListener() {
			@Override
			public void onRewarded(RewardItem reward) {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
				// Each reward adds its amount to the stored points, which redeemPoints spends.
				prefs.edit().putLong("points_count", prefs.getLong("points_count", 0) + reward.getAmount()).apply();
			}
		});
		// The ad is loaded once here; showRewardedVideo shows it only if it has loaded.
		rewarded_video.loadAd("rewarded_points", new AdRequest.Builder().build());
		orientation_listener = new OrientationEventListener(this) {
			@Override
			public void onOrientationChanged(int orientation) {
				main_ui.onOrientationChanged(orientation);
			}
		};
		compass_listener = new SensorEventListener() {
			@Override
			public void onSensorChanged(SensorEvent event) {
				// For the orientation sensor, values[0] is the azimuth in degrees.
				compass_direction = event.values[0];
			}

			@Override
			public void onAccuracyChanged(Sensor sensor, int accuracy) {
			}
		};
		// This must run after preview and main_ui exist, because the listeners call them.
		wireButtons();
	}

	/**
	 * Every wired button goes through this gate, so setControlsEnabled(false) silences them all
	 * without removing any listener.
	 */
	private void onClick(int id, final View.OnClickListener listener) {
		findViewById(id).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if( controls_enabled )
					listener.onClick(v);
			}
		});
	}

	private void onClickPopup(int id, final String title) {
		onClick(id, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A press on the button whose popup is showing only closes it; a press on another
				// button closes the open popup and opens this button's popup.
				boolean same = main_ui.isSceneOverlayShown() && title.equals(popup_title);
				closePopup();
				if( !same ) {
					popup_title = title;
					main_ui.showSettingsPopup(title);
				}
			}
		});
	}

	private void wireButtons() {
		onClick(R.id.take_photo, v -> takePicture(false));
		onClick(R.id.take_photo_when_video_recording, v -> takePicture(true));
		onClick(R.id.switch_video, v -> {
			closePopup();
			// Icons, the shutter and the visible controls depend on the mode and the camera, so
			// the buttons are refreshed after each switch.
			preview.switchVideo();
			refreshButtons();
		});
		onClick(R.id.switch_camera, v -> {
			closePopup();
			preview.switchCamera();
			refreshButtons();
		});
		onClick(R.id.pause_video, v -> preview.pauseVideo());
		onClick(R.id.settings, v -> openSettings());
		onClick(R.id.popup, v -> main_ui.showPopupContainer());
		onClick(R.id.exposure_button, v -> {
			main_ui.toggleExposureControls();
			manualControlsOpen = main_ui.isExposureUiOpen();
		});
		onClick(R.id.manual_focus, v -> {
			main_ui.toggleFocusSeekbar();
			manualControlsOpen = main_ui.isExposureUiOpen();
		});
		onClick(R.id.exposure_lock_button, v -> {
			preview.toggleExposureLock();
			CameraController controller = preview.getCameraController();
			// Full opacity marks the lock as on and 0.6 as off, the same pair
			// ButtonPanel.setButtonSelected uses.
			findViewById(R.id.exposure_lock_button).setAlpha(controller != null && controller.getExposureLock() ? 1.0f : 0.6f);
		});
		onClick(R.id.gallery, v -> {
			if( last_job != null && last_job.saved_uri != null )
				startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(last_job.saved_uri, "image/jpeg"));
		});
		// Each title is the name under which showSettingsPopup finds the list to show.
		onClickPopup(R.id.current_flash, "Flash Mode");
		onClickPopup(R.id.current_focus_button, "Focus Mode");
		onClickPopup(R.id.set_timer, "Timer Mode");
		onClickPopup(R.id.ic_photo_mode, "Photo Mode");
		onClickPopup(R.id.exp_bracket_button, "Capture Mode");
		onClickPopup(R.id.current_wb, "White balance");
		onClickPopup(R.id.current_scene_mode, "Scene mode");
		onClickPopup(R.id.current_filter, "Color effect");
		onClickPopup(R.id.current_res_info, "Resolution Mode");
		onClickPopup(R.id.video_speed_button, "Video Speed");
		((SeekBar) findViewById(R.id.zoom_seekbar)).setOnSeekBarChangeListener(new SeekBarListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// The slider runs opposite to zoom: with a maximum of 30, progress 10 asks for
				// zoom 20.
				preview.zoomTo(preview.getMaxZoom() - progress);
			}
		});
		((SeekBar) findViewById(R.id.exposure_seekbar)).setOnSeekBarChangeListener(new SeekBarListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Progress is an offset from the minimum: with a minimum of -12, progress 12 asks
				// for compensation 0.
				if( preview.supportsExposureCompensation() )
					preview.setExposure(preview.getCameraController().getMinExposureCompensation() + progress);
			}
		});
	}

	/**
	 * Empty start and stop handlers, so the listeners above override only onProgressChanged.
	 */
	private abstract static class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Listeners registered here are released in onPause, so each resume and pause pair up.
		orientation_listener.enable();
		SensorManager sensors = (SensorManager) getSystemService(SENSOR_SERVICE);
		Sensor compass = sensors.getDefaultSensor(Sensor.TYPE_ORIENTATION);
		if( compass != null )
			sensors.registerListener(compass_listener, compass, SensorManager.SENSOR_DELAY_NORMAL);
		// Only the camera permission decides whether to open now; audio and location are requested
		// together with it.
		if( checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED )
			openCamera();
		else
			requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_PERMISSIONS);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Any result other than a granted camera permission under REQUEST_PERMISSIONS shows the
		// toast.
		if( requestCode == REQUEST_PERMISSIONS && checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED )
			openCamera();
		else
			Toast.makeText(this, R.string.no_camera_permission, Toast.LENGTH_LONG).show();
	}

	private void openCamera() {
		// Reopens the current camera; without a controller afterwards, no UI refresh runs.
		preview.openCamera(preview.getCameraId());
		if( preview.getCameraController() == null )
			return;
		main_ui.refreshLayout();
		refreshButtons();
		app_interface.getOverlay().refresh();
		updateImmersiveMode();
	}

	@Override
	protected void onPause() {
		super.onPause();
		orientation_listener.disable();
		((SensorManager) getSystemService(SENSOR_SERVICE)).unregisterListener(compass_listener);
		// The popup is closed before the camera that its values belong to. Waiting on the queue
		// then blocks this thread until every photo already handed on is written.
		closePopup();
		preview.closeCamera();
		app_interface.getImageQueue().waitUntilSaved();
	}

	@Override
	protected void onDestroy() {
		// Dialogs still showing are dismissed so none outlives the activity's window.
		for(AlertDialog dialog : dialogs) {
			if( dialog.isShowing() )
				dialog.dismiss();
		}
		dialogs.clear();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The UI manager sees keys first; the default handling runs only if it does not consume
		// the key.
		return main_ui.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		main_ui.onKeyUp(keyCode, event);
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		// Back closes one layer per press, in this order: manual controls, the upgrade panel,
		// settings, any popup, and finally the activity.
		View buy_pro = findViewById(R.id.buy_pro_layout);
		if( manualControlsOpen ) {
			main_ui.hideExposureControls();
		}
		else if( buy_pro.getVisibility() == View.VISIBLE ) {
			buy_pro.setVisibility(View.GONE);
		}
		else if( getFragmentManager().findFragmentByTag("PREFERENCE_FRAGMENT") != null ) {
			getFragmentManager().popBackStackImmediate();
			findViewById(R.id.prefs_container).setVisibility(View.GONE);
			// Leaving settings reopens the camera so that changed preferences take effect.
			updateForSettings();
		}
		else if( main_ui.isSceneOverlayShown() || main_ui.isPopupVisible() ) {
			closePopup();
		}
		else {
			super.onBackPressed();
		}
	}

	public CameraPreview getPreview() {
		return preview;
	}

	public CameraUiManager getMainUI() {
		return main_ui;
	}

	public AppInterface getApplicationInterface() {
		return app_interface;
	}

	/** Shows every setting icon and the controls the open camera has. */
	public void refreshButtons() {
		// Every call below needs an open controller, so nothing is refreshed without one.
		if( preview.getCameraController() == null )
			return;
		main_ui.updateFlashIcon();
		main_ui.updateFocusIcon();
		main_ui.updateWhiteBalanceIcon();
		main_ui.updateSceneIcon();
		main_ui.updateFilterIcon();
		main_ui.updateTimerIcon();
		main_ui.updateExpBracketIcon();
		main_ui.updateHdrIcon();
		main_ui.updateShutterButton();
		main_ui.updatePauseButton();
		main_ui.updateSwitchCameraDescription();
		findViewById(R.id.switch_camera_layout).setVisibility(preview.canSwitchCamera() ? View.VISIBLE : View.GONE);
		findViewById(R.id.exposure_lock_button).setVisibility(preview.supportsExposureLock() ? View.VISIBLE : View.GONE);
		findViewById(R.id.pause_video).setVisibility(preview.isVideoRecording() ? View.VISIBLE : View.GONE);
		findViewById(R.id.take_photo_when_video_recording).setVisibility(preview.isVideoRecording() && preview.supportsPhotoVideoRecording() ? View.VISIBLE : View.GONE);
		findViewById(R.id.zoom_seekbar_rotate).setVisibility(preview.supportsZoom() ? View.VISIBLE : View.GONE);
		// the sliders apply their progress as they change, so the camera's values are read first
		CameraController controller = preview.getCameraController();
		int zoom_value = controller.getZoom();
		int compensation = controller.getExposureCompensation();
		((SeekBar) findViewById(R.id.zoom_seekbar)).setMax(preview.getMaxZoom());
		main_ui.setZoomSeekbar(zoom_value);
		SeekBar exposure = (SeekBar) findViewById(R.id.exposure_seekbar);
		// The range becomes 0..max-min: with -12..12 the slider max is 24, and compensation 0 sits
		// at progress 12.
		exposure.setMax(controller.getMaxExposureCompensation() - controller.getMinExposureCompensation());
		exposure.setProgress(compensation - controller.getMinExposureCompensation());
		// Shows VIDEO in video mode, otherwise the picture size such as 4000x3000.
		Size size = preview.getCurrentPictureSize();
		((TextView) findViewById(R.id.current_res_info)).setText(preview.isVideo() ? "VIDEO" : size.width + "x" + size.height);
		((TextView) findViewById(R.id.current_iso_info)).setText("ISO\n" + app_interface.getIsoSetting());
	}

	/** Closes whichever popup is open. */
	public void closePopup() {
		main_ui.hidePopup();
		main_ui.hideSceneOverlay();
	}

	/** Shows a toast; a null message, as the photo mode popup passes while a dialog shows, shows none. */
	public void showToast(String message) {
		if( message != null )
			preview.showToast(null, message);
	}

	/** Re-applies every setting to the camera by reopening it. */
	public void updateForSettings() {
		// While the preview is busy the change is not applied now; it waits for the next
		// openCamera, for example on resume.
		if( preview.isBusy() )
			return;
		openCamera();
	}

	public void refreshPreview() {
		preview.refreshPreview();
	}

	public void setControlsEnabled(boolean enabled) {
		controls_enabled = enabled;
	}

	/**
	 * This pair stops and restarts the preview around a dialog, and each does nothing without a
	 * controller.
	 */
	public void pauseForDialog() {
		if( preview.getCameraController() != null )
			preview.getCameraController().stopPreview();
	}

	public void resumeAfterDialog() {
		if( preview.getCameraController() != null )
			preview.getCameraController().startPreview();
	}

	/** Dialogs still open when the activity is destroyed are dismissed. */
	public void registerDialog(AlertDialog dialog) {
		dialogs.add(dialog);
	}

	public Bitmap getPreloadedBitmap(int resource) {
		return preloaded_bitmaps.get(resource);
	}

	/**
	 * Fast burst is available whenever a camera is open; HDR and bracketing below need exposure
	 * compensation. AppInterface.getPhotoMode falls back to Standard when a mode's check is false.
	 */
	public boolean supportsFastBurst() {
		return preview.getCameraController() != null;
	}

	public boolean supportsExpoBracketing() {
		return preview.supportsExposureCompensation();
	}

	public boolean supportsDRO() {
		return true;
	}

	public boolean supportsHDR() {
		return preview.supportsExposureCompensation();
	}

	/** No multi-frame noise reduction in this driver. */
	public boolean supportsNoiseReduction() {
		return false;
	}

	public boolean supportsManualMode() {
		return preview.supportsManualControls();
	}

	/** No levelling in this program. */
	public boolean supportsAutoStabilise() {
		return false;
	}

	/** No audio trigger in this program. */
	public boolean isAudioControlEnabled() {
		return false;
	}

	public void openFolderChooserDialogSAF(boolean from_preferences) {
		// The chosen tree comes back in onActivityResult under REQUEST_SAF_FOLDER.
		startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQUEST_SAF_FOLDER);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the SAF folder result is handled here.
		if( requestCode != REQUEST_SAF_FOLDER )
			return;
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		if( resultCode == RESULT_OK && data != null && data.getData() != null ) {
			Uri tree = data.getData();
			// A persistable grant keeps the tree writable after the app restarts.
			getContentResolver().takePersistableUriPermission(tree, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			editor.putString("preference_save_location_saf", tree.toString());
		}
		else if( app_interface.getStorageUtils().getTreeUri() == null ) {
			editor.putBoolean(PreferenceKeys.getUsingSAFPreferenceKey(), false);
		}
		editor.apply();
	}

	/** Stores the folder the chooser returned; null leaves it unchanged. */
	public void updateSaveFolder(String folder) {
		if( folder != null )
			PreferenceManager.getDefaultSharedPreferences(this).edit().putString("preference_save_location", folder).apply();
	}

	public void showRewardedVideo() {
		if( rewarded_video.isLoaded() )
			rewarded_video.show();
		else
			showToast(getResources().getString(R.string.no_rewarded_video));
	}

	public void redeemPoints() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		long points = prefs.getLong("points_count", 0);
		// Below the price the call returns silently. With 950 points, 250 remain, ads are switched
		// off and ad_key is removed.
		if( points < REDEEM_POINTS )
			return;
		prefs.edit().putLong("points_count", points - REDEEM_POINTS)
				.putBoolean(PreferenceKeys.getShowAdPreferenceKey(), false)
				.remove(AdPrefKeys.getAdKey()).apply();
		showToast(getResources().getString(R.string.points_redeemed));
		findViewById(R.id.buy_pro_layout).setVisibility(View.GONE);
	}

	/**
	 * Portrait comes from the configuration; otherwise rotation 270 means reverse landscape, and
	 * any other rotation means landscape.
	 */
	public ScreenOrientation getScreenOrientation() {
		if( getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT )
			return ScreenOrientation.PORTRAIT;
		int rotation = getWindowManager().getDefaultDisplay().getRotation();
		return rotation == Surface.ROTATION_270 ? ScreenOrientation.REVERSE_LANDSCAPE : ScreenOrientation.LANDSCAPE;
	}

	public String getAspectRatio() {
		return preview.getPreviewAspectRatio();
	}

	/** Hides the system bars, and with "everything" the controls too after a few idle seconds. */
	public void updateImmersiveMode() {
		String mode = PreferenceManager.getDefaultSharedPreferences(this).getString("preference_immersive_mode", "immersive_mode_off");
		boolean immersive = mode.equals("immersive_mode_gui") || mode.equals("immersive_mode_everything");
		getWindow().getDecorView().setSystemUiVisibility(immersive ? View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN : 0);
		// Clearing earlier posts makes each call restart the five-second countdown, and a mode
		// other than everything cancels it.
		handler.removeCallbacksAndMessages(null);
		if( mode.equals("immersive_mode_everything") ) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					main_ui.setUiHidden(true);
				}
			}, 5000);
		}
	}

	public void takePicture(boolean photoSnapshot) {
		preview.takePicturePressed(photoSnapshot);
	}

	public void zoomIn() {
		zoomBy(1);
	}

	public void zoomOut() {
		zoomBy(-1);
	}

	private void zoomBy(int change) {
		if( preview.supportsZoom() ) {
			preview.zoomTo(preview.getCameraController().getZoom() + change);
			// The slider is set from the zoom the controller reports after the change, not from
			// the requested value.
			main_ui.setZoomSeekbar(preview.getCameraController().getZoom());
		}
	}

	public void changeExposure(int change) {
		if( preview.supportsExposureCompensation() ) {
			CameraController controller = preview.getCameraController();
			// The slider is likewise set from the compensation the controller reports after
			// setExposure.
			preview.setExposure(controller.getExposureCompensation() + change);
			((SeekBar) findViewById(R.id.exposure_seekbar)).setProgress(controller.getExposureCompensation() - controller.getMinExposureCompensation());
		}
	}

	/** Steps through the camera's ISO values. */
	public void changeIso(int change) {
		List<String> isos = preview.getSupportedIsos();
		if( isos == null )
			return;
		// The index is clamped to the list. With auto, 100, 200, 400 and setting 200, +1 gives 400
		// and a further +1 stays at 400. An unknown setting gives indexOf -1, so +1 or -1 lands on
		// the first value.
		int index = Math.max(0, Math.min(isos.size() - 1, isos.indexOf(app_interface.getIsoSetting()) + change));
		PreferenceManager.getDefaultSharedPreferences(this).edit().putString("preference_iso", isos.get(index)).apply();
		preview.getCameraController().setIso(isos.get(index));
	}

	/** Camera API 1 has no manual focus distance, so there is nothing to move. */
	public void changeFocusDistance(int change) {
		// Whatever the change, this only shows the current focus mode as a toast.
		showToast(getResources().getString(R.string.focus_mode) + ": " + preview.getCurrentFocusValue());
	}

	public void openSettings() {
		// A second call while settings are open does nothing.
		if( getFragmentManager().findFragmentByTag("PREFERENCE_FRAGMENT") != null )
			return;
		closePopup();
		CameraController controller = preview.getCameraController();
		Bundle bundle = new Bundle();
		bundle.putInt("cameraId", preview.getCameraId());
		bundle.putString("camera_api", "Camera API 1");
		bundle.putBoolean("supports_camera2", false);
		// Without a controller only the camera id and API fields reach the fragment.
		if( controller != null ) {
			bundle.putBoolean("supports_video_stabilization", controller.supportsVideoStabilization());
			bundle.putBoolean("supports_face_detection", controller.supportsFaceDetection());
			bundle.putBoolean("can_disable_shutter_sound", controller.canDisableShutterSound());
			putSizes(bundle, "resolution", controller.getSupportedPictureSizes());
			putSizes(bundle, "preview", controller.getSupportedPreviewSizes());
			List<String> qualities = preview.getVideoQualityHandler().getSupportedVideoQuality();
			List<Size> video_sizes = new ArrayList<>();
			List<String> descriptions = new ArrayList<>();
			for(String quality : qualities) {
				// Each quality is a CamcorderProfile quality number kept as a string, mapped here
				// to its frame size and description in the same order.
				android.media.CamcorderProfile profile = android.media.CamcorderProfile.get(preview.getCameraId(), Integer.parseInt(quality));
				video_sizes.add(new Size(profile.videoFrameWidth, profile.videoFrameHeight));
				descriptions.add(preview.getVideoQualityDescription(quality));
			}
			putSizes(bundle, "video", video_sizes);
			bundle.putStringArray("video_quality", qualities.toArray(new String[0]));
			bundle.putStringArray("video_quality_string", descriptions.toArray(new String[0]));
			putList(bundle, "flash_values", preview.getSupportedFlashValues());
			putList(bundle, "focus_values", preview.getSupportedFocusValues());
			putList(bundle, "color_effects", preview.getSupportedColorEffects());
			putList(bundle, "scene_modes", preview.getSupportedSceneModes());
			putList(bundle, "white_balances", preview.getSupportedWhiteBalances());
			putList(bundle, "isos", preview.getSupportedIsos());
			// iso_key is set only when the camera lists ISO values.
			if( preview.getSupportedIsos() != null )
				bundle.putString("iso_key", "iso");
			List<String> antibanding = controller.getSupportedAntiBanding();
			putList(bundle, "antibanding", antibanding);
			if( antibanding != null ) {
				List<String> labels = new ArrayList<>();
				for(String value : antibanding)
					labels.add(main_ui.antiBandingLabel(value));
				// The labels follow the antibanding values index by index.
				putList(bundle, "antibanding_entries", labels);
			}
		}
		Fragment fragment = new NewPeferenceFragment();
		fragment.setArguments(bundle);
		findViewById(R.id.prefs_container).setVisibility(View.VISIBLE);
		// Adding to the back stack is what lets onBackPressed pop the fragment;
		// commitAllowingStateLoss commits even after the state has been saved.
		getFragmentManager().beginTransaction().add(R.id.prefs_container, fragment, "PREFERENCE_FRAGMENT").addToBackStack(null).commitAllowingStateLoss();
	}

	/**
	 * Writes parallel name_widths and name_heights arrays, so index i of each describes one size;
	 * the list must not be null.
	 */
	private static void putSizes(Bundle bundle, String name, List<Size> sizes) {
		int[] widths = new int[sizes.size()];
		int[] heights = new int[sizes.size()];
		for(int i = 0; i < sizes.size(); i++) {
			widths[i] = sizes.get(i).width;
			heights[i] = sizes.get(i).height;
		}
		bundle.putIntArray(name + "_widths", widths);
		bundle.putIntArray(name + "_heights", heights);
	}

	private static void putList(Bundle bundle, String key, List<String> values) {
		// A null list leaves the key absent from the bundle rather than storing an empty array.
		if( values != null )
			bundle.putStringArray(key, values.toArray(new String[0]));
	}

	/** The last known location, or null without one or without the permission. */
	public Location getLocation() {
		if( checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED )
			return null;
		LocationManager locations = (LocationManager) getSystemService(LOCATION_SERVICE);
		// GPS is preferred, and the network fix is used only when GPS has none.
		Location location = locations.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		return location != null ? location : locations.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
	}

	/** A save job with the photo settings read now: quality, location, direction, stamp, folder. */
	public ImageSaver.Job newSaveJob(boolean hdr, boolean dro, int rotation) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The job's date is set when it is created, so the stamp, the file name and the EXIF time
		// all share it.
		ImageSaver.Job job = new ImageSaver.Job();
		job.hdr = hdr;
		job.dro = dro;
		job.quality = app_interface.getJpegQuality();
		job.rotation = rotation;
		if( prefs.getBoolean("preference_location", false) )
			job.location = getLocation();
		if( prefs.getBoolean("preference_gps_direction", false) )
			job.direction = compass_direction;
		if( prefs.getString("preference_stamp", "preference_stamp_no").equals("preference_stamp_yes") ) {
			job.stamp_lines = stampLines(prefs, job);
			job.stamp_color = Color.parseColor(prefs.getString("preference_stamp_font_color", "#ffffff"));
		}
		job.folder = app_interface.getStorageUtils().getSaveFolder();
		// tree_uri is set only with SAF on, and may still be null if no tree was chosen;
		// ImageSaver then saves to the folder.
		if( app_interface.getStorageUtils().isUsingSAF() )
			job.tree_uri = app_interface.getStorageUtils().getTreeUri();
		job.resolver = getContentResolver();
		job.cache_dir = getCacheDir();
		// Kept for the gallery button before the photo is saved.
		last_job = job;
		return job;
	}

	private static List<String> stampLines(SharedPreferences prefs, ImageSaver.Job job) {
		List<String> lines = new ArrayList<>();
		String date = prefs.getString("preference_stamp_dateformat", "preference_stamp_dateformat_default");
		String time = prefs.getString("preference_stamp_timeformat", "preference_stamp_timeformat_default");
		String line = "";
		// A named format is chosen by its ending: ...yyyymmdd gives yyyy/MM/dd, ...ddmmyyyy gives
		// dd/MM/yyyy, and anything else gives MM/dd/yyyy.
		if( date.equals("preference_stamp_dateformat_default") )
			line = DateFormat.getDateInstance().format(job.date);
		else if( !date.equals("preference_stamp_dateformat_none") )
			line = new SimpleDateFormat(date.endsWith("yyyymmdd") ? "yyyy/MM/dd" : date.endsWith("ddmmyyyy") ? "dd/MM/yyyy" : "MM/dd/yyyy", Locale.US).format(job.date);
		if( time.equals("preference_stamp_timeformat_default") )
			line += " " + DateFormat.getTimeInstance().format(job.date);
		else if( !time.equals("preference_stamp_timeformat_none") )
			line += " " + new SimpleDateFormat(time.endsWith("12hour") ? "hh:mm:ss a" : "HH:mm:ss", Locale.US).format(job.date);
		// Trimming drops the leading space when the date is none but the time is shown; with both
		// set to none, no line is added.
		if( line.trim().length() > 0 )
			lines.add(line.trim());
		String text = prefs.getString("preference_textstamp", "");
		if( text.length() > 0 )
			lines.add(text);
		String gps = prefs.getString("preference_stamp_gpsformat", "preference_stamp_gpsformat_default");
		if( job.location != null && !gps.equals("preference_stamp_gpsformat_none") ) {
			// The dms format gives degrees, minutes and seconds via FORMAT_SECONDS, and any other
			// format gives decimal degrees.
			int format = gps.equals("preference_stamp_gpsformat_dms") ? Location.FORMAT_SECONDS : Location.FORMAT_DEGREES;
			lines.add(Location.convert(job.location.getLatitude(), format) + ", " + Location.convert(job.location.getLongitude(), format));
		}
		return lines;
	}
}
