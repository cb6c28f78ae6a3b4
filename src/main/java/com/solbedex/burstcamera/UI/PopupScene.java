/*
 * Builds the content of a settings popup for one setting, chosen by the title passed to the
 * constructor. Depending on the title, it adds radio groups (white balance, scene, color effect,
 * resolution, video rate), button rows (focus, capture, timer, flash, photo mode) or stepper rows
 * (video speed, bracketing, interval shot, fast burst) into a scrolling vertical container. Button
 * rows and steppers hand their actions to the nested OptionListener and Stepper subclasses, and
 * the steppers read and write the package-level index fields here. Radio buttons write preferences
 * and apply changes in their own click handlers. Nothing is built during a video recording or
 * without a camera controller.
 */
package com.solbedex.burstcamera.UI;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.solbedex.burstcamera.AdPrefKeys;
import com.solbedex.burstcamera.AppInterface;
import com.solbedex.burstcamera.MainActivity;
import com.solbedex.burstcamera.R;
import com.solbedex.burstcamera.Preview.CameraPreview;
import com.solbedex.burstcamera.camera.controller.Size;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class PopupScene extends LinearLayout {

	/**
	 * Index of the current picture size in the preview's list. It is read when the resolution row
	 * is built and again on each tap, and is -1 before that.
	 */
	private int selectedResolutionIndex = -1;
	private int selectedVideoResolutionIndex = -1;
	/**
	 * Selected capture rate position in the preview's rate list. The video rate or speed row sets
	 * it, and VideoSpeedStepper then moves it.
	 */
	int captureIndex = -1;
	/**
	 * These stepper indexes start at -1, meaning the row was not built, and each stepper refuses
	 * to move or store while its index is -1. The constructor sets each one from the stored
	 * preference and clamps a value not found in the array to 0.
	 */
	int repeatIndex = -1;
	int intervalIndex = -1;
	int fastBurstIndex = -1;
	private int pendingIndex = -1;
	int exposureBracketIndex = -1;
	int exposureStopIndex = -1;

	/**
	 * Each view added to a row is recorded under its key prefix, an underscore and its value (e.g.
	 * TEST_FLASH_ followed by the flash value), or PREV/NEXT for stepper arrows. Radio groups and
	 * stepper labels are stored under the bare prefix.
	 */
	private final Map<String, View> viewsByKey = new Hashtable<String, View>();

	/**
	 * The divider and title view are created once and added only for certain titles; showTitle
	 * fills in the title text later.
	 */
	private final LinearLayout titleDivider = new LinearLayout(getContext());
	private final LinearLayout optionsContainer = new LinearLayout(getContext());
	private final TextView titleView = new TextView(getContext());
	private final ScrollView optionsScrollView = new ScrollView(getContext());
	private final GridLayout optionsGrid = new GridLayout(getContext());
	private final LinearLayout footerLayout = new LinearLayout(getContext());


	/**
	 * The title chooses both the content to build and the header views that appear. The context is
	 * cast to MainActivity, so the popup must be created from that activity.
	 */
	public PopupScene(Context context, String TITLE){
		super(context);
		Log.d("PopupScene", "TITLE IS : " + TITLE);
		
		LayoutParams LLParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		LayoutParams dividerParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1);
		titleDivider.setOrientation(LinearLayout.VERTICAL);
		titleDivider.setBackgroundColor(getResources().getColor(R.color.colorAccent));
		titleDivider.setLayoutParams(dividerParams);
		
		setLayoutParams(LLParams);
		setOrientation(LinearLayout.VERTICAL);
		optionsGrid.setOrientation(LinearLayout.HORIZONTAL);
		optionsGrid.setColumnCount(3);
		optionsGrid.setRowCount(9);
		optionsContainer.setOrientation(LinearLayout.VERTICAL);

		// Titles listed here get the title text view on top; the Capture, Timer, Flash and Photo
		// Mode rows get none.
		if(TITLE == "White balance" || TITLE == "Scene mode" || TITLE == "Color effect" || TITLE == "Exposure bracket" || TITLE == "Interval Shot" || TITLE == "Video Speed" || TITLE == "Video Rate" || TITLE == "Fast Burst" || TITLE == "Focus Mode" || TITLE == "Resolution Mode" ){
			addView(titleView);
		}

		// Only the radio-group titles get the thin accent divider under the title.
		if(TITLE == "White balance" || TITLE == "Scene mode" || TITLE == "Color effect" || TITLE == "Resolution Mode" || TITLE == "Video Rate"){
			addView(titleDivider);
		}
		addView(optionsScrollView);
		optionsScrollView.addView(optionsContainer);

		final MainActivity mainActivity = (MainActivity) this.getContext();
		CameraPreview preview = mainActivity.getPreview();


		// Content is skipped only while a video recording is in progress; photo mode or an idle
		// video preview goes ahead.
		if (!preview.isVideo() || !preview.isVideoRecording() ) {
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mainActivity);

			if( preview.getCameraController() == null ) {
				// do nothing
			}
			else if(TITLE.equals("White balance")){
				List<String> supported_white_balances = preview.getSupportedWhiteBalances();
				addRadioGroup(supported_white_balances, TITLE, -1, "preference_white_balance", preview.getCameraController().getWhiteBalance(), "TEST_WHITE_BALANCE");
			}
			else if(TITLE.equals("Scene mode")){

				List<String> supported_scene_modes = preview.getSupportedSceneModes();
				addRadioGroup(supported_scene_modes, TITLE, -1, "preference_scene_mode", preview.getCameraController().getSceneMode(), "TEST_SCENE_MODE");
			}
			else if(TITLE.equals("Color effect")){

				List<String> supported_color_effects = preview.getSupportedColorEffects();
				addRadioGroup(supported_color_effects, TITLE, -1, "preference_color_effect", preview.getCameraController().getColorEffect(), "TEST_COLOR_EFFECT");
			}
			else if(TITLE.equals("Resolution Mode")){
				// One radio group serves both photos and videos. Its list holds display strings,
				// and the click handler maps the tapped string back to a size or quality by its
				// position.
				final String preference_key;
				List<String> list;
				if( !preview.isVideo() ) {
					List<Size> picture_sizes = preview.getSupportedPictureSizes();
					selectedResolutionIndex = preview.getCurrentPictureSizeIndex();

					list = new ArrayList<>();
					for(Size res : picture_sizes) {
						list.add(preview.getResolutionString(res.width, res.height));
					}
					// The preference key includes the camera id, so each camera keeps its own
					// resolution.
					preference_key = AdPrefKeys.getResolutionPreferenceKey(mainActivity.getPreview().getCameraId());
					addRadioGroup(list, "Photo Resolution", selectedResolutionIndex, preference_key, "", "PHOTO_RESOLUTIONS");
				}else {
					List<String> video_qualities = preview.getVideoQualityHandler().getSupportedVideoQuality();
					selectedVideoResolutionIndex = preview.getVideoQualityHandler().getCurrentVideoQualityIndex();

					list = new ArrayList<>();
					for(String res : video_qualities) {
						list.add(preview.getVideoQualityDescription(res));
					}
					preference_key = AdPrefKeys.getVideoQualityPreferenceKey(preview.getCameraId(), mainActivity.getApplicationInterface().getVideoQualityKeySuffix());
					addRadioGroup(list, "Video Resolution", selectedVideoResolutionIndex, preference_key, "", "VIDEO_RESOLUTIONS");
				}
			}
			else if(TITLE.equals("Video Rate")){
				if( preview.isVideo() ) {
					List<Float> capture_rates = mainActivity.getApplicationInterface().getSupportedCaptureRates();
					if( capture_rates.size() <= 1 ) {
						// nothing to choose from
					}
					else {
						final String preference_key;
						// The saved rate defaults to 1.0 when none is stored.
						float saved_capture_rate = sharedPreferences.getFloat(AdPrefKeys.getVideoCaptureRatePreferenceKey(preview.getCameraId()), 1.0f);
						List<String> descriptions = new ArrayList<String>();
						int capture_rate_std_index = -1;
						for(int i=0;i<capture_rates.size();i++) {
							float this_capture_rate = capture_rates.get(i);
							// Floats are compared within 1e-5 rather than with ==. The rate 1.0
							// gets the localized normal label, and its position is kept as the
							// fallback; other rates show as e.g. "0.5x".
							if( Math.abs(1.0f - this_capture_rate) < 1.0e-5 ) {
								descriptions.add( getResources().getString(R.string.preference_video_capture_rate_normal) );
								capture_rate_std_index = i;
							}
							else {
								descriptions.add(this_capture_rate + "x");
							}
							if( Math.abs(saved_capture_rate - this_capture_rate) < 1.0e-5 ) {
								captureIndex = i;
							}
						}
						// If the saved rate is not in the list, e.g. saved 1.5 with rates 0.5, 1.0
						// and 2.0, the normal rate's index 1 is selected. Without a 1.0 entry,
						// index 0 is used.
						if( captureIndex == -1 ) {
							captureIndex = capture_rate_std_index;
							if( captureIndex == -1 ) {
								Log.e("PopupScene", "can't find capture_rate_std_index");
								captureIndex = 0;
							}
						}
						// The radio group stores the tapped label under this separate _label key,
						// while the click handler stores the float rate under the plain key.
						preference_key = AdPrefKeys.getVideoCaptureRatePreferenceKey(mainActivity.getPreview().getCameraId()) + "_label";
						addRadioGroup(descriptions, "Video Rate", captureIndex, preference_key, "1.0f", "VIDEO_CAPTURE_RATE");
					}
				}
			}
			else if(TITLE.equals("Video Speed")){
				if( preview.isVideo() ) {
					List<Float> capture_rates = mainActivity.getApplicationInterface().getSupportedCaptureRates();
					if( capture_rates.size() <= 1 ) {
						// nothing to choose from
					}
					else {
						float saved_capture_rate = sharedPreferences.getFloat(AdPrefKeys.getVideoCaptureRatePreferenceKey(preview.getCameraId()), 1.0f);
						List<String> list = new ArrayList<String>();
						Drawable drawable1 = getResources().getDrawable(R.drawable.ic_timelapse_white_48dp);
						int capture_rate_std_index = -1;
						for(int i=0;i<capture_rates.size();i++) {
							float this_capture_rate = capture_rates.get(i);
							if( Math.abs(1.0f - this_capture_rate) < 1.0e-5 ) {
								list.add( getResources().getString(R.string.preference_video_capture_rate_normal) );
								capture_rate_std_index = i;
							}
							else {
								list.add(this_capture_rate + "x");
							}

							if( Math.abs(saved_capture_rate - this_capture_rate) < 1.0e-5 ) {
								captureIndex = i;
							}
						}
						if( captureIndex == -1 ) {
							captureIndex = capture_rate_std_index;
							if( captureIndex == -1 ) {
								Log.e("PopupScene", "can't find capture_rate_std_index");
								captureIndex = 0;
							}
						}
						// Uses the same selection logic as the Video Rate list, but shown as a
						// stepper. VideoSpeedStepper applies its steps using the same rate list
						// and labels.
						addStepper(list, "Recording Speed", drawable1, false, captureIndex, false, "VIDEOCAPTURERATE", new VideoSpeedStepper(this, capture_rates, mainActivity, preview, list));
					}
				}
			}
			else if(TITLE.equals("Exposure bracket")){
				if( !preview.isVideo() ) {
					Drawable drawable1 = getResources().getDrawable(R.drawable.bracketing_icon);
					final String[] values = getResources().getStringArray(R.array.preference_expo_bracketing_n_images_values);
					final String[] entries = getResources().getStringArray(R.array.preference_expo_bracketing_n_images_entries);
					// The stored count is matched against the values array, not the display
					// entries. The resulting position therefore indexes the values for the stepper
					// and the entries for the label.
					String current_value = sharedPreferences.getString("preference_expo_bracketing_n_images", "1");
					exposureBracketIndex = Arrays.asList(values).indexOf(current_value);
					if( exposureBracketIndex == -1 )
						exposureBracketIndex = 0;

					addStepper(Arrays.asList(entries), "Exposure Bracketing", drawable1, true, exposureBracketIndex, false, "EXP_BRACKETING", new ExposureBracketStepper(this, values, mainActivity));
				}
				// A second stepper in the same popup sets the stop spacing. Both rows pass the
				// same row id, so both set the same popup title.
				if( !preview.isVideo() ) {
					Drawable drawable1 = getResources().getDrawable(R.drawable.bracketing_stop);
					final String[] values = getResources().getStringArray(R.array.preference_expo_bracketing_stops_values);
					final String[] entries = getResources().getStringArray(R.array.preference_expo_bracketing_stops_entries);
					String current_value = sharedPreferences.getString("preference_expo_bracketing_stops", "1");
					exposureStopIndex = Arrays.asList(values).indexOf(current_value);
					if( exposureStopIndex == -1 )
						exposureStopIndex = 0;

					addStepper(Arrays.asList(entries), "Exposure Bracketing", drawable1, true, exposureStopIndex, false, "EXP_BRACKETING_STOP", new ExposureStopStepper(this, values, mainActivity));
				}
			}
			else if(TITLE.equals("Interval Shot")){
				if(!preview.isVideo()) {
					final String[] values = getResources().getStringArray(R.array.preference_burst_mode_values);
					final String[] entries = getResources().getStringArray(R.array.preference_burst_mode_entries);
					// Repeat count and interval are separate steppers. A missing stored value
					// defaults to "1", and a value not in the array falls back to position 0.
					String current_value = sharedPreferences.getString(AdPrefKeys.getRepeatModePreferenceKey(), "1");
					Drawable drawable1 = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					repeatIndex = Arrays.asList(values).indexOf(current_value);

					if (repeatIndex == -1)
						repeatIndex = 0;

					addStepper(Arrays.asList(entries), "Repeat", drawable1, true, repeatIndex, false, "BURST_MODE", new RepeatStepper(this, values, mainActivity));
				}

				if(!preview.isVideo()) {
					final String[] values = getResources().getStringArray(R.array.preference_burst_interval_values);
					final String[] entries = getResources().getStringArray(R.array.preference_burst_interval_entries);
					String current_value = sharedPreferences.getString(AdPrefKeys.getRepeatIntervalPreferenceKey(), "1");
					Drawable drawable1 = getResources().getDrawable(R.drawable.ic_interval);
					intervalIndex = Arrays.asList(values).indexOf(current_value);

					if (intervalIndex == -1)
						intervalIndex = 0;

					addStepper(Arrays.asList(entries), "Interval", drawable1, true, intervalIndex, false, "BURST_MODE_INTERVAL", new IntervalStepper(this, values, mainActivity));
				}
			}
			else if(TITLE.equals("Fast Burst")){
				if(!preview.isVideo()) {
					final String[] values_all = getResources().getStringArray(R.array.preference_fast_burst_n_images_values);
					final String[] entries_all = getResources().getStringArray(R.array.preference_fast_burst_n_images_entries);

					// Values and entries are paired by position, so arrays of different lengths
					// stop construction with an exception instead of showing mismatched labels.
					if (values_all.length != entries_all.length) {
						Log.e("PopupScene", "preference_fast_burst_n_images_values and preference_fast_burst_n_images_entries are different lengths");
						throw new RuntimeException();
					}

					// The largest offered count is the image queue capacity plus 1, but never
					// below 2; e.g. capacity 4 gives 5 and capacity 0 gives 2.
					int max_fast_burst_n_images = Math.max(2, mainActivity.getApplicationInterface().getImageQueue().getCapacity()+1);
					List<String> new_values = new ArrayList<>();
					List<String> new_entries = new ArrayList<>();
					// Counts above that ceiling and values that fail to parse are dropped together
					// with their entries, which keeps both lists aligned.
					for (int i = 0; i < values_all.length; i++) {
						try {
							if (Integer.parseInt(values_all[i]) > max_fast_burst_n_images) {
								// ignore
								continue;
							}
						} catch (NumberFormatException e) {
							Log.e("PopupScene", "failed to parse " + i + "th preference_fast_burst_n_images_values value: " + values_all[i]);
							e.printStackTrace();
							continue;
						}
						new_values.add(values_all[i]);
						new_entries.add(entries_all[i]);
					}

					final String[] values = new_values.toArray(new String[new_values.size()]);
					final String[] entries = new_entries.toArray(new String[new_entries.size()]);
					Drawable drawable1 = getResources().getDrawable(R.drawable.ic_burst_mode_white_48dp);
					// The default of "5" is only a lookup key; if it was filtered out, the stepper
					// starts at position 0.
					String current_value = sharedPreferences.getString("preference_fast_burst_n_images", "5");

					fastBurstIndex = Arrays.asList(values).indexOf(current_value);

					if (fastBurstIndex == -1)
						fastBurstIndex = 0;

					addStepper(Arrays.asList(entries), "Photos' Number", drawable1, false, fastBurstIndex, false, "FAST_BURST_N_IMAGES", new FastBurstStepper(this, values, mainActivity, preview));
				}
			}
			else if(TITLE.equals("Focus Mode")){
				List<String> available_modes = preview.getSupportedFocusValues();
				final View focus_seek_bar_container = mainActivity.findViewById(R.id.focus_seekbar_layout);

				// The list is copied before removal, so the preview's own list stays unchanged.
				// Continuous modes are kept only for the matching photo or video mode, and edof
				// and fixed are never offered.
				if (available_modes != null) {
					available_modes = new ArrayList<>(available_modes);
					if( preview.isVideo() ) {
						available_modes.remove("focus_mode_continuous_picture");
					}
					else {
						available_modes.remove("focus_mode_continuous_video");
					}
					available_modes.remove("focus_mode_edof");
					available_modes.remove("focus_mode_fixed");
				}

				addButtonRow(TITLE, available_modes, R.array.focus_mode_icons, R.array.focus_mode_values, getResources().getString(R.string.focus_mode), preview.getCurrentFocusValue(), "TEST_FOCUS", new FocusOptionListener(this, preview, mainActivity, focus_seek_bar_container));
			}
			else if(TITLE.equals("Capture Mode")){
				// Capture modes come straight from the resource array. Burst and bracketing are
				// removed when the activity reports no support, and the current choice defaults to
				// single.
				List<String> available_modes = Arrays.asList(getResources().getStringArray(R.array.photo_mode_values));
				String current_option = sharedPreferences.getString(AdPrefKeys.getCaptureModePreferenceKey(), "photo_mode_single");

				if (available_modes != null) {
					available_modes = new ArrayList<>(available_modes);
					if (!mainActivity.supportsFastBurst()) {
						available_modes.remove("photo_mode_burst");
					}

					if (!mainActivity.supportsExpoBracketing()) {
						available_modes.remove("photo_mode_bracketing");
					}
				}

				addButtonRow(TITLE, available_modes, R.array.photo_mode_icons, R.array.photo_mode_values, "", current_option, "TEST_CAPTURE_MODE", new CaptureOptionListener(this, mainActivity));
			}
			else if(TITLE.equals("Timer Mode")){
                // The timer values array is passed both as the row's values and as the icon lookup
                // array, so each value finds its icon at its own position.
                addButtonRow(TITLE, Arrays.asList(getResources().getStringArray(R.array.preference_timer_values)), R.array.preference_timer_icons, R.array.preference_timer_values, "", sharedPreferences.getString(AdPrefKeys.getTimerPreferenceKey(), "0"), "TEST_TIMER_MODE", new TimerOptionListener(this, mainActivity));
			}
			else if(TITLE.equals("Flash Mode")){
				addButtonRow(TITLE, preview.getSupportedFlashValues(), R.array.flash_icons, R.array.flash_values, getResources().getString(R.string.flash_mode), preview.getCurrentFlashValue(), "TEST_FLASH", new FlashOptionListener(this, preview, mainActivity));
			}
			else if(TITLE.equals("Photo Mode")){
				// Labels and modes are built as two parallel lists in the same order; the listener
				// relies on this to map a tapped label back to a mode.
				List<String> photo_mode_string = new ArrayList<>();
				List<AppInterface.PhotoMode> photo_modes = new ArrayList<>();

				photo_mode_string.add( getResources().getString(R.string.photo_mode_standard) );
				photo_modes.add(AppInterface.PhotoMode.Standard);

				Log.d("PopupScene","Support DRO" + mainActivity.supportsDRO());
				Log.d("PopupScene","Support HDR" + mainActivity.supportsHDR());
				Log.d("PopupScene","Support Expo" + mainActivity.supportsExpoBracketing());


				if( mainActivity.supportsDRO() ) {
					photo_mode_string.add( getResources().getString(R.string.photo_mode_dro) );
					photo_modes.add(AppInterface.PhotoMode.DRO);
				}

				if( mainActivity.supportsHDR() ) {
					photo_mode_string.add( getResources().getString(R.string.photo_mode_hdr) );
					photo_modes.add(AppInterface.PhotoMode.HDR);
				}

				if( mainActivity.supportsExpoBracketing() ) {
					photo_mode_string.add( getResources().getString(R.string.photo_mode_expo_bracketing) );
					photo_modes.add(AppInterface.PhotoMode.ExpoBracketing);
				}

				if( mainActivity.supportsFastBurst() ) {
					photo_mode_string.add( getResources().getString(R.string.photo_mode_fast_burst) );
					photo_modes.add(AppInterface.PhotoMode.FastBurst);
				}

				if( mainActivity.supportsNoiseReduction() ) {
					photo_mode_string.add( getResources().getString(R.string.photo_mode_noise_reduction) );
					photo_modes.add(AppInterface.PhotoMode.NoiseReduction);
				}

				// The row is built only for photos, and only when a mode beyond standard is
				// supported.
				if( !preview.isVideo() ) {
					if( photo_mode_string.size() <= 1 ) {
						// only the standard mode: no row to show
					}
					else {
						// Finds the label of the active mode so that its button is highlighted; a
						// mode with no label highlights nothing.
						final AppInterface.PhotoMode photo_mode = mainActivity.getApplicationInterface().getPhotoMode();
						String current_photo_mode_string = null;
						for(int i=0;i<photo_mode_string.size() && current_photo_mode_string == null;i++) {
							if( photo_modes.get(i) ==  photo_mode) {
								current_photo_mode_string = photo_mode_string.get(i);
							}
						}
						// Passing -1 for both resource arrays turns every button into a text
						// button.
						addButtonRow(TITLE, photo_mode_string, -1, -1, "", current_photo_mode_string == null ? "" : current_photo_mode_string, "TEST_PHOTO_MODE", new PhotoModeOptionListener(this, photo_mode_string, photo_modes, mainActivity));
					}
				}
				setPadding(0, 0, 0, 2);

			}
		}
	}

	/**
	 * Builds the text shown on a text button, which is also its content description. An empty row
	 * id gives the bare value. Row id ISO strips an ISO_ or ISO prefix regardless of case, e.g.
	 * ISO with ISO_800 gives ISO, a newline, 800. Any other pair gives the row id, a newline and
	 * the value.
	 */
	public static String getButtonLabel(String row_id, String value) {
		String label = row_id;
		if( label.length() == 0 )
			label = value;
		else if( row_id.equalsIgnoreCase("ISO") &&value.length() >= 4 && value.substring(0, 4).equalsIgnoreCase("ISO_") )
			label = row_id + "\n" + value.substring(4);
		else if( row_id.equalsIgnoreCase("ISO") &&value.length() >= 3 && value.substring(0, 3).equalsIgnoreCase("ISO") )
			label = row_id + "\n" + value.substring(3);
		else
			label = row_id + "\n" + value;
		return label;
	}

	/**
	 * Builds one horizontal row with a button per value and adds it to optionsContainer. A null
	 * or empty list shows "No Supported <title>" and adds nothing.
	 */
	private void addButtonRow(final String title, final List<String> values, int resource_icons, int resource_values, String row_id, String current_value, final String key_prefix, final OptionListener listener) {
		if( values == null || values.isEmpty() ) {
			showTitle("No Supported " + title);
			return;
		}

		// A non-empty row removes the title view from the popup, so button rows show no header
		// text.
		removeView(titleView);

		LinearLayout row = new LinearLayout(getContext());
		row.setOrientation(LinearLayout.HORIZONTAL);

		// Passing -1 for either array turns off icon lookup, so every button becomes a text
		// button.
		final String[] values_icons = resource_icons != -1 ? getResources().getStringArray(resource_icons) : null;
		final String[] values_values = resource_values != -1 ? getResources().getStringArray(resource_values) : null;
		final float scale = getResources().getDisplayMetrics().density;
		Log.d("PopupScene", "display scale =" + scale);

		// The row is 320 dp wide, or the screen height in dp if that is smaller; e.g. a 600 px
		// tall screen at density 2 gives 300 dp.
		int total_width_dp=320;
		Display display = ((Activity)getContext()).getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		int dpHeight = (int)(metrics.heightPixels/scale);
		Log.d("PopupScene", "dpHeight: "+dpHeight);
		if( total_width_dp > dpHeight ) {
			total_width_dp = dpHeight;
		}

		int total_width_pixels = (int) (total_width_dp * scale + 0.5f); // convert dps to pixels
		Log.d("PopupScene", "final total width = " + total_width_pixels );

		// The width is shared equally. For example, 320 dp over 5 values gives 64 dp each, while
		// 10 values would give 32 dp; that is raised to 40 dp, and the row then scrolls sideways.
		int button_width_dp = total_width_dp / values.size();
		Log.d("PopupScene", "button width = " + button_width_dp);
		boolean need_horiz_scroll=false;
		if( button_width_dp < 40 ) {
			button_width_dp = 40;
			need_horiz_scroll = true;
		}
		int button_width_pixels = (int) (button_width_dp * scale + 0.5f); // convert dps to pixels
		Log.d("PopupScene", "final button width = " + button_width_pixels);


		// All buttons share this one params object, so the width and height set below are the same
		// for every button, and equal weight spreads them.
		LinearLayout.LayoutParams LL_params_center = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		LL_params_center.weight = 1.0f;
		
		View selected_button = null;
		for(final String value : values) {
			View button;
			int resource = -1;
			// A value's icon is found by locating the value in the values array and taking the
			// icon name at the same position, resolved as a drawable identifier in this package. A
			// value not found keeps a text button.
			if( values_icons != null && values_values != null ) {
				int icon_index = -1;
				for(int i=0;i<values_values.length && icon_index == -1;i++) {
					if( values_values[i].equals(value) ) {
						icon_index = i;
					}
				}
				if( icon_index != -1 ) {
					resource = getResources().getIdentifier(values_icons[icon_index], null, getContext().getApplicationContext().getPackageName());
				}
			}

			String label = getButtonLabel(row_id, value);
			if( resource != -1 ) {
				ImageButton imageButton = new ImageButton(getContext());
				button = imageButton;
				button.setLayoutParams(LL_params_center);
				row.addView(button);
				// The bitmap comes preloaded from the activity; if none is returned, the image
				// button is left without an image.
				Bitmap bm = ((MainActivity) getContext()).getPreloadedBitmap(resource);
				if( bm != null ) {
					imageButton.setImageBitmap(bm);
				}
				imageButton.setScaleType( ImageView.ScaleType.FIT_CENTER );
				imageButton.setBackgroundColor(Color.TRANSPARENT);
				int padding = (int) (10 * scale + 0.5f); // convert dps to pixels
				button.setPadding(padding, padding, padding, padding);
			}
			else {
				Button text_button = new Button(getContext());
				button = text_button;
				text_button.setLayoutParams(LL_params_center);
				text_button.setBackgroundColor(Color.TRANSPARENT);
				row.addView(button);
				text_button.setText(label);
				text_button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
				text_button.setTextColor(Color.WHITE);
				int padding = (int) (0 * scale + 0.5f); // convert dps to pixels
				button.setPadding(padding, padding, padding, padding);
			}

			// Buttons are turned to the main UI's current button rotation so they match the other
			// controls.
			animateRotation(button, ((MainActivity) getContext()).getMainUI().getButtonRotation());
			ViewGroup.LayoutParams LP = button.getLayoutParams();
			LP.width = button_width_pixels;
			LP.height = (int) (50 * scale + 0.5f); // convert dps to pixels;
			button.setLayoutParams(LP);

			button.setContentDescription(label);

			// Only the button whose value equals current_value is fully opaque, and the others are
			// dimmed to 0.6. With no match, no button is highlighted.
			if( value.equals(current_value) ) {
				button.setAlpha(1.0f);
				selected_button = button;
			}
			else {
				button.setAlpha(0.6f);
			}

			// The click passes the raw value, not the label, to the listener.
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					listener.onOptionSelected(value);
				}
			});

			viewsByKey.put(key_prefix + "_" +value, button);

		}

		// A row that overflows sits in a horizontal scroll view exactly the computed total width;
		// other rows go straight into the container.
		if( need_horiz_scroll ) {
				final HorizontalScrollView scrollView = new HorizontalScrollView(getContext());
				scrollView.addView(row);
				scrollView.setLayoutParams(new LayoutParams(total_width_pixels, LayoutParams.WRAP_CONTENT));
				optionsContainer.addView(scrollView);
				// scroll so selected button is visible, once the layout has settled
				if( selected_button != null ) {
					final View selected_button_f = selected_button;
					// The selected button's position is known only after layout, so scrolling
					// waits for the first global layout pass, then the listener removes itself.
					getViewTreeObserver().addOnGlobalLayoutListener(
							new ViewTreeObserver.OnGlobalLayoutListener() {
								@Override
								public void onGlobalLayout() {
									// Centres the selected button. For example, with a 640 px row,
									// 80 px buttons and the button's left edge at 400, scrollX is
									// 400 minus 280, which is 120. The result is capped one pixel
									// below the row width, and zero or negative offsets leave the
									// scroll at the start.
									int scrollX = selected_button_f.getLeft() - (total_width_pixels-button_width_pixels)/2;
									if( scrollX > total_width_pixels-1 ) {
										scrollX = total_width_pixels-1;
									}
									if( scrollX > 0 ) {
										scrollView.scrollTo(scrollX, 0);
									}
									getViewTreeObserver().removeOnGlobalLayoutListener(this);
								}
							});
				}
		}
		else
			optionsContainer.addView(row);
	}

	/**
	 * Only styles the title view and sets its text; the text is visible only if the constructor
	 * added the view.
	 */
	private void showTitle(String title) {
		titleView.setText(title);
		titleView.setTextColor(getResources().getColor(R.color.colorAccent));
		titleView.setGravity(Gravity.CENTER);
		titleView.setTypeface(null, Typeface.BOLD);
		titleView.setAllCaps(true);
		titleView.setPadding(0, 30, 0, 30);
	}

	/**
	 * Rotates a view to to_rotation. When the main UI is not animating, the rotation is set at
	 * once, so the animation that follows has zero difference. Otherwise the difference is wrapped
	 * to the shorter way round; e.g. from 270 to 0, the raw -270 becomes +90.
	 */
	private void animateRotation(final View view, float to_rotation) {
		if( !((MainActivity) this.getContext()).getMainUI().animatingRotation ) {
			view.setRotation(to_rotation);
		}
		float from_rotation = view.getRotation();
		float diff = to_rotation - from_rotation;
		if( diff > 181.0f ) {
			diff = diff - 360.0f;
		}
		else if( diff < -181.0f ) {
			diff = 360.0f + diff;
		}
		// The 100 ms animation is relative, adding diff to whatever rotation the view has.
		view.animate().rotationBy(diff).setDuration(100).setInterpolator( new AccelerateDecelerateInterpolator() ).start();
	}

	/**
	 * Builds a vertical radio group from optionsList. current_option is the preference key whose
	 * stored string selects the checked button, with defaultOption as its fallback. Each button
	 * writes its label under that key when tapped, then applies the change for its title.
	 */
	private void addRadioGroup(final List<String> optionsList, String TITLE, int selected_index, final String current_option, String defaultOption, final String key_prefix ) {

		// A null list shows a "No Supported" title; an empty list builds an empty group.
		if( optionsList == null) {
			showTitle("No Supported " + TITLE);
			return;
		}

		final MainActivity activity = (MainActivity)this.getContext();
		String subTitle = "";
		RadioGroup rg = new RadioGroup(getContext());
		rg.setOrientation(LinearLayout.VERTICAL);
		rg.setPadding(30, 0, 0, 0);
		viewsByKey.put(key_prefix, rg);

		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
		String selectedOption = sharedPrefs.getString(current_option, defaultOption);

		// For these three titles, the checked entry comes from selected_index rather than the
		// stored string, because the list holds display strings built by the constructor.
		if(TITLE.equals("Photo Resolution")){
			selectedOption = optionsList.get(selected_index);
			subTitle = getResources().getString(R.string.preference_resolution);
		}

		if(TITLE.equals("Video Resolution")){
			selectedOption = optionsList.get(selected_index);
			subTitle = getResources().getString(R.string.video_quality);
		}

		if(TITLE.equals("Video Rate")){
			selectedOption = optionsList.get(selected_index);
			subTitle = getResources().getString(R.string.preference_category_video_speed);
		}

		if(TITLE.equals("Color effect")){
			subTitle = getResources().getString(R.string.color_effect);
		}

		if(TITLE.equals("White balance")){
			subTitle = getResources().getString(R.string.white_balance);
		}

		if(TITLE.equals("Scene mode")){
			subTitle = getResources().getString(R.string.scene_mode);
		}

		// A title not listed above leaves subTitle empty, so the title view shows no text.
		showTitle(subTitle);
		Log.d("current_option ",""+ selectedOption);

		for(final String supported_option : optionsList) {
			final RadioButton radioButton = new RadioButton(getContext());
			radioButton.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			radioButton.setText(supported_option);
			Log.d("supported_option ",""+ "" + supported_option);
			radioButton.setTextColor(Color.WHITE);
			radioButton.setButtonDrawable(null);
			radioButton.setPadding(30, 0, 0, 0);

			// White balance and scene rows draw a per-option icon from getIconResource in place of
			// the radio circle; the other listed rows use the platform radio drawable.
			if(key_prefix == "TEST_WHITE_BALANCE" || key_prefix == "TEST_SCENE_MODE"){
				int i = getIconResource(supported_option, key_prefix);
				radioButton.setButtonDrawable(i);
			}else if(key_prefix == "TEST_COLOR_EFFECT" || key_prefix == "PHOTO_RESOLUTIONS" || key_prefix == "VIDEO_RESOLUTIONS" || key_prefix == "VIDEO_CAPTURE_RATE"){
				radioButton.setButtonDrawable(android.R.drawable.btn_radio);
			}else{
				radioButton.setButtonDrawable(android.R.drawable.btn_radio);
				titleDivider.setVisibility(View.GONE);
			}

			// Matching uses the exact string. Alpha dimming applies only on Android M and later.
			if(supported_option.equals(selectedOption)){
				radioButton.setChecked(true);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
					radioButton.setAlpha(1.0f);
			}else {
				radioButton.setChecked(false);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
					radioButton.setAlpha(0.6f);
			}

			rg.addView(radioButton);
			radioButton.setContentDescription(supported_option);
			radioButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
					// The label is written first under the row's key. For photo and video
					// resolution, the branches below then write the real value under the same key,
					// replacing the label.
					editor.putString(current_option, supported_option);
					editor.apply();

					// A color effect change applies immediately and leaves the popup open; white
					// balance and scene mode close it and refresh their icons.
					if (TITLE.equals("Color effect")) {
						if (activity.getPreview().getCameraController() != null)
							activity.getPreview().getCameraController().setColorEffect(supported_option);
					}else if (TITLE.equals("White balance")) {
						if (activity.getPreview().getCameraController() != null)
							activity.getPreview().getCameraController().setWhiteBalance(supported_option);

						activity.closePopup();
						activity.getMainUI().updateWhiteBalanceIcon();

						// Choosing manual white balance reveals the manual controls container
						// after the popup closes.
						if (supported_option.equals("manual"))
							(activity.findViewById(R.id.manual_white_balance_container)).setVisibility(View.VISIBLE);
					}else if (TITLE.equals("Scene mode")) {
						if (activity.getPreview().getCameraController() != null)
							activity.getPreview().getCameraController().setSceneMode(supported_option);

						activity.closePopup();
						activity.getMainUI().updateSceneIcon();
					} else if (TITLE.equals("Photo Resolution")) {

						List<Size> sizes = activity.getPreview().getSupportedPictureSizes();
						selectedResolutionIndex = activity.getPreview().getCurrentPictureSizeIndex();
						// The tapped label is mapped back to a size by its position, so the labels
						// must stay in the order of getSupportedPictureSizes. The size is stored
						// as width, a space, then height, e.g. "4000 3000".
						Size new_size = sizes.get(optionsList.indexOf(supported_option));
						String resolution_string = new_size.width + " " + new_size.height;
						editor.putString(AdPrefKeys.getResolutionPreferenceKey(activity.getPreview().getCameraId()), resolution_string);
						editor.apply();

						activity.closePopup();

						// Settings and preview are reapplied only while the preview is not busy;
						// otherwise only the preference changes.
						if(!activity.getPreview().isBusy()){
							activity.updateForSettings();
							activity.refreshPreview();
						}
					}else if (TITLE.equals("Video Resolution")) {

						List<String> video_quality = activity.getPreview().getVideoQualityHandler().getSupportedVideoQuality();
						String new_video_quality = video_quality.get(optionsList.indexOf(supported_option));
						editor.putString(AdPrefKeys.getVideoQualityPreferenceKey(activity.getPreview().getCameraId(), activity.getApplicationInterface().getVideoQualityKeySuffix()), new_video_quality);
						editor.apply();

						activity.closePopup();

						if(!activity.getPreview().isBusy()){
							activity.updateForSettings();
							activity.refreshPreview();
						}
					}else if (TITLE.equals("Video Rate")) {

						List<Float> capture_rates = activity.getApplicationInterface().getSupportedCaptureRates();
						// Mapped back by position like the resolutions, so the second label gives
						// the second rate.
						float new_rate = capture_rates.get(optionsList.indexOf(supported_option));
						editor.putFloat(AdPrefKeys.getVideoCaptureRatePreferenceKey(activity.getPreview().getCameraId()), new_rate);
						editor.apply();
						activity.refreshButtons();

						String toast = "";

						// The toast says slow motion below 1.0, fast motion above it, and normal
						// at exactly 1.0.
						if (new_rate < 1.0f)
							toast = "Slow Motion Recording";
						else if (new_rate > 1.0f)
							toast = "Fast Motion Recording";
						else
							toast = "Normal Recording Speed";

						activity.closePopup();

						if(!activity.getPreview().isBusy()){
							activity.showToast(toast);
						}

					}else{
						activity.closePopup();
					}
				}
			});
			viewsByKey.put(key_prefix + "_" + supported_option, radioButton);
		}

		optionsContainer.addView(rg);

	}

	/**
	 * Adds a row with a minus button, the current label and a plus button for options, starting at
	 * position starting. The Stepper owns the index and the stored value; this row only asks it to
	 * move and redraws from the index it returns. When do_startup_prompt is true, both arrows stay
	 * visible at the ends.
	 */
	private void addStepper(final List<String> options, String row_id, Drawable drawable, final boolean cyclic, int starting, final boolean do_startup_prompt, final String key_prefix, final Stepper stepper) {
		if( options == null ) {
			return;
		}
		if( starting == -1 ) {
			// don't add the row at all if not supported!
			return;
		}
		final float scale = getResources().getDisplayMetrics().density;
		Log.d("PopupScene", "scale popup view =" + scale);

		// The description is chosen from the row id, and ids not listed leave it empty. It always
		// becomes the popup title, and Repeat and Interval rows also show it as a leading label.
		String description = "";

		if(row_id.equals("Repeat")){
			description = getResources().getString(R.string.txt_repeat);
		}

		if(row_id.equals("Interval")){
			description = getResources().getString(R.string.repeat_interval);
		}

		if(row_id.equals("Exposure Bracketing")){
			description = getResources().getString(R.string.photo_mode_expo_bracketing_full);
		}

		if(row_id.equals("Interval Shot")){
			description = getResources().getString(R.string.preference_interval_shot);
		}

		if(row_id.equals("Photos' Number")){
			description = getResources().getString(R.string.preference_fast_burst_n_images);
		}

		showTitle(description);

		LinearLayout row = new LinearLayout(getContext());
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setPadding(0, 20, 0, 0);

		//Header Text
		final TextView title = new TextView(getContext());
		title.setText(description);
		title.setTextColor(Color.WHITE);
		title.setGravity(Gravity.LEFT);
		LinearLayout.LayoutParams LP = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1f );
		LP.weight = 1;
		LP.setMargins(20,0,0,0);
		LP.gravity = Gravity.CENTER_VERTICAL;
		title.setLayoutParams(LP);
		title.setTextSize(16);

		if(row_id.equals("Repeat") || row_id.equals("Interval")){
			row.addView(title);
		}

		final TextView current_text = new TextView(getContext());
		current_text.setText(options.get(starting));
		current_text.setTextColor(Color.WHITE);
		current_text.setGravity(Gravity.CENTER);
		if(row_id.equals("Repeat") || row_id.equals("Interval")){
			current_text.setTextSize(16);
		}else{
			current_text.setTextSize(18);
		}

		// Repeat and Interval rows use a fixed 60 by 45 dp slot with no weight; other rows use 90
		// by 50 dp with weight 1.
		LinearLayout.LayoutParams LP_center = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.0f );
		if(row_id.equals("Repeat") || row_id.equals("Interval")){
			LP_center.width = (int) (60 * scale + 0.5f); // convert dps to pixels;
			LP_center.height = (int) (45 * scale + 0.5f); // convert dps to pixels;
			LP_center.weight = 0.0f;
		}else{
			LP_center.width = (int) (90 * scale + 0.5f); // convert dps to pixels;
			LP_center.height = (int) (50 * scale + 0.5f); // convert dps to pixels;
			LP_center.weight = 1.0f;
		}
		LP_center.gravity = Gravity.CENTER_VERTICAL;
		current_text.setLayoutParams(LP_center);

		int padding = (int) (10 * scale + 0.5f); // convert dps to pixels
		//Previous Button
		final ImageButton button_decrement = new ImageButton(getContext());
		button_decrement.setBackgroundColor(Color.TRANSPARENT);
		row.addView(button_decrement);
		button_decrement.setImageResource(R.drawable.ic_remove_circle_outline_black_24dp);
		button_decrement.setScaleType( ImageView.ScaleType.FIT_CENTER );
		button_decrement.setPadding(padding, padding, padding, padding);

		// Both arrow buttons share LP_center with the label, so all three get the same size.
		button_decrement.setLayoutParams(LP_center);

		// At position 0 the minus arrow starts hidden, and at the last position the plus arrow
		// does, unless do_startup_prompt is set.
		if( !do_startup_prompt && starting <= 0 )
			button_decrement.setVisibility(View.INVISIBLE);
		else
			button_decrement.setVisibility(View.VISIBLE);

		viewsByKey.put(key_prefix + "_" + "PREV", button_decrement);

		row.addView(current_text);

		viewsByKey.put(key_prefix, current_text);

		final ImageButton button_increment = new ImageButton(getContext());
		button_increment.setBackgroundColor(Color.TRANSPARENT);
		row.addView(button_increment);
		button_increment.setImageResource(R.drawable.ic_add_circle_outline_black_24dp);
		button_increment.setScaleType( ImageView.ScaleType.FIT_CENTER );
		button_increment.setPadding(padding, padding, padding, padding);

		button_increment.setLayoutParams(LP_center);

		if( !do_startup_prompt && starting >= options.size()-1 )
			button_increment.setVisibility(View.INVISIBLE);
		else
			button_increment.setVisibility(View.VISIBLE);

		viewsByKey.put(key_prefix + "_" + "NEXT", button_increment);

		final View.OnClickListener decrement_listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The stepper returns -1 at either end or when its index is unset, and the row is
				// then left as it was. Otherwise the label and both arrows are redrawn from the
				// returned index; e.g. reaching index 0 hides the minus arrow.
				int indx = stepper.stepPrevious();

				if( indx != -1 ) {
					if( cyclic )
						current_text.setText(options.get(indx));
					else
						current_text.setText(options.get(indx));
					button_decrement.setVisibility( !do_startup_prompt && indx <= 0 ? View.INVISIBLE : View.VISIBLE);
					button_increment.setVisibility( !do_startup_prompt && indx >= options.size()-1 ? View.INVISIBLE : View.VISIBLE);
				}
			}
		};
		button_decrement.setOnClickListener(decrement_listener);

		final View.OnClickListener increment_listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int indx = stepper.stepNext();

				if( indx != -1 ) {
					if( cyclic )
						current_text.setText(options.get(indx));
					else
						current_text.setText(options.get(indx));
					button_decrement.setVisibility( !do_startup_prompt && indx <= 0 ? View.INVISIBLE : View.VISIBLE);
					button_increment.setVisibility( !do_startup_prompt && indx >= options.size()-1 ? View.INVISIBLE : View.VISIBLE);
				}
			}
		};
		button_increment.setOnClickListener(increment_listener);
		optionsContainer.addView(row);
	}

	/**
	 * Maps a white balance or scene option string to its icon. "auto" picks a white balance or
	 * scene icon according to iconType, and any string not listed gets the generic scene icon.
	 */
	private int getIconResource(String option, String iconType){

		switch (option){
			case "auto": if(iconType.equals("TEST_WHITE_BALANCE")) return R.drawable.wb_auto2; else return R.drawable.scn_auto;

			case "night": return R.drawable.scn_night2;

			case "portrait": return R.drawable.scn_portrait2;

			case "landscape": return R.drawable.scn_landscape2;

			case "night-portrait": return R.drawable.scn_night_portrait2;

			case "night_landscape": return R.drawable.scn_night_landscape2;

			case "beach": return R.drawable.scn_beach2;

			case "party": return R.drawable.scn_party2;

			case "sports": return R.drawable.scn_sports2;

			case "snow": return R.drawable.scn_snow2;
			case "fireworks": return R.drawable.scn_fireworks2;

			case "barcode": return R.drawable.scn_barcode2;

			case "excersise": return R.drawable.scn_excersise2;

			case "action": return R.drawable.scn_excersise2;

			case "theatre": return R.drawable.scn_theatre2;

			case "sunset": return R.drawable.scn_sunset2;

			case "steadyphoto": return R.drawable.scn_steadyphoto2;

			case "candlelight": return R.drawable.scn_candlelight2;

			case "hdr" : return R.drawable.scn_hdr2;

			case "incandescent": return R.drawable.wb_indadescent;

			case "fluorescent": return R.drawable.wb_flourescent;

			case "warm-fluorescent": return R.drawable.wb_flourescent_warm;

			case "daylight": return R.drawable.wb_daylight;

			case "cloudy-daylight": return R.drawable.wb_cloudy;

			case "flash": return R.drawable.wb_flash;

			case "shade": return R.drawable.wb_shade;

			case "manual": return R.drawable.wb_manual;

			case "twilight": return R.drawable.wb_twilight;

			default: return R.drawable.ic_scn2;
		}
	}

	/**
	 * Shows an info dialog with the activity paused and its controls disabled, and the dismiss
	 * listener resumes and re-enables them. OK only closes the dialog. The don't-show-again button
	 * also stores done_key as true, which callers check with contains before calling again.
	 */
	final void showDialogOnce(int titleID, int messageID, final String done_key) {
		final MainActivity activity = (MainActivity)this.getContext();
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
		alertDialog.setTitle(titleID);
		alertDialog.setMessage(messageID);
		alertDialog.setPositiveButton(android.R.string.ok, null);
		alertDialog.setNegativeButton(R.string.dont_show_again, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
				editor.putBoolean(done_key, true);
				editor.apply();
			}
		});

		activity.setControlsEnabled(false);
		activity.pauseForDialog();
		AlertDialog alert = alertDialog.create();
		alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				activity.resumeAfterDialog();
				activity.setControlsEnabled(true);
			}
		});
		alert.show();
	}

	/**
	 * Each stepper subclass returns the new index after a step, or -1 when no step was taken.
	 */
	abstract class Stepper {
		public abstract int stepPrevious();

		public abstract int stepNext();
	}

	/**
	 * Receives the raw value of the tapped button in a button row.
	 */
	abstract class OptionListener {
		public abstract void onOptionSelected(String option);
	}

}
