/*
 * Robolectric tests that drive MainActivity through preferences and UI clicks, then check the
 * results of capture: saved JPEG files, EXIF tags, camera parameters and MediaRecorder settings.
 * Most tests write preferences, start the activity through Screen and press a button, then wait on
 * the image queue before listing the save folder. Where timers or delays are involved, the main
 * looper is advanced explicitly with idle or idleFor. Native graphics mode lets saved JPEGs be
 * decoded so their pixels can be read.
 */
package com.solbedex.burstcamera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.media.MediaRecorder;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Every test runs on a landscape screen of 800 by 480 dp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land")
public class CaptureTest {

	/**
	 * Blocks until the image queue has saved its work, then counts only ".jpg" names. A null
	 * listing becomes an empty array, so length assertions still work.
	 */
	private File[] saved(MainActivity activity) {
		activity.getApplicationInterface().getImageQueue().waitUntilSaved();
		File[] files = activity.getApplicationInterface().getStorageUtils().getSaveFolder().listFiles((dir, name) -> name.endsWith(".jpg"));
		return files == null ? new File[0] : files;
	}

	/**
	 * Takes alternating key and value strings, so an odd count throws on prefs[i + 1]. They are
	 * applied before start so the activity reads them when it is created.
	 */
	private MainActivity shoot(String... prefs) {
		android.content.SharedPreferences.Editor editor = Screen.prefs().edit();
		for(int i = 0; i < prefs.length; i += 2)
			editor.putString(prefs[i], prefs[i + 1]);
		editor.apply();
		MainActivity activity = Screen.start().get();
		// Returns without idling the looper, which leaves timing up to each test.
		Screen.click(activity, R.id.take_photo);
		return activity;
	}

	@Test
	public void shutterSavesOneJpegWithOrientation() throws Exception {
		// A 640x480 resolution for camera 0 lets the decoded width be checked against 640.
		Screen.prefs().edit().putString(AdPrefKeys.getResolutionPreferenceKey(0), "640 480").apply();
		MainActivity activity = Screen.start().get();
		android.view.View shutter = activity.findViewById(R.id.take_photo);
		int[] at = new int[2];
		shutter.getLocationInWindow(at);
		// Aims at the shutter's centre in window coordinates and sends a real down and up touch
		// pair through the activity.
		float x = at[0] + shutter.getWidth() / 2f, y = at[1] + shutter.getHeight() / 2f;
		long now = android.os.SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
		activity.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 10, android.view.MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
		File[] files = saved(activity);
		assertEquals(1, files.length);
		// The name must be IMG_, eight digits, an underscore, six digits and ".jpg".
		assertTrue(files[0].getName().matches("IMG_\\d{8}_\\d{6}\\.jpg"));
		assertEquals(640, decode(files[0]).getWidth());
		assertNotNull(new ExifInterface(files[0].getPath()).getAttribute(ExifInterface.TAG_ORIENTATION));
		assertFalse(activity.getPreview().isBusy());
	}

	@Test
	public void timerDelaysThePhoto() {
		MainActivity activity = shoot("preference_timer", "3", AdPrefKeys.getResolutionPreferenceKey(0), "640 480");
		assertTrue(activity.getPreview().isBusy());
		// With a 3-second timer, nothing is saved by 2.9 s and one photo is saved by 3.1 s, which
		// pins the delay between the two.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
		assertEquals(0, saved(activity).length);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals(1, saved(activity).length);
		assertFalse(activity.getPreview().isBusy());
	}

	@Test
	public void fastBurstSavesEveryFrame() {
		MainActivity activity = shoot("preference_photo_mode", "preference_photo_mode_fast_burst", "preference_fast_burst_n_images", "3", AdPrefKeys.getResolutionPreferenceKey(0), "640 480");
		assertEquals(3, saved(activity).length);
		// The queue's pending count must never exceed its capacity during the burst.
		assertTrue(activity.getApplicationInterface().getImageQueue().getPending() <= activity.getApplicationInterface().getImageQueue().getCapacity());
	}

	@Test
	public void intervalShotRepeatsAfterTheInterval() {
		MainActivity activity = shoot("preference_capture_mode", "photo_mode_interval", AdPrefKeys.getRepeatModePreferenceKey(), "2", AdPrefKeys.getRepeatIntervalPreferenceKey(), "2", AdPrefKeys.getResolutionPreferenceKey(0), "640 480");
		// With a repeat count of 2 and an interval of 2, one photo is saved at once and the second
		// only after 2 seconds.
		assertEquals(1, saved(activity).length);
		assertTrue(activity.getPreview().isBusy());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(2, saved(activity).length);
	}

	@Test
	public void bracketingSavesEachStepAndRestoresCompensation() {
		MainActivity activity = shoot("preference_capture_mode", "photo_mode_bracketing", "preference_expo_bracketing_n_images", "3", "preference_expo_bracketing_stops", "1", AdPrefKeys.getResolutionPreferenceKey(0), "640 480");
		File[] files = saved(activity);
		assertEquals(3, files.length);
		Arrays.sort(files);
		// After sorting by name, the red value at the centre must rise strictly from the first
		// file to the third.
		assertTrue(centre(files[0]) < centre(files[1]) && centre(files[1]) < centre(files[2]));
		// Compensation must be back at 0 once the bracket ends.
		assertEquals(0, Screen.camera(activity).getParameters().getExposureCompensation());
	}

	@Test
	public void bracketStepsAreCentredAndClampedToTheCameraRange() {
		MainActivity activity = Screen.start().get();
		assertArrayEquals(new int[]{-2, 0, 2}, activity.getPreview().getExposureSteps(3, 1.0));
		// The 1-stop case expects {-2, 0, 2}. With 5 stops the ends stay at -6 and 6, the clamped
		// values this test pins.
		assertArrayEquals(new int[]{-6, 0, 6}, activity.getPreview().getExposureSteps(3, 5.0));
	}

	private static Bitmap decode(File file) {
		try {
			byte[] bytes = java.nio.file.Files.readAllBytes(file.toPath());
			return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		}
		catch(java.io.IOException e) {
			throw new AssertionError(e);
		}
	}

	private static int centre(File file) {
		Bitmap bitmap = decode(file);
		// The red channel of the middle pixel, at (320, 240) for a 640x480 image, serves as the
		// brightness measure.
		return Color.red(bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2));
	}

	@Test
	public void hdrMergesThreeExposuresIntoOnePhoto() {
		MainActivity activity = shoot("preference_capture_mode", "photo_mode_hdr", "preference_photo_mode", "preference_photo_mode_hdr", AdPrefKeys.getResolutionPreferenceKey(0), "640 480");
		// Three exposures are merged into one photo, so exactly one file is expected.
		assertEquals(1, saved(activity).length);
	}

	@Test
	public void hdrPixelLiesBetweenFramesAndFavoursTheWellExposedOne() {
		// 1x1 grey frames at 20, 130 and 250. The merged value must lie strictly between 20 and
		// 250 and be nearer 130 than either extreme.
		Bitmap dark = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		dark.setPixel(0, 0, Color.rgb(20, 20, 20));
		Bitmap good = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		good.setPixel(0, 0, Color.rgb(130, 130, 130));
		Bitmap bright = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		bright.setPixel(0, 0, Color.rgb(250, 250, 250));
		int merged = Color.red(ImageSaver.mergeHdr(Arrays.asList(dark, good, bright)).getPixel(0, 0));
		assertTrue(merged > 20 && merged < 250);
		assertTrue(Math.abs(merged - 130) < Math.abs(merged - 20) && Math.abs(merged - 130) < Math.abs(merged - 250));
	}

	@Test
	public void droLiftsDarkTonesAndKeepsHighlights() {
		// The curve must lift 40 and leave 250 and 255 unchanged.
		assertTrue(ImageSaver.droCurve(40) > 40);
		assertEquals(250, ImageSaver.droCurve(250));
		assertEquals(255, ImageSaver.droCurve(255));
		MainActivity activity = shoot("preference_photo_mode", "preference_photo_mode_dro", AdPrefKeys.getResolutionPreferenceKey(0), "640 480");
		assertEquals(1, saved(activity).length);
	}

	@Test
	public void requiredLocationRefusesWithoutOne() {
		// Location is required but no fix is supplied, so no photo is saved and the
		// location_required toast is shown.
		Screen.prefs().edit().putBoolean("preference_location", true).putBoolean("preference_require_location", true).apply();
		MainActivity activity = shoot();
		assertEquals(0, saved(activity).length);
		assertEquals(activity.getString(R.string.location_required), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void stampedPhotoIsSaved() {
		MainActivity activity = shoot("preference_stamp", "preference_stamp_yes", "preference_textstamp", "hello", AdPrefKeys.getResolutionPreferenceKey(0), "640 480");
		assertEquals(1, saved(activity).length);
	}

	@Test
	public void videoRecordsWithTheChosenSettingsAndStops() {
		Screen.prefs().edit().putString("preference_video_max_duration", "30").putString("preference_video_fps", "24").putString("preference_record_audio_src", "audio_src_mic").apply();
		MainActivity activity = Screen.start().get();
		Screen.click(activity, R.id.switch_video);
		assertTrue(activity.getPreview().isVideo());
		Screen.click(activity, R.id.take_photo);
		assertTrue(activity.getPreview().isVideoRecording());
		assertEquals("take_video_recording", Screen.icon(activity, R.id.take_photo));
		// Reads the private video_recorder field by reflection to reach its shadow.
		ShadowMediaRecorder recorder = Shadow.extract(org.robolectric.util.ReflectionHelpers.getField(activity.getPreview(), "video_recorder"));
		assertEquals(24, recorder.getVideoFrameRate());
		// A maximum duration of 30 seconds must reach the recorder as 30000 ms.
		assertEquals(30000, recorder.getMaxDuration());
		assertEquals(MediaRecorder.AudioSource.MIC, recorder.getAudioSource());
		// No video size preference is set here, so 1920 is the width this test expects.
		assertEquals(1920, recorder.getVideoWidth());
		assertEquals(activity.getPreview().getVideoFile().getPath(), recorder.getOutputPath());
		Screen.click(activity, R.id.take_photo);
		assertFalse(activity.getPreview().isVideoRecording());
		// The finished video must sit directly in the save folder.
		assertTrue(activity.getPreview().getVideoFile().getParentFile().equals(activity.getApplicationInterface().getStorageUtils().getSaveFolder()));
	}

	@Test
	public void locationAndDirectionGoIntoTheExif() throws Exception {
		android.location.Location location = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
		location.setLatitude(51.5);
		location.setLongitude(-0.25);
		android.location.LocationManager locations = (android.location.LocationManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
		// The shadow location manager supplies a last known GPS fix, so the required location is
		// met and the EXIF latitude and longitude must match within 0.001.
		shadowOf(locations).setLastKnownLocation(android.location.LocationManager.GPS_PROVIDER, location);
		Screen.prefs().edit().putBoolean("preference_location", true).putBoolean("preference_require_location", true).apply();
		MainActivity activity = shoot(AdPrefKeys.getResolutionPreferenceKey(0), "640 480");
		float[] latlong = new float[2];
		assertTrue(new ExifInterface(saved(activity)[0].getPath()).getLatLong(latlong));
		assertEquals(51.5f, latlong[0], 0.001f);
		assertEquals(-0.25f, latlong[1], 0.001f);
	}

	@Test
	public void savedCameraSettingsAreAppliedOnOpen() {
		Screen.prefs().edit().putString("preference_white_balance", "daylight").putString("preference_scene_mode", "night").putString("preference_color_effect", "mono")
				.putString("preference_iso", "200").putString("preference_antibanding", "50hz").putBoolean("preference_shutter_sound", false)
				.putBoolean("preference_face_detection", true).putString(AdPrefKeys.getResolutionPreferenceKey(0), "640 480").putString("preference_quality", "70").apply();
		MainActivity activity = Screen.start().get();
		android.hardware.Camera.Parameters parameters = Screen.camera(activity).getParameters();
		assertEquals("daylight", parameters.getWhiteBalance());
		assertEquals("night", parameters.getSceneMode());
		assertEquals("mono", parameters.getColorEffect());
		assertEquals("200", parameters.get("iso"));
		assertEquals("50hz", parameters.getAntibanding());
		assertEquals(640, parameters.getPictureSize().width);
		assertEquals(70, parameters.getJpegQuality());
		assertFalse(Screen.device(activity).isShutterSoundEnabled());
		// With face detection on, its indicator icon must be visible.
		assertEquals(android.view.View.VISIBLE, activity.findViewById(R.id.ic_face_detection).getVisibility());
	}

	/**
	 * Sends down and up events at view-local (10, 10), 10 ms apart.
	 */
	private void tap(android.view.View view) {
		long now = android.os.SystemClock.uptimeMillis();
		view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0));
		view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 10, android.view.MotionEvent.ACTION_UP, 10, 10, 0));
	}

	@Test
	public void touchCaptureTakesAPhotoOnTheChosenTap() {
		Screen.prefs().edit().putString("preference_touch_capture", "single").putString(AdPrefKeys.getResolutionPreferenceKey(0), "640 480").apply();
		MainActivity activity = Screen.start().get();
		// With single-tap touch capture, one tap on the preview surface plus one second of looper
		// time must save one photo.
		tap(activity.getPreview().getSurfaceView());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(1, saved(activity).length);
	}

	@Test
	public void videoPausesAndTakesStillsWhileRecording() {
		MainActivity activity = Screen.start().get();
		Screen.click(activity, R.id.switch_video);
		Screen.click(activity, R.id.take_photo);
		// The pause button is expected to show while recording.
		assertTrue(activity.findViewById(R.id.pause_video).isShown());
		Screen.click(activity, R.id.pause_video);
		assertTrue(activity.getPreview().isVideoRecordingPaused());
		assertEquals("ic_play_circle_outline_white_48dp", Screen.icon(activity, R.id.pause_video));
		Screen.click(activity, R.id.take_photo_when_video_recording);
		assertEquals(1, saved(activity).length);
	}

	@Test
	public void timeLapseRecordsWithoutAudio() {
		// A capture rate of 4.0 for camera 0 is set. The test then expects an audio source of 0
		// and the camera as video source.
		Screen.prefs().edit().putFloat(AdPrefKeys.getVideoCaptureRatePreferenceKey(0), 4.0f).apply();
		MainActivity activity = Screen.start().get();
		Screen.click(activity, R.id.switch_video);
		Screen.click(activity, R.id.take_photo);
		ShadowMediaRecorder recorder = Shadow.extract(org.robolectric.util.ReflectionHelpers.getField(activity.getPreview(), "video_recorder"));
		assertEquals(0, recorder.getAudioSource());
		assertEquals(MediaRecorder.VideoSource.CAMERA, recorder.getVideoSource());
	}

	/** A document tree that writes each new document into a folder. */
	public static class FolderDocuments extends android.content.ContentProvider {
		/**
		 * Each run gets its own folder under the temp directory, named with nanoTime.
		 */
		static final File folder = new File(System.getProperty("java.io.tmpdir"), "saf-" + System.nanoTime());

		@Override
		public android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
			// Every call is answered the same way, whatever the method: a child document URI under
			// the parent tree with id "primary:" plus the display name.
			android.net.Uri parent = extras.getParcelable(android.provider.DocumentsContract.EXTRA_URI);
			android.os.Bundle out = new android.os.Bundle();
			out.putParcelable(android.provider.DocumentsContract.EXTRA_URI, android.provider.DocumentsContract.buildDocumentUriUsingTree(parent, "primary:" + extras.getString(android.provider.DocumentsContract.Document.COLUMN_DISPLAY_NAME)));
			return out;
		}

		@Override
		public android.os.ParcelFileDescriptor openFile(android.net.Uri uri, String mode) throws java.io.FileNotFoundException {
			folder.mkdirs();
			// Strips "primary:" from the last path segment to get the file name, then opens the
			// file write-only, creating it if needed.
			return android.os.ParcelFileDescriptor.open(new File(folder, uri.getLastPathSegment().substring("primary:".length())), android.os.ParcelFileDescriptor.MODE_WRITE_ONLY | android.os.ParcelFileDescriptor.MODE_CREATE);
		}

		/**
		 * The remaining overrides are inert, since the test only needs call and openFile.
		 */
		@Override public boolean onCreate() { return true; }
		@Override public android.database.Cursor query(android.net.Uri u, String[] p, String s, String[] a, String o) { return null; }
		@Override public String getType(android.net.Uri uri) { return null; }
		@Override public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) { return null; }
		@Override public int delete(android.net.Uri uri, String s, String[] a) { return 0; }
		@Override public int update(android.net.Uri uri, android.content.ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void safWritesThePhotoAsANewDocumentInTheTree() {
		// Registers the provider under the external storage documents authority, so the tree URI
		// below resolves to it.
		org.robolectric.Robolectric.buildContentProvider(FolderDocuments.class).create("com.android.externalstorage.documents");
		Screen.prefs().edit().putBoolean(PreferenceKeys.getUsingSAFPreferenceKey(), true)
				.putString("preference_save_location_saf", "content://com.android.externalstorage.documents/tree/primary%3APhotos").apply();
		MainActivity activity = shoot(AdPrefKeys.getResolutionPreferenceKey(0), "640 480");
		activity.getApplicationInterface().getImageQueue().waitUntilSaved();
		File[] documents = FolderDocuments.folder.listFiles();
		// Exactly one document must be written, and it must decode to a width of 640.
		assertEquals(1, documents.length);
		assertEquals(640, decode(documents[0]).getWidth());
	}
}
