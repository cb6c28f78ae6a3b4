/*
 * Wraps one android.hardware.Camera, opened in the constructor and held until release. Most
 * setters read the whole Parameters object, change one value and write it all back. Flash and
 * focus values are mapped between camera strings and prefixed names with underscores by convert
 * and unconvert, while the other settings pass camera strings through unchanged. takePictures
 * chains captures through one reused JPEG callback, which restarts the preview and triggers the
 * next shot until the frame count is reached.
 */
package com.solbedex.burstcamera.camera.controller;

import android.hardware.Camera;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The camera driver over android.hardware.Camera (Camera API 1). It turns the camera's values into
 * the program's names (focus_mode_..., flash_...) and back, and takes pictures one by one, in a
 * burst or at a list of exposure compensation steps. API 1 delivers no capture results.
 */
public class CameraController {

	/** Receives the JPEG of each frame, then the end of the sequence. */
	public interface PictureCallback {
		void onPictureTaken(byte[] jpeg);

		void onCompleted();
	}

	private final Camera camera;
	private final int cameraId;
	/**
	 * Used only when takePictures is given null exposure steps.
	 */
	private int burstImageCount = 1;

	public CameraController(int cameraId) {
		this.cameraId = cameraId;
		// Camera.open throws a RuntimeException when the camera cannot be opened, so construction
		// fails rather than leaving a null camera.
		this.camera = Camera.open(cameraId);
	}

	public Camera getCamera() {
		return camera;
	}

	public int getCameraId() {
		return cameraId;
	}

	public Camera.Parameters getParameters() {
		return camera.getParameters();
	}

	/**
	 * Serves keys that have no typed setter. Each call is a full read-modify-write of the
	 * parameters.
	 */
	private void setParameter(String key, String value) {
		Camera.Parameters parameters = camera.getParameters();
		parameters.set(key, value);
		camera.setParameters(parameters);
	}

	public void release() {
		camera.release();
	}

	public void setPreviewDisplay(SurfaceHolder holder) {
		try {
			camera.setPreviewDisplay(holder);
		}
		catch(IOException e) {
			// The checked IOException is rethrown unchecked, so callers need no throws clause.
			throw new IllegalStateException(e);
		}
	}

	public void startPreview() {
		camera.startPreview();
	}

	public void stopPreview() {
		camera.stopPreview();
	}

	public void unlock() {
		camera.unlock();
	}

	public void reconnect() {
		try {
			// Reclaims a camera that was handed over with unlock, for example to a MediaRecorder.
			camera.reconnect();
		}
		catch(IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * A null list, meaning the camera lacks the setting, stays null. Each value is prefixed and
	 * has '-' turned into '_', so "red-eye" becomes "flash_red_eye".
	 */
	private static List<String> convert(List<String> values, String prefix) {
		if( values == null )
			return null;
		List<String> converted = new ArrayList<>();
		for(String value : values)
			converted.add(prefix + value.replace('-', '_'));
		return converted;
	}

	private static String unconvert(String value, String prefix) {
		// Strips the prefix by length without checking it, then turns '_' back into '-'. For
		// example, "focus_mode_continuous_picture" becomes "continuous-picture". A value shorter
		// than the prefix makes substring throw.
		return value.substring(prefix.length()).replace('_', '-');
	}

	public List<String> getSupportedFlashValues() {
		return convert(camera.getParameters().getSupportedFlashModes(), "flash_");
	}

	public String getFlashValue() {
		String mode = camera.getParameters().getFlashMode();
		// Uses the same mapping as convert for a single value, and returns null when the camera
		// reports no flash mode.
		return mode == null ? null : "flash_" + mode.replace('-', '_');
	}

	public void setFlashValue(String value) {
		setParameter("flash-mode", unconvert(value, "flash_"));
	}

	public List<String> getSupportedFocusValues() {
		return convert(camera.getParameters().getSupportedFocusModes(), "focus_mode_");
	}

	public String getFocusValue() {
		String mode = camera.getParameters().getFocusMode();
		return mode == null ? null : "focus_mode_" + mode.replace('-', '_');
	}

	public void setFocusValue(String value) {
		setParameter("focus-mode", unconvert(value, "focus_mode_"));
	}

	public List<String> getSupportedWhiteBalances() {
		return camera.getParameters().getSupportedWhiteBalance();
	}

	public String getWhiteBalance() {
		return camera.getParameters().getWhiteBalance();
	}

	public void setWhiteBalance(String value) {
		setParameter("whitebalance", value);
	}

	public List<String> getSupportedSceneModes() {
		return camera.getParameters().getSupportedSceneModes();
	}

	public String getSceneMode() {
		return camera.getParameters().getSceneMode();
	}

	public void setSceneMode(String value) {
		setParameter("scene-mode", value);
	}

	public List<String> getSupportedColorEffects() {
		return camera.getParameters().getSupportedColorEffects();
	}

	public String getColorEffect() {
		return camera.getParameters().getColorEffect();
	}

	public void setColorEffect(String value) {
		setParameter("effect", value);
	}

	public List<String> getSupportedAntiBanding() {
		return camera.getParameters().getSupportedAntibanding();
	}

	public void setAntiBanding(String value) {
		setParameter("antibanding", value);
	}

	/** The camera's "iso-values", or null where it lists none. */
	public List<String> getSupportedIsos() {
		// Reads a vendor key as raw text. A value such as "auto,100,200" yields three entries,
		// while a missing or empty value yields null rather than an empty list.
		String values = camera.getParameters().get("iso-values");
		if( values == null || values.length() == 0 )
			return null;
		List<String> isos = new ArrayList<>();
		for(String iso : values.split(","))
			isos.add(iso);
		return isos;
	}

	public String getIso() {
		return camera.getParameters().get("iso");
	}

	public void setIso(String value) {
		setParameter("iso", value);
	}

	/**
	 * With no capture results, these four methods always report the value as absent and return
	 * zero.
	 */
	public boolean captureResultHasIso() {
		return false;
	}

	public int captureResultIso() {
		return 0;
	}

	public boolean captureResultHasExposureTime() {
		return false;
	}

	public long captureResultExposureTime() {
		return 0;
	}

	public int getMinExposureCompensation() {
		return camera.getParameters().getMinExposureCompensation();
	}

	public int getMaxExposureCompensation() {
		return camera.getParameters().getMaxExposureCompensation();
	}

	public float getExposureCompensationStep() {
		return camera.getParameters().getExposureCompensationStep();
	}

	public int getExposureCompensation() {
		return camera.getParameters().getExposureCompensation();
	}

	public void setExposureCompensation(int value) {
		Camera.Parameters parameters = camera.getParameters();
		parameters.setExposureCompensation(value);
		camera.setParameters(parameters);
	}

	public boolean supportsExposureLock() {
		return camera.getParameters().isAutoExposureLockSupported();
	}

	public boolean getExposureLock() {
		return camera.getParameters().getAutoExposureLock();
	}

	public void setExposureLock(boolean locked) {
		Camera.Parameters parameters = camera.getParameters();
		parameters.setAutoExposureLock(locked);
		camera.setParameters(parameters);
	}

	public boolean supportsZoom() {
		return camera.getParameters().isZoomSupported();
	}

	public int getMaxZoom() {
		return camera.getParameters().getMaxZoom();
	}

	public int getZoom() {
		return camera.getParameters().getZoom();
	}

	public void setZoom(int zoom) {
		Camera.Parameters parameters = camera.getParameters();
		parameters.setZoom(zoom);
		camera.setParameters(parameters);
	}

	/**
	 * A null list becomes an empty list here, unlike convert, which keeps null.
	 */
	private static List<Size> sizes(List<Camera.Size> camera_sizes) {
		List<Size> sizes = new ArrayList<>();
		if( camera_sizes != null ) {
			for(Camera.Size size : camera_sizes)
				sizes.add(new Size(size.width, size.height));
		}
		return sizes;
	}

	public List<Size> getSupportedPictureSizes() {
		return sizes(camera.getParameters().getSupportedPictureSizes());
	}

	public Size getPictureSize() {
		Camera.Size size = camera.getParameters().getPictureSize();
		return new Size(size.width, size.height);
	}

	public void setPictureSize(int width, int height) {
		Camera.Parameters parameters = camera.getParameters();
		parameters.setPictureSize(width, height);
		camera.setParameters(parameters);
	}

	public List<Size> getSupportedPreviewSizes() {
		return sizes(camera.getParameters().getSupportedPreviewSizes());
	}

	public Size getPreviewSize() {
		Camera.Size size = camera.getParameters().getPreviewSize();
		return new Size(size.width, size.height);
	}

	public void setPreviewSize(int width, int height) {
		Camera.Parameters parameters = camera.getParameters();
		parameters.setPreviewSize(width, height);
		camera.setParameters(parameters);
	}

	public void setJpegQuality(int quality) {
		Camera.Parameters parameters = camera.getParameters();
		parameters.setJpegQuality(quality);
		camera.setParameters(parameters);
	}

	public boolean supportsFaceDetection() {
		// A maximum of zero detectable faces means face detection is unsupported.
		return camera.getParameters().getMaxNumDetectedFaces() > 0;
	}

	public void setFaceDetection(boolean enabled) {
		if( enabled )
			camera.startFaceDetection();
		else
			camera.stopFaceDetection();
	}

	public boolean canDisableShutterSound() {
		// This comes from the static CameraInfo for this id, not from the opened camera's
		// parameters.
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		return info.canDisableShutterSound;
	}

	public void enableShutterSound(boolean enabled) {
		camera.enableShutterSound(enabled);
	}

	public boolean supportsVideoStabilization() {
		return camera.getParameters().isVideoStabilizationSupported();
	}

	public void autoFocus(Camera.AutoFocusCallback callback) {
		camera.autoFocus(callback);
	}

	public void cancelAutoFocus() {
		camera.cancelAutoFocus();
	}

	public void setBurstImageCount(int count) {
		burstImageCount = count;
	}

	public int getBurstImageCount() {
		return burstImageCount;
	}

	/**
	 * Takes one picture per entry of exposure_steps (compensation steps, restored after the last
	 * one), or, with null steps, burst_image_count pictures in a row. The preview restarts after
	 * each frame, as API 1 stops it on capture.
	 */
	public void takePictures(final int[] exposure_steps, final PictureCallback callback) {
		// Precondition: exposure_steps, when not null, must be non-empty, because its first entry
		// is applied before the first shot.
		final int n_frames = exposure_steps != null ? exposure_steps.length : burstImageCount;
		// Saved so compensation can be restored once a bracketed sequence ends.
		final int old_compensation = getExposureCompensation();
		final Camera.PictureCallback jpeg = new Camera.PictureCallback() {
			// The counter lives in this callback instance, which is passed back as this for every
			// later shot, so it counts across the whole sequence.
			int frame = 0;

			@Override
			public void onPictureTaken(byte[] data, Camera cam) {
				callback.onPictureTaken(data);
				frame++;
				camera.startPreview();
				// Trace with steps {-2, 0, 2}: set -2 and shoot; after frame 1, set 0 and shoot;
				// after frame 2, set 2 and shoot; after frame 3, 3 is not below 3, so compensation
				// is restored and onCompleted fires.
				if( frame < n_frames ) {
					if( exposure_steps != null )
						setExposureCompensation(exposure_steps[frame]);
					camera.takePicture(null, null, this);
				}
				else {
					if( exposure_steps != null )
						setExposureCompensation(old_compensation);
					// Fires only after the last frame's JPEG has been delivered and, when
					// bracketing, after compensation has been restored.
					callback.onCompleted();
				}
			}
		};
		if( exposure_steps != null )
			setExposureCompensation(exposure_steps[0]);
		// Null shutter and raw callbacks mean only the JPEG is requested.
		camera.takePicture(null, null, jpeg);
	}
}
