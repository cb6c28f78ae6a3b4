/*
 * Declares everything the rest of the app needs from a camera controller: opening and closing it,
 * running preview, still, burst, timer and video capture, reading and setting exposure, focus,
 * zoom, flash and scene values, and creating and saving output. It also holds the small value
 * types these methods exchange: raw and noise-reduction choices, storage kinds, an area-based size
 * cap, a recording limit and a checked exception. The three saved callbacks each receive the
 * StorageType, a Uri and a name.
 */
package camera.control;

import android.content.Context;
import android.graphics.Canvas;
import android.location.Location;
import android.net.Uri;
import android.util.Pair;
import android.view.MotionEvent;

import camera.device.CameraDriver;
import camera.device.RawImage;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;

public interface  CameraControl
{
    public enum RawPreference
    {
        RAWPREF_JPEG_ONLY, RAWPREF_JPEG_DNG
    }
    public enum NoiseReductionMode
    {
        NRMODE_NORMAL, NRMODE_LOW_LIGHT
    }
    /**
     * Area cap checked by fitsWithin. The limit is compared with width times height in pixels, not
     * with either side alone. Both fields are public and start at Java defaults, so a new instance
     * is disabled with limit 0.
     */
    public class SizeConstraint
    {
        public boolean enabled;
        public int limit;

        /**
         * Package-private, so only code in camera.control reads it through this method; other
         * packages must read the public field.
         */
        boolean isEnabled()
        {
            return enabled;
        }

        // When enabled, the size's area must not exceed the limit
        boolean fitsWithin(CameraDriver.Size sz)
        {
            // When disabled, every size passes and limit is ignored. With limit 2,000,000,
            // 1920x1080 gives 2,073,600 and fails, while 1600x1200 gives 1,920,000 and passes. An
            // area equal to the limit also passes, because the test is <=.
            return (!enabled) || (sz.width * sz.height <= limit);
        }
    }
    public enum StorageType {FILE, SAF, MEDIASTORE, URI}
    /**
     * Holder returned by getRecordingLimit. Both fields are public and mutable and start at 0 and
     * false.
     */
    public class RecordingLimit
    {
        public long limit;
        public boolean restart;
    }

    void setDebugTag(String tag);
    String getFocusMode();
    Uri getOutputUri();
    boolean isOpen();
    int getIso();
    boolean isMuted();
    int getCameraId();
    int getBurstCount();
    boolean isBurstMode();
    void setCameraId(int cameraId);
    void setOrientation(int orientation);
    int getSensorOrientation();
    boolean isEisSupported();
    boolean isFocusLocked();
    boolean isAESupported();
    /**
     * Saving comes in single and list forms for both JPEG bytes and RawImage. Each form reports
     * success as a boolean rather than throwing.
     */
    boolean saveRawImages(List<RawImage> images, Date date);
    boolean isRecording();
    RawPreference getRawPreference();
    boolean isFrontCamera();
    boolean isTimerRunning();
    Location getLocation();
    boolean isZoomSupported();
    void cancelCapture();
    void showStatus(StatusInfo info);
    String getDeviceName();
    boolean isCancelled();
    void setJpegQuality(int quality);
    void open();
    void setIsoRange(int minIso, int maxIso);
    long getTimestamp();
    boolean isFlashAvailable();
    String getSceneMode();
    boolean isSceneModeSupported();
    /**
     * CameraControlException extends Exception, so it is checked and every caller must catch or
     * declare it.
     */
    RecordingLimit getRecordingLimit() throws CameraControlException;
    void setMode(String mode);
    int getFps();
    void startPreview();
    boolean isQuerySupported();
    String getAperture();
    float getAspectRatio();
    void setTimestamp(long timestamp);
    long getDelay();
    String getShutterSpeed();
    void resumePreview();
    boolean shouldCorrectAspect();
    boolean canCacheImage();
    void setDelay(long delay);
    String getDeviceId();
    boolean isFocusBracketingSource();
    void resetPreview();
    void setShowGrid(boolean isShown);
    String getPreviewSizeTitle();
    void setWhiteBalance(String value);
    String getCurrentFilter();
    StorageType getStorageType();
    NoiseReductionMode getNoiseReductionMode();
    void stopPreview();
    void close();
    void resumeSavedPicture();
    void clearStatus(StatusInfo info);
    void onPictureSaved(StorageType storageType, Uri uri, String name);
    boolean canTakeNewPhoto();
    void clearFrameQueue();
    void setRawEnabled(boolean enabled);
    void setColorEffect(String effect);
    void drawOverlay(Canvas canvas);
    boolean isSizeSupported(int width, int height);
    String getMediaType();
    void setPreviewSize(int width, int height);
    boolean canDisableShutterSound();
    String getFileExtension();
    boolean isPreviewBitmap();
    double getMaxZoomRatio();
    void finishCapture(int result);
    void setMirror(boolean mirror);
    boolean isThumbnailAnimationEnabled();
    String getFileTitle();
    void startBurst();
    String getFileName();
    /**
     * The output-creating methods declare IOException, so callers must handle the case where the
     * file or URI cannot be made.
     */
    File createOutputFile(String name) throws IOException;
    float getFocusDistance();
    void onVideoSaved(StorageType storageType, Uri uri, String name);
    Uri createOutputUri(String name) throws IOException;
    boolean isFirstSessionFrame();
    /**
     * BaseCameraControl casts this result to Activity in getRotation2. Any subclass of it must
     * therefore return an Activity, or that call throws ClassCastException.
     */
    Context getContext();
    String getFileDir();
    boolean isPreviewEnabled();
    boolean saveImages(List<byte[]> images, Date date);
    void onMediaSaved(StorageType storageType, Uri uri, String name);
    String getDisplayName();
    void startCountdown();
    int getOpticalStabilizationMode();
    void stopCountdown();
    int getVideoStabilizationMode();
    void stopTimer();
    void setExposure(float value, boolean auto);
    void startRecording();
    void stopRecording();
    String getParameters();
    boolean supportsFlash();
    float getZoomLevel();
    int getZoomSteps();
    void pauseRecording();
    void setZoomIndex(int index);
    /**
     * In BaseCameraControl this is the default display's rotation, one of the Surface.ROTATION_
     * constants 0 to 3. It is not an angle in degrees.
     */
    int getRotation2();
    boolean isStabilizationEnabled();
    boolean isLocationEnabled();
    void resumeRecording();
    void setFocusArea(int x, int y);
    boolean isFaceDetectionEnabled();
    void setFlash(boolean enabled, boolean auto);
    void drawFrame();
    void cameraSetup();
    boolean saveImage(byte[] image, Date date);
    boolean isHdrEnabled();
    CameraDriver.Parameters getCameraParameters();
    void cameraClosed();
    boolean isGridShown();
    int getExposureCompensation();
    void onNoFrameDataNotification();
    float getTargetFocusDistance(boolean auto);
    boolean isTimerEnabled();
    void startAutoFocus(MotionEvent event);
    String getWhiteBalance();
    double getExposureTime();
    String getColorEffect();
    int getJpegQuality();
    void setSceneMode(String mode);
    Uri createMediaUri(String name) throws IOException;
    void resetFocus();
    boolean saveRawImage(RawImage image, Date date);
    int getOrientation();
    String getMediaName(boolean isVideo);
    void startTimer();
    void setOption(String uiOption, boolean isChecked);
    void setFocusMode(String mode);
    float getBrightness();
    boolean isAutoFocusEnabled();
    long getVideoLimit();
    /**
     * Takes the SizeConstraint whose fitsWithin test rejects sizes by area. Returns two Integers
     * in a Pair rather than a CameraDriver.Size.
     */
    Pair<Integer, Integer> resolveSize(SizeConstraint maxVideoSize);
    boolean isVideoMode();
    long getMaxFileSize();

    /**
     * It declares no constructor, so only the implicit no-argument one exists and it carries no
     * message or cause.
     */
    public class CameraControlException extends Exception
    {

    }
}
