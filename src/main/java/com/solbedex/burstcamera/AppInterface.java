package com.solbedex.burstcamera;

import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.CamcorderProfile;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.solbedex.burstcamera.Preview.CameraPreview;
import com.solbedex.burstcamera.camera.controller.Size;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Settings and services for the preview: the capture settings read from the preferences, the
 * overlay line, the queue of photos waiting to be saved and the save folder.
 */
public class AppInterface {

	public enum PhotoMode {
		Standard, DRO, HDR, ExpoBracketing, FastBurst, NoiseReduction
	}

	private final MainActivity main_activity;
	private final Overlay overlay = new Overlay();
	private final ImageQueue image_queue = new ImageQueue();
	private final StorageUtils storage_utils = new StorageUtils();

	AppInterface(MainActivity main_activity) {
		this.main_activity = main_activity;
	}

	private SharedPreferences prefs() {
		// Read on every call, so a changed setting applies at the next read.
		return PreferenceManager.getDefaultSharedPreferences(main_activity);
	}

	/** An integer saved as a string preference; a missing or unparsable value gives default_value. */
	public int getIntPreference(String key, int default_value) {
		try {
			// The default goes in as a string, so a missing key parses back to it. A key stored
			// with a non-string type makes getString throw ClassCastException, which is not caught
			// here.
			return Integer.parseInt(prefs().getString(key, "" + default_value));
		}
		catch(NumberFormatException e) {
			return default_value;
		}
	}

	/** The saved photo mode, or Standard where this camera does not support it. */
	public PhotoMode getPhotoMode() {
		// An unknown value, or a mode this camera lacks, falls through to Standard.
		String mode = prefs().getString("preference_photo_mode", "preference_photo_mode_std");
		if( mode.equals("preference_photo_mode_dro") && main_activity.supportsDRO() )
			return PhotoMode.DRO;
		if( mode.equals("preference_photo_mode_hdr") && main_activity.supportsHDR() )
			return PhotoMode.HDR;
		if( mode.equals("preference_photo_mode_expo_bracketing") && main_activity.supportsExpoBracketing() )
			return PhotoMode.ExpoBracketing;
		if( mode.equals("preference_photo_mode_fast_burst") && main_activity.supportsFastBurst() )
			return PhotoMode.FastBurst;
		if( mode.equals("preference_photo_mode_noise_reduction") && main_activity.supportsNoiseReduction() )
			return PhotoMode.NoiseReduction;
		return PhotoMode.Standard;
	}

	public String getCaptureMode() {
		return prefs().getString(AdPrefKeys.getCaptureModePreferenceKey(), "photo_mode_single");
	}

	public int getBurstImageCount() {
		return getIntPreference("preference_fast_burst_n_images", 5);
	}

	public int getRepeatCount() {
		return getIntPreference(AdPrefKeys.getRepeatModePreferenceKey(), 1);
	}

	public int getRepeatIntervalSeconds() {
		return getIntPreference(AdPrefKeys.getRepeatIntervalPreferenceKey(), 1);
	}

	public int getExpoBracketingImages() {
		return getIntPreference("preference_expo_bracketing_n_images", 1);
	}

	public double getExpoBracketingStops() {
		try {
			return Double.parseDouble(prefs().getString("preference_expo_bracketing_stops", "1"));
		}
		catch(NumberFormatException e) {
			return 1.0;
		}
	}

	public int getTimerSeconds() {
		return getIntPreference(AdPrefKeys.getTimerPreferenceKey(), 0);
	}

	public int getJpegQuality() {
		return getIntPreference("preference_quality", 90);
	}

	public Overlay getOverlay() {
		return overlay;
	}

	public ImageQueue getImageQueue() {
		return image_queue;
	}

	public StorageUtils getStorageUtils() {
		return storage_utils;
	}

	/** 1.0, plus the time-lapse factors where the camera has a time-lapse recording profile. */
	public List<Float> getSupportedCaptureRates() {
		List<Float> rates = new ArrayList<>();
		rates.add(1.0f);
		// The time-lapse factors are offered only where this camera has QUALITY_TIME_LAPSE_HIGH.
		// Otherwise the list holds 1.0 alone.
		if( CamcorderProfile.hasProfile(main_activity.getPreview().getCameraId(), CamcorderProfile.QUALITY_TIME_LAPSE_HIGH) ) {
			for(float rate : new float[]{2.0f, 3.0f, 4.0f, 5.0f, 10.0f, 20.0f, 30.0f, 60.0f, 120.0f, 240.0f})
				rates.add(rate);
		}
		return rates;
	}

	public String getVideoQualityKeySuffix() {
		return "";
	}

	public String getWhiteBalance() {
		return prefs().getString("preference_white_balance", "auto");
	}

	public int getWhiteBalanceTemperature() {
		// Stored as an int, unlike the string-valued settings read through getIntPreference.
		return prefs().getInt("preference_white_balance_temperature", 5000);
	}

	public float getVideoCaptureRate() {
		return prefs().getFloat(AdPrefKeys.getVideoCaptureRatePreferenceKey(main_activity.getPreview().getCameraId()), 1.0f);
	}

	public boolean isVideoFastForward() {
		// The small tolerance keeps float rounding of a stored 1.0 from counting as fast forward.
		return getVideoCaptureRate() > 1.0f + 1.0e-5f;
	}

	public boolean isVideoSpeedEnabled() {
		// More than the single 1.0 entry means time-lapse rates exist.
		return getSupportedCaptureRates().size() > 1;
	}

	public String getIsoSetting() {
		return prefs().getString("preference_iso", "auto");
	}

	/** The line drawn over the preview naming the capture mode and its values. */
	public class Overlay {
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private String text = "";

		Overlay() {
			paint.setColor(Color.WHITE);
			paint.setShadowLayer(2.0f, 1.0f, 1.0f, Color.BLACK);
		}

		public String getText() {
			return text;
		}

		/** Re-reads the capture settings and redraws the preview's overlay. */
		public void refresh() {
			// Any capture mode not matched below shows as "Single".
			String mode = getCaptureMode();
			if( mode.equals("photo_mode_burst") )
				text = "Burst x" + getBurstImageCount();
			else if( mode.equals("photo_mode_interval") )
				text = "Interval x" + getRepeatCount() + " every " + getRepeatIntervalSeconds() + "s";
			else if( mode.equals("photo_mode_bracketing") )
				text = "Bracketing " + getExpoBracketingImages() + " images ±" + getExpoBracketingStops() + " EV";
			else if( mode.equals("photo_mode_hdr") )
				text = "HDR";
			else if( mode.equals("photo_mode_dro") )
				text = "DRO";
			else
				text = "Single";
			CameraPreview preview = main_activity.getPreview();
			if( preview != null )
				preview.redraw();
		}

		public void draw(Canvas canvas) {
			paint.setTextSize(16 * main_activity.getResources().getDisplayMetrics().density);
			// The text is inset one text size from the left edge and from the bottom.
			canvas.drawText(text, paint.getTextSize(), canvas.getHeight() - paint.getTextSize(), paint);
		}
	}

	/**
	 * Photos waiting to be saved, saved one by one on a background thread. No more than
	 * getCapacity() wait at once: a photo handed on while the queue is full waits for room.
	 */
	public class ImageQueue {
		/**
		 * A single thread, so photos are saved one at a time in the order they were handed on.
		 */
		private final ExecutorService executor = Executors.newSingleThreadExecutor();
		private int pending;

		/** How many photos of the current picture size fit in a quarter of the heap, decoded. */
		public int getCapacity() {
			Size size = main_activity.getPreview().getCurrentPictureSize();
			// With no picture size, a 4 MP photo at 4 bytes per pixel (16 MiB) is assumed.
			// Example: 4000x3000 needs 48,000,000 bytes; a 512 MiB heap gives 134,217,728 /
			// 48,000,000 = 2.
			long photo_bytes = size == null ? 4L * 1024 * 1024 * 4 : 4L * size.width * size.height;
			// Never below 1, so a photo larger than the budget can still be queued alone.
			return (int) Math.max(1, Runtime.getRuntime().maxMemory() / 4 / photo_bytes);
		}

		public synchronized int getPending() {
			return pending;
		}

		public void add(final ImageSaver.Job job) {
			synchronized(this) {
				int capacity = getCapacity();
				// A loop rather than an if, because notifyAll wakes every waiter and the room may
				// already be taken again.
				while( pending >= capacity ) {
					try {
						wait();
					}
					catch(InterruptedException e) {
						// On interrupt the job is dropped without being counted, and the interrupt
						// flag is restored for the caller.
						Thread.currentThread().interrupt();
						return;
					}
				}
				pending++;
			}
			// The slot was counted under the lock; the job is submitted after the lock is
			// released.
			executor.execute(new Runnable() {
				@Override
				public void run() {
					try {
						job.save();
					}
					finally {
						synchronized(ImageQueue.this) {
							pending--;
							ImageQueue.this.notifyAll();
						}
					}
				}
			});
		}

		/** Blocks until every photo handed on has been saved. */
		public synchronized void waitUntilSaved() {
			while( pending > 0 ) {
				try {
					wait();
				}
				catch(InterruptedException e) {
					// On interrupt this returns while photos may still be pending.
					Thread.currentThread().interrupt();
					return;
				}
			}
		}
	}

	public class StorageUtils {
		public File getSaveFolder() {
			String folder = prefs().getString("preference_save_location", "BurstCamera");
			// An absolute path is used as it is; anything else is a folder under the public DCIM
			// directory.
			if( folder.startsWith("/") )
				return new File(folder);
			return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), folder);
		}

		public boolean isUsingSAF() {
			return prefs().getBoolean(PreferenceKeys.getUsingSAFPreferenceKey(), false);
		}

		/** The document tree chosen for saving with SAF, or null when none is chosen. */
		public Uri getTreeUri() {
			String uri = prefs().getString("preference_save_location_saf", "");
			// An empty string means no tree was chosen.
			return uri.length() == 0 ? null : Uri.parse(uri);
		}
	}
}
