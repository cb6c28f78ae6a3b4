/*
 * Builds the camera settings screen from a preferences XML resource, then adapts it using the
 * arguments bundle, which describes what the camera can do, and using persisted SharedPreferences
 * flags. onCreate removes preferences for missing capabilities, old API levels, or disabled parent
 * switches. It attaches change listeners that detach and reattach dependent groups when stamp,
 * location or audio switches flip. It also wires click actions for the purchase overlay in the
 * host activity, store rating, sharing, feedback email, a device-info dialog, and save-folder
 * choosers. The fragment registers itself as a SharedPreferences listener in onResume and
 * unregisters in onDestroy, so two-state widgets follow values written elsewhere.
 */
package com.solbedex.burstcamera;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.preference.TwoStatePreference;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.solbedex.burstcamera.UI.FolderChooserDialog;

import de.cketti.mailto.EmailIntentBuilder;

import java.io.File;
import java.util.Locale;

/**
 * Implements the SharedPreferences listener itself so that switches and checkboxes on screen can
 * be re-synced when their stored booleans change outside this fragment.
 */
public class NewPeferenceFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	/**
	 * Camera index taken from the arguments under "cameraId"; getInt yields 0 when the key is
	 * absent.
	 */
	private  int cameraId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The hierarchy must be inflated first, because every findPreference call below relies on
		// these keys existing in the XML. A missing key returns null and fails at the first cast
		// or method call on it.
		addPreferencesFromResource(R.xml.preferences_mixed);
		
		// The arguments bundle is required, since every capability flag is read from it. Missing
		// boolean keys read as false, so an absent capability behaves as unsupported and its
		// preference is hidden.
		final Bundle bundle = getArguments();
		
		cameraId = bundle.getInt("cameraId");
        Log.d("NewFragmentSetting","Setting cameraId: " + cameraId);
		
		// The default shared preferences hold the values persisted by this screen, plus the ad,
		// unlock and point flags read below.
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext());

        Locale.getDefault().getLanguage();
		
		// Used only as text in the device-info dialog.
		final String camera_api = bundle.getString("camera_api");
		
		final boolean showAd = prefs.getBoolean(PreferenceKeys.getShowAdPreferenceKey(),false);
	
		final boolean fullSizeUnlock = prefs.getBoolean(PreferenceKeys.getFullSizeUnlockPreferenceKey(), false);
	
		// When true, the shorter duration list is offered and the unlimited-video line in the
		// purchase overlay is greyed.
		final boolean isFreeVideoOneMin = prefs.getBoolean("limited_video",false);
		
		final boolean supports_auto_stabilise = bundle.getBoolean("supports_auto_stabilise");
		
		final boolean supports_video_stabilization = bundle.getBoolean("supports_video_stabilization");
		
		final boolean exposureTimeSupported = bundle.getBoolean("supports_exposure_time");
		
		final long max_exposure = bundle.getLong("exposure_time_max");
		
		final float minimum_focus_distance = bundle.getFloat("min_focus_distance");
		
		final boolean supports_iso_range = bundle.getBoolean("supports_iso_range");
		
		final boolean supportsWhiteBalanceTemperature = bundle.getBoolean("supports_white_balance_temperature");
		
		final boolean isRAW = bundle.getBoolean("supports_raw");
		
		bundle.getIntArray("preview_widths");
		bundle.getIntArray("preview_heights");
		
		final int[] imageResWidth = bundle.getIntArray("resolution_widths");
		final int[] imageResHeight = bundle.getIntArray("resolution_heights");
		
		final int[] videoRecordRes_width = bundle.getIntArray("video_widths");
		final int[] videoRecordRes_height = bundle.getIntArray("video_heights");
		

		final String[] video_quality = bundle.getStringArray("video_quality");

        final String[] video_quality_string = bundle.getStringArray("video_quality_string");

        Log.d("VIDEO QUALITY : ",  String.valueOf(video_quality));
        Log.d("QUALITY STRING : ", String.valueOf(video_quality_string));
	
        CharSequence entries[] = null;
        CharSequence entryValues[] = null;

        // Labels are paired with values by index, so the label array must be at least as long as
        // the value array or the loop throws.
        if (video_quality != null && video_quality_string != null) {
            entries = new CharSequence[video_quality.length];
            entryValues = new CharSequence[video_quality.length];
            for (int i = 0; i < video_quality.length; i++) {
                entries[i] = video_quality_string[i];
                entryValues[i] = video_quality[i];
            }
        }
        // Immersive full-screen mode exists only from API 19, so the option is removed from the
        // GUI group on older releases.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            Preference immersive_mode = findPreference("preference_immersive_mode");
            PreferenceGroup screen_category = (PreferenceGroup)findPreference("preference_screen_gui");
            screen_category.removePreference(immersive_mode);
        }		

	//Prepare preference entries for quality
		int N = 100; // percentage
		// Builds 100 choices: labels "1%" to "100%" and stored values "1" to "100". For example,
		// index 84 gives the label "85%" and the value "85". The values are strings because
		// ListPreference persists strings.
		CharSequence[] resentries = new CharSequence[N];
		CharSequence[] resentryValues = new CharSequence[N];
		for(int i=0;i<N;i++) {
			resentries[i] = "" + (i+1) + "%";
			resentryValues[i] = "" + (i+1);
		}
		
		ListPreference quality_preference = (ListPreference)findPreference("preference_quality");
        quality_preference.setEntries(resentries);
        quality_preference.setEntryValues(resentryValues);
		
	//Prepare for Video Record Maximum Duration
		ListPreference video_duration_preference = (ListPreference)findPreference("preference_video_max_duration");
	// Chooses between the lite and full duration arrays, so a limited user never sees longer
	// durations in the list.
	if(isFreeVideoOneMin) {
		video_duration_preference.setEntries(R.array.preference_video_max_duration_entries_lite);
        video_duration_preference.setEntryValues(R.array.preference_video_max_duration_values_lite);
	} else {
		video_duration_preference.setEntries(R.array.preference_video_max_duration_entries);
        video_duration_preference.setEntryValues(R.array.preference_video_max_duration_values);
	}
	
	//Enable/Disable Stamp Feature
		final SwitchPreference mSwitchTimeStamp = (SwitchPreference)findPreference("preference_stamp_enable");
		final PreferenceGroup screen_settings = (PreferenceGroup)findPreference("preference_screen_settings");
		// The persisted switch state decides the starting layout. When it is off, the whole stamp
		// category is detached and the derived "preference_stamp" string is written as
		// "preference_stamp_no", so code reading that string agrees with the switch.
		boolean switchTimeStamp = mSwitchTimeStamp.isChecked();
		
		final PreferenceCategory categoryPreference = (PreferenceCategory)findPreference("preference_category_stamp");
		final Preference stampDateFormatPreference = findPreference("preference_stamp_dateformat");
		final Preference stampTimeFormatPreference = findPreference("preference_stamp_timeformat");
		final Preference textStampPreference = findPreference("preference_textstamp");
		final Preference gpsStampPreference = findPreference("preference_stamp_gpsformat");
		final Preference fontColorPreference = findPreference("preference_stamp_font_color");
		
		// This editor is also captured by the stamp switch listener below and reused on every
		// toggle.
		SharedPreferences.Editor editor = prefs.edit();

        String time_stamp = prefs.getString("preference_textstamp", "");
		
		if(!switchTimeStamp) {
			screen_settings.removePreference(categoryPreference);
			editor.putString("preference_stamp", "preference_stamp_no");
	  		editor.apply();
		} else {
			// An empty stored stamp text shows the resource placeholder summary instead of a blank
			// line.
			if(time_stamp.equals("")) {
				textStampPreference.setSummary(getResources().getString(R.string.preference_textstamp_summary));
			} else {
				textStampPreference.setSummary(time_stamp);
			}
		
			// This summary-updating listener is attached only in this branch, that is, when stamps
			// are on at creation time.
			textStampPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					if(newValue.toString().equals("")) {
						textStampPreference.setSummary(getResources().getString(R.string.preference_textstamp_summary));
					} else {
						textStampPreference.setSummary(newValue.toString());
					}
					// Returning true lets the preference persist the new text after the summary is
					// updated.
					return true;
				}
			});
		}
		
		// On enable, the category is reattached to the settings group, its five children are added
		// again, and the derived string becomes "preference_stamp_yes". On disable, the category
		// is detached and the string becomes "preference_stamp_no". Returning true lets the switch
		// store its new boolean.
		mSwitchTimeStamp.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					// A switch always delivers a Boolean here, so the unboxing cast cannot fail
					// for this preference.
					boolean status = (boolean) newValue;
					if(status) {
						Log.d("stampe checked 1 : ",String.valueOf(status));
						screen_settings.addPreference(categoryPreference);
						categoryPreference.addPreference(stampDateFormatPreference);
						categoryPreference.addPreference(stampTimeFormatPreference);
						categoryPreference.addPreference(textStampPreference);
						categoryPreference.addPreference(gpsStampPreference);
						categoryPreference.addPreference(fontColorPreference);
						categoryPreference.setTitle(R.string.preference_category_stamp);
						editor.putString("preference_stamp", "preference_stamp_yes");
  						editor.apply();
					} else {
						Log.d("stampe checked 2 : ",String.valueOf(status));
						screen_settings.removePreference(categoryPreference);
						editor.putString("preference_stamp", "preference_stamp_no");
  						editor.apply();
					}
					return true;
				}
			});
				
	//===============================================================LOCATION FEATURE===========================
		final PreferenceGroup location_category = (PreferenceGroup)findPreference("preference_screen_settings");
		final SwitchPreference enableLocation = (SwitchPreference)findPreference("preference_enable_location");
		final CheckBoxPreference preference_location = (CheckBoxPreference)findPreference("preference_location");
		final CheckBoxPreference preference_gps_direction = (CheckBoxPreference)findPreference("preference_gps_direction");
		final CheckBoxPreference preference_require_location = (CheckBoxPreference)findPreference("preference_require_location");
		boolean current_location_status = enableLocation.isChecked();
		
		final Preference pref_location = findPreference("preference_location");		
		final Preference pref_gps_direction = findPreference("preference_gps_direction");
		final Preference pref_require_location = findPreference("preference_require_location");
		
		// With location off at creation, the three dependent options are not shown at all.
		if(!current_location_status) {
			location_category.removePreference(pref_location);
			location_category.removePreference(pref_gps_direction);
			location_category.removePreference(pref_require_location);
		}
		
		// Turning location off also unchecks the three options, so their stored values become
		// false while hidden instead of keeping earlier choices. Turning it on only reattaches
		// them, so they come back unchecked.
		enableLocation.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				boolean status = (boolean) newValue;
					if(status) {
						location_category.addPreference(pref_location);
						location_category.addPreference(pref_gps_direction);
						location_category.addPreference(pref_require_location);
					} else {
						location_category.removePreference(pref_location);
						location_category.removePreference(pref_gps_direction);
						location_category.removePreference(pref_require_location);
						preference_location.setChecked(false);
						preference_gps_direction.setChecked(false);
						preference_require_location.setChecked(false);
					}
					return true;
			}
		});
				
	//=======================VIDEO Quality===========================
		
		Preference pref_video_bitrate = findPreference("preference_video_bitrate");
		// Bitrate and frame-rate rows use the app's own row layout instead of the platform
		// default.
		pref_video_bitrate.setLayoutResource(R.layout.preference_layout);
		final Preference pref_video_fps = findPreference("preference_video_fps");
		pref_video_fps.setLayoutResource(R.layout.preference_layout);
		
		final SwitchPreference pref_audio_enable = (SwitchPreference)findPreference("preference_record_audio");		
		boolean current_audio_enable_status = pref_audio_enable.isChecked();
		
		final Preference pref_record_audio_src = findPreference("preference_record_audio_src");
		final Preference pref_record_audio_channels = findPreference("preference_record_audio_channels");
		final PreferenceGroup video_quality_category = (PreferenceGroup)findPreference("preference_screen_settings");
		// Audio source and channel choices only apply when audio is recorded, so they are detached
		// while the audio switch is off. The listener below reattaches them without touching their
		// stored values.
		if(!current_audio_enable_status) {
			video_quality_category.removePreference(pref_record_audio_src);
			video_quality_category.removePreference(pref_record_audio_channels);
		}
		
		pref_record_audio_src.setLayoutResource(R.layout.preference_layout);
		pref_record_audio_channels.setLayoutResource(R.layout.preference_layout);
		
		pref_audio_enable.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				boolean status = (boolean) newValue;
				if(status) {
						Log.d("stampe checked 1 : ",String.valueOf(status));
						video_quality_category.addPreference(pref_record_audio_src);
						video_quality_category.addPreference(pref_record_audio_channels);
					} else {
						Log.d("stampe checked 2 : ",String.valueOf(status));
						video_quality_category.removePreference(pref_record_audio_src);
						video_quality_category.removePreference(pref_record_audio_channels);
					}
					return true;
			}
		});
		
	//======================================================TOUCH CAPTURE=======================================	
		Preference preference_touch_capture = findPreference("preference_touch_capture");
		preference_touch_capture.setLayoutResource(R.layout.preference_layout);
		
		
    //======================================================Face Detection PREFERENCE===============================
		boolean faceDetectionSupported = bundle.getBoolean("supports_face_detection");
		// A camera reporting no face detection loses the option from the camera controls category.
		if( !faceDetectionSupported ) {
			Preference pref = findPreference("preference_face_detection");
			PreferenceCategory camera_category = (PreferenceCategory)findPreference("preference_category_camera_controls");
			camera_category.removePreference(pref);
		}
		
		boolean audioControlSupported = bundle.getBoolean("can_disable_shutter_sound");
		// The shutter-sound option needs API 17 or later and the camera's report that the sound
		// can be disabled. Failing either check removes it.
		if( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !audioControlSupported ) {
			Preference pref = findPreference("preference_shutter_sound");
			PreferenceCategory camera_category = (PreferenceCategory)findPreference("preference_category_camera_controls");
			camera_category.removePreference(pref);
		}

		boolean antibanding_preferences_visible = false;
		// Antibanding is populated only when the camera lists values and the labels array has
		// exactly the same length. For example, 4 values with 3 labels leave the flag false, and
		// the preference is removed further down.
		String [] values = bundle.getStringArray("antibanding");
        if( values != null && values.length > 0 ) {
        	String [] antibanding_entries = bundle.getStringArray("antibanding_entries");
        	if( antibanding_entries != null && antibanding_entries.length == values.length ) {
        		// Inside populateListPreference the non-empty branch always runs here, because
        		// values was already checked to be non-empty. The category argument is therefore
        		// not used on this path.
        		populateListPreference(values, antibanding_entries, "preference_antibanding", "auto", "preference_category_camera_quality");
        		antibanding_preferences_visible = true;
        	}
        }

		// The layout is set before a possible removal, because the preference object exists either
		// way after inflation.
		Preference antibandingPref = findPreference("preference_antibanding");
			antibandingPref.setLayoutResource(R.layout.preference_layout);

		if(!antibanding_preferences_visible){
			Preference pref = findPreference("preference_antibanding");
			PreferenceGroup camera_category = (PreferenceGroup)findPreference("preference_category_camera_controls");
			camera_category.removePreference(pref);
		}
			
	//================================================== SAVE LOCATION PREFERENCE=========================================
			final MainActivity mainActivity = (MainActivity)getActivity();
			
			final Preference save_location_pref = findPreference("preference_save_location");
			// The folder is resolved once at creation, and this same File feeds the summary both
			// here and in the change listener.
			final File save_folder = mainActivity.getApplicationInterface().getStorageUtils().getSaveFolder();
			save_location_pref.setSummary(save_folder.getAbsolutePath());
			save_location_pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {		
				// With the Storage Access Framework in use, the activity opens the system folder
				// picker; otherwise the in-app chooser dialog is shown, and it reports its choice
				// when it is dismissed.
				if(mainActivity.getApplicationInterface().getStorageUtils().isUsingSAF()){

                    mainActivity.openFolderChooserDialogSAF(true);

                } else {

                    FolderChooserDialog fragment = new SaveFolderChooserDialog();
                    fragment.show(getFragmentManager(), "FOLDER_FRAGMENT");
				}
				return true;
				}
			});
			
			// Whatever value arrives, the summary is reset to the folder path captured at
			// creation. Returning false tells the preference not to store the value.
			save_location_pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					if(!newValue.toString().equals("")) {
						save_location_pref.setSummary(save_folder.getAbsolutePath());
					} else {
						save_location_pref.setSummary(save_folder.getAbsolutePath());
					}
					return false;
				}
			});
		
	//====================================UPGRADE PACKAGE NAME==============================
		final String package_name = getActivity().getPackageName();
   
		 final Preference upgradePreference = (Preference)findPreference("preference_upgrade");
	 	// A click fills and shows the purchase overlay that lives in the activity's layout, not in
	 	// this fragment. Every view is looked up on each click, and the listeners are reattached
	 	// each time.
	 	upgradePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				if(upgradePreference.getKey().equals("preference_upgrade")) {
				MyApplication.getInstance().trackEvent("Setting","BtnClick","get_pro_version");
				final MainActivity bcamera = (MainActivity)getActivity();
				// The point balance is read once per click, and the redeem check below uses this
				// snapshot rather than a fresh read.
				long points = prefs.getLong("points_count",0);

				final View layout_buy_pro = bcamera.findViewById(R.id.buy_pro_layout);
				layout_buy_pro.setVisibility(View.VISIBLE);
				Button payment_btn = (Button)bcamera.findViewById(R.id.payment_btn);
				Button redeem_btn = (Button)bcamera.findViewById(R.id.redeem_btn);
				View current_point_status = bcamera.findViewById(R.id.current_point_status);
				
				bcamera.findViewById(R.id.buy_scrollview).setVisibility(View.VISIBLE);
				bcamera.findViewById(R.id.no_video_layout).setVisibility(View.GONE);
				
				TextView yourPoint = (TextView)bcamera.findViewById(R.id.current_points);
				yourPoint.setText(" "+String.valueOf(points) + " ");
				
				final View watch_ads_btn = bcamera.findViewById(R.id.btn_watch_ads);
					watch_ads_btn.setVisibility(View.VISIBLE);
				
				final TextView txt_not_now = (TextView)bcamera.findViewById(R.id.txt_cancel_buy);
				txt_not_now.setText(getResources().getString(R.string.answer_cancel));

				TextView get_pro_version_txt = (TextView)bcamera.findViewById(R.id.txt_get_pro_verion);
				get_pro_version_txt.setText(getResources().getString(R.string.preference_pro));
				
				final TextView txt_watch_to_earn_points = (TextView)bcamera.findViewById(R.id.txt_watch_to_earn_points);
				
				final ImageView check_1_img = (ImageView)bcamera.findViewById(R.id.check_1);
				final ImageView check_2_img = (ImageView)bcamera.findViewById(R.id.check_2);
				final ImageView check_3_img = (ImageView)bcamera.findViewById(R.id.check_3);
				
				final TextView check_1_txt = (TextView)bcamera.findViewById(R.id.txt_check_1);
				final TextView check_2_txt = (TextView)bcamera.findViewById(R.id.txt_check_2);
				final TextView check_3_txt = (TextView)bcamera.findViewById(R.id.txt_check_3);
				
				// With ads showing and at least 1 point, the no-ads line is greyed and labelled
				// with the 700-point price. The resolution and video lines are greyed only when
				// their own flags are set. For example, showAd true, 350 points and fullSizeUnlock
				// false grey only the no-ads line and the video line if the video limit flag is
				// on.
				if(showAd && points >= 1) {
					check_3_img.setColorFilter(ContextCompat.getColor(getActivity().getBaseContext(), R.color.grey), PorterDuff.Mode.SRC_IN);
					check_3_txt.setText(getResources().getString(R.string.no_ads) + " (700 pts)");
					check_3_txt.setTextColor(getResources().getColor(R.color.gray_font_color));
					if(fullSizeUnlock) {
						check_1_img.setColorFilter(ContextCompat.getColor(getActivity().getBaseContext(), R.color.grey), PorterDuff.Mode.SRC_IN);
						check_1_txt.setText(getResources().getString(R.string.txt_full_resolution) + " (700 pts)");
						check_1_txt.setTextColor(getResources().getColor(R.color.gray_font_color));
					}
					
					if(isFreeVideoOneMin) {
						check_2_img.setColorFilter(ContextCompat.getColor(getActivity().getBaseContext(), R.color.grey), PorterDuff.Mode.SRC_IN);
						check_2_txt.setText(getResources().getString(R.string.txt_unlimited_video) + " (700 pts)");
						check_2_txt.setTextColor(getResources().getColor(R.color.gray_font_color));
					}
					
					
					
				}
				
				// There are three point bands. At 0 points the balance row is hidden and the
				// earn-points text is shown. From 1 to 699 the redeem button shows the "700 pts"
				// price. At 700 or more it shows the redeem label and the unlock message in white.
				// For example, 699 shows the price and 700 shows redeem.
				if(points >= 1) {
					current_point_status.setVisibility(View.VISIBLE);
				
					if(points >= 700) {
						redeem_btn.setText(getResources().getString(R.string.txt_redeem));
						txt_watch_to_earn_points.setText(getResources().getString(R.string.txt_unlock_redeem));
						txt_watch_to_earn_points.setTextColor(getResources().getColor(R.color.white));
					} else{
					redeem_btn.setText("700 pts");
					
					}
				} else {
					current_point_status.setVisibility(View.GONE);
					txt_watch_to_earn_points.setText(getResources().getString(R.string.txt_earn_points));
				}
				
				
				// Opens the store listing, hides the overlay so it is not left over the camera on
				// return, and records an analytics event.
				payment_btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent openPlayStore;
						openPlayStore = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.dslr.manual.camera.pro")); 
									Log.d("GO TO PACKAGE NAME = ","com.sampledev.manual.camera.pro"); 
								startActivity(openPlayStore);
								layout_buy_pro.setVisibility(View.GONE);
						MyApplication.getInstance().trackEvent("Setting","BtnClick","single_payment_clicked");
					}
				});
				
				// Starts the activity's rewarded video flow; any points earned are handled there,
				// not in this fragment.
				watch_ads_btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						bcamera.showRewardedVideo();
						MyApplication.getInstance().trackEvent("Setting","BtnClick","watch_video_clicked");
					}
				});
				
				txt_not_now.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						layout_buy_pro.setVisibility(View.GONE);

					}
				});

				// Redemption is delegated to the activity only when the snapshot balance is at
				// least 700; otherwise the preview shows a not-enough-points toast.
				redeem_btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(points >= 700) {
							bcamera.redeemPoints();
                            MyApplication.getInstance().trackEvent("Setting","BtnClicked","redeem_points");
						} else {
						bcamera.getPreview().showToast(null,getResources().getString(R.string.txt_you_dont_have_enough_point));
						}

					}
				});

				layout_buy_pro.setVisibility(View.VISIBLE);
					
				}
				return true;
			}
		});


        // The upgrade entry is removed when ads are off or the running package name equals the
        // fixed comparison string.
        if(!showAd || package_name.equals("com.sampledev.manual.camera.pro")) {
            PreferenceGroup onlinePreferenceCategory = (PreferenceGroup)findPreference("preference_screen_settings");
            onlinePreferenceCategory.removePreference(upgradePreference);
            Log.d("Package name : ",package_name);
        }
   
	//=====================================RATE US PREFERENCE======================================
        SharedPreferences.Editor ed = prefs.edit();
        // Defaults to true, so the rate entry is shown until a rate click stores false. From then
        // on the entry is removed the next time this screen is created.
        Boolean prompt_rate = prefs.getBoolean("prompt_rate",true);
        final Preference pref_rate = findPreference("preference_rate");
        final PreferenceCategory pref_online = (PreferenceCategory)findPreference("preference_category_online");
        
        pref_rate.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {	
				if(pref_rate.getKey().equals("preference_rate")) {
					Intent openPlayStore;
							openPlayStore = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + package_name)); 
									Log.d("GO TO PACKAGE NAME = ",package_name); 
								startActivity(openPlayStore);
								// Writes through a separate editor created above and captured by
								// this listener.
								ed.putBoolean("prompt_rate", false);
  								ed.apply();
						MyApplication.getInstance().trackEvent("Setting","BtnClick","user_click_rate");
						// Returning false reports the click as not consumed by this listener,
						// which leaves any default handling of the preference in place.
						return false;
				} else {
				return false;	
				}
			}
		});
		
		// Integer division truncates: a maximum of 2500000000 logs 2.
		Log.d("Max Exp Time : ", String.valueOf(max_exposure/1000000000));
        // The rate entry is removed when either condition holds: exposure time is unsupported, or
        // the user has already rated.
        if(!exposureTimeSupported || !prompt_rate) {
        	pref_online.removePreference(pref_rate);
        }
        
	//=================================================CAMERA 2 PREFERENCE===========================================
		final boolean supports_camera2 = bundle.getBoolean("supports_camera2");
		if(supports_camera2) {
		final Preference use_camera2_pref = findPreference("preference_use_camera2");
		// Relaunches the app from its launch intent with CLEAR_TOP, so the existing activity stack
		// above it is cleared and the camera setup runs again.
		use_camera2_pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				if(use_camera2_pref.getKey().equals("preference_use_camera2")) {
					Context context = getActivity().getBaseContext();
					String mPackageName = context.getPackageName();
					Intent i = context.getPackageManager().getLaunchIntentForPackage(mPackageName);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
					return false;
				} else {
					return false;
				}
			}
		});
		} else {
			Preference use_camera2_pref = findPreference("preference_use_camera2");
			PreferenceCategory camera_category = (PreferenceCategory)findPreference("preference_category_camera_controls");
			camera_category.removePreference(use_camera2_pref);
		}
		
	//=================================================== SHARE PREFERENCE ===============================================
			final Preference pref_share = findPreference("preference_share");
			// Sends a plain-text share intent through the system chooser, with the store link
			// built from this app's package name.
			pref_share.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {	
				if(pref_share.getKey().equals("preference_share")) {
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
    			sendIntent.setType("text/plain");
				sendIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
    			sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Check this awesome camera app!"); 
				sendIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + package_name);
				startActivity(Intent.createChooser(sendIntent, "Share link!"));
					MyApplication.getInstance().trackEvent("Setting","BtnClick","user_share_app");
					return false;
				} else {
				return false;	
				}
			}
			});
			
	// ======================================================= CONTACT ME PREFERENCE ========================================
		final Preference contactPreference = findPreference("preference_contact");
		contactPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {	
			public boolean onPreferenceClick(Preference preference) {
				if(contactPreference.getKey().equals("preference_contact")) {
					MainActivity activity = (MainActivity)getActivity();
					String developerMail = getResources().getString(R.string.developer_mail);
        
					// The body is assembled as the device line followed by lines for SDK level,
					// language and camera API. For example: "My device : <maker> <model>", then
					// "Android SDK : <level>", then "Language : en", then "Support CameraAPI 2",
					// then two blank lines.
					String newLine = "\n";
					String camera_phrase = "Support CameraAPI 1";
					if(supports_camera2) {
						camera_phrase = "Support CameraAPI 2";
					}
		
					String androidSDK = newLine + "Android SDK : " + Build.VERSION.SDK_INT;
					String langu = newLine + "Language : " + Locale.getDefault().getLanguage();
					String cam_api = newLine + camera_phrase;
					String myDevice = "My device : " + Build.MANUFACTURER + " " + Build.MODEL;
		 
					// The mailto helper library builds the email intent, with the recipient and
					// app name taken from string resources.
					Intent intent = EmailIntentBuilder.from(activity)
								.to(developerMail)
								.subject("Feedback for " + getResources().getString(R.string.app_name))
		                        .body(myDevice + androidSDK + langu + cam_api + "\n" + "\n")
								.build();
					startActivity(intent);
					MyApplication.getInstance().trackEvent("Setting","BtnClick","user_contact_me");
					return false;
				} else {			
					return false;
				}
			}
		});
		
		final Preference deviceInfoPref = findPreference("preference_device_info");
		deviceInfoPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {	
			
			@Override
			
			public boolean onPreferenceClick(Preference preference) {
				if(deviceInfoPref.getKey().equals("preference_device_info")) {
				
				// The dialog text is built in one StringBuilder. The same builder is later copied
				// to the clipboard, so whatever is appended here is exactly what the user copies.
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
				
				alertDialogBuilder.setTitle(  getActivity().getResources().getString(R.string.preference_device_info));
				final StringBuilder sb = new StringBuilder();
				
				// These fallbacks remain if the package lookup throws, giving "UNKNOWN_VERSION
				// (-1)" in the text.
				String version = "UNKNOWN_VERSION";
				int version_code = -1;
				try {
					PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
					version = pInfo.versionName;
					version_code = pInfo.versionCode;
				}
				catch(PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				
				
				
				Log.d("Show Ad ",String.valueOf(showAd));
				// The app label is chosen by package name and ad flag. A package name different
				// from the comparison string always gets the pro label. A matching name gets the
				// lite label when ads are shown and the pro label otherwise.
				if(!package_name.equals("com.example.dslr.camera.professional")) {
					sb.append(getResources().getString(R.string.app_name_pro) + " V");
				} else {
					if(showAd) {
						sb.append(getResources().getString(R.string.app_name_lite) + " V");
					} else {
						sb.append(getResources().getString(R.string.app_name_pro) + " V");
					}
				}
				
				sb.append(version + " ("+version_code + ")");
				sb.append("\n");
				sb.append("\nby " + getResources().getString(R.string.developer_name));
				sb.append("\n");
				sb.append("\n");
				sb.append("\nYour Device :");
				sb.append("\n");
				sb.append(Build.MANUFACTURER);
				sb.append(" ");
				sb.append(Build.MODEL);
				sb.append("\nLanguage: ");
				sb.append(Locale.getDefault().getLanguage());
				
				{
		            // Reports the default display size in pixels as "width x height".
		            Point display_size = new Point();
		            getActivity().getWindowManager().getDefaultDisplay().getSize(display_size);

		            sb.append("\nDisplay size: ");
		            sb.append(display_size.x);
		            sb.append("x");
		            sb.append(display_size.y);
				}
				

		        sb.append("\nCamera API: ");
		        sb.append(camera_api);
		        sb.append("\n");
		        sb.append("\n");

				
				// The header is written only with Camera2 support, but the feature lines below are
				// checked regardless of it.
				if(supports_camera2) {
				sb.append("Supported Features : \n");
				}
				
				// A positive minimum focus distance is taken as manual focus support; 0 reported
				// or a missing key omits the line.
				if(minimum_focus_distance > 0.0f) {
					sb.append("Manual Focus\n");
				}
				
				if(supportsWhiteBalanceTemperature) {
					sb.append("Manual White Balance\n");
				}
				
				if(supports_iso_range) {
					sb.append("Manual ISO Range\n");
				}
				if(exposureTimeSupported) {
					sb.append("Manual Shutter Speed\n");
				}
				
				if(isRAW) {
					sb.append("Capture in RAW/DNG\n");
				}
				
	
				
				// Heights are indexed by the width array's length, so both resolution arrays must
				// be the same length. Each pair prints as, for example, "1920x1080".
				if( videoRecordRes_width != null && videoRecordRes_height != null ) {
					sb.append("\n\n");
					sb.append("Video resolutions:\n");
					
					for(int i=0;i<videoRecordRes_width.length;i++) {
					sb.append(videoRecordRes_width[i]);
					sb.append("x");
					sb.append(videoRecordRes_height[i] + "\n");
					
					}
				}

				if( imageResWidth != null && imageResHeight != null ) {
					sb.append("\n\n");
					sb.append("Photo Resolutions: \n");
					
					for(int i=0;i<imageResWidth.length;i++) {
					sb.append(imageResWidth[i]);
					sb.append("x");
					sb.append(imageResHeight[i]+"\n");
					
					}
				}

            sb.append("\n");
	            sb.append("\nFlash modes:\n");
	            // Each capability list is printed one value per line, or as "None" when the key is
	            // missing or the array is empty. The same pattern repeats for focus, colour
	            // effects, scene modes and white balance.
	            String [] flash_values = bundle.getStringArray("flash_values");
	            if( flash_values != null && flash_values.length > 0 ) {
	                for(int i=0;i<flash_values.length;i++) {
	                sb.append(flash_values[i]+"\n");
	            	}
	            }
	            else {
	                sb.append("None");
	            }
		        sb.append("\nFocus modes: \n");
		        String [] focus_values = bundle.getStringArray("focus_values");
		        if( focus_values != null && focus_values.length > 0 ) {
		        	for(int i=0;i<focus_values.length;i++) {
		            sb.append(focus_values[i]+"\n");
		        	}
		        }
		        else {
		            sb.append("None");
		        }
 
	            sb.append("\nColor effects: \n");
	            String [] color_effects = bundle.getStringArray("color_effects");
	            if( color_effects != null && color_effects.length > 0 ) {
	            	for(int i=0;i<color_effects.length;i++) {
	                sb.append(color_effects[i]+"\n");
	            	}
	            }
	            else {
	                sb.append("None");
	            }
	            sb.append("\nScene modes: \n");
	            String [] scene_modes = bundle.getStringArray("scene_modes");
	            if( scene_modes != null && scene_modes.length > 0 ) {
	            	for(int i=0;i<scene_modes.length;i++) {
	                sb.append(scene_modes[i]+"\n");
	            	}
	            }
	            else {
	                sb.append("None");
	            }
	            sb.append("\nWhite balances: \n");
	            String [] white_balances = bundle.getStringArray("white_balances");
	            if( white_balances != null && white_balances.length > 0 ) {
	            	for(int i=0;i<white_balances.length;i++) {
	                sb.append(white_balances[i]+"\n");
	            	}
	            }
	            else {
	                sb.append("None");
	            }
			
	            sb.append("\nAnti-Shake : ");
	            sb.append(supports_auto_stabilise ? getString(R.string.about_available) : getString(R.string.about_not_available));
	            sb.append("\nFace detection : ");
				sb.append(faceDetectionSupported ? getString(R.string.about_available) : getString(R.string.about_not_available));

				
	            sb.append("\nVideo Stabilization : ");
	            sb.append(supports_video_stabilization ? getString(R.string.about_available) : getString(R.string.about_not_available));
	            

	            String last_video_error = prefs.getString("last_video_error", "");

				// A stored video error is shown only when it is non-empty; the default is an empty
				// string, so no line appears until one is saved.
				if(last_video_error.length() > 0) {            
					sb.append("\nLast video error: "); 
					sb.append(last_video_error);
				}
	        //iso
	            sb.append("\nISOs: ");
				String [] isos = bundle.getStringArray("isos");

				// ISOs are comma-joined on one line, with the separator added before every item
				// except the first. For example, {"100","200","400"} gives "100, 200, 400".
				if( isos != null && isos.length > 0 ) {
					for(int i=0;i<isos.length;i++) {
					if( i > 0 ){
						sb.append(", ");
					}
					sb.append(isos[i]);
					}

	            }
	            else {
	                sb.append("None");
	            }

				String iso_key = bundle.getString("iso_key");
	            if( iso_key != null ) {
	                sb.append("\nISO key: ");
	                sb.append(iso_key);
	            }

	            alertDialogBuilder.setMessage(sb);
		        alertDialogBuilder.setPositiveButton(android.R.string.ok, null);
		        // The negative button copies the full dialog text as a plain-text clip, with the
		        // given label as the clip description.
		        alertDialogBuilder.setNegativeButton(R.string.about_copy_to_clipboard, new AlertDialog.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {

		                ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
						clipboard.setPrimaryClip(ClipData.newPlainText("My device info :\n", sb));
					}
				});
				
		        alertDialogBuilder.show();
				return false;
				} else {
				return false;	
				}
			}
			
		});	
		
		// The Storage Access Framework option depends on the API 21 folder-tree picker, so it is
		// removed on earlier releases.
		if( Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ) {
			Preference pref = findPreference("preference_using_saf");
			PreferenceCategory camera_category = (PreferenceCategory)findPreference("preference_category_camera_controls");
			camera_category.removePreference(pref);
		}else {
			// handle from API 21
			final Preference pref = findPreference("preference_using_saf");	

			pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {		
			
				// The chooser opens only when the stored SAF flag is true at click time; otherwise
				// the click does nothing beyond the preference's own toggle.
				if(pref.getKey().equals("preference_using_saf") && prefs.getBoolean(PreferenceKeys.getUsingSAFPreferenceKey(),false)){
					MainActivity mActivity = (MainActivity)getActivity();

					Toast.makeText(mActivity, R.string.saf_select_save_location, Toast.LENGTH_SHORT).show();

                    mActivity.openFolderChooserDialogSAF(true);
					
				} 
					return false;
				}
			});
		}
		
	}
	
	/**
	 * Fills a list preference with parallel value and label arrays and selects the stored value,
	 * or the given default when nothing is stored. When the values are null or empty, the
	 * preference is instead removed from the named group, which must be its direct parent for the
	 * removal to find it.
	 */
	private void populateListPreference(String [] values, String [] entries, String key, String default_value, String category) {
		if( values != null && values.length > 0 ) {
			ListPreference pref = (ListPreference)findPreference(key);
    		pref.setEntries(entries);
    		pref.setEntryValues(values);
    		pref.setValue( PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(key, default_value) );
		}
		else {
			Preference pref = findPreference(key);
			PreferenceGroup camera_category = (PreferenceGroup)findPreference(category);
			camera_category.removePreference(pref);
		}
	}

	@Override
    public void onResume() {
        super.onResume();

        // The styled-attributes array is a pooled resource and must be recycled after it is read.
        // The background itself comes from the app's primary colour resource.
        TypedArray a = getActivity().getTheme().obtainStyledAttributes(new int[]{android.R.attr.colorBackground});
        a.getColor(0, Color.BLACK); // 0xff000000 fallback

        View v = getView();
        v.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        a.recycle();
        
		// Registration happens on every resume and is undone only in onDestroy, so the listener
		// stays active while the fragment is paused.
		PreferenceManager.getDefaultSharedPreferences(getActivity()).registerOnSharedPreferenceChangeListener(this);
	}
	
    @Override
    public void onPause() {
        super.onPause();
    }
    
    /**
     * Keeps on-screen two-state widgets in step with values written by other code. Keys with no
     * preference on this screen return null, which fails the instanceof test and is ignored.
     */
    @Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
    	// need to update twostate prefs when they change
        Preference pref = findPreference(key);
        if( pref instanceof TwoStatePreference ) {
        	TwoStatePreference twostate_pref = (TwoStatePreference)pref;
			// The true default applies only if the key has just been removed. For example, another
			// component storing false for a switch key unchecks that switch here.
			twostate_pref.setChecked( sharedPreferences.getBoolean(key, true) );
		}
	}

    @Override
    public void onDestroy() {
    	super.onDestroy();
    	// Assumes the screen's SharedPreferences is the same default file that onResume registered
    	// with, so the same listener is removed.
    	getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }


    /**
     * The dialog subclass is static and nested so the framework can recreate it. It forwards the
     * chosen folder to the activity before normal dismissal runs.
     */
    public static class SaveFolderChooserDialog extends FolderChooserDialog {
        @Override
        public void onDismiss(DialogInterface dialog) {
            ((MainActivity) getActivity()).updateSaveFolder(getChosenFolder());
            super.onDismiss(dialog);
        }
    }
}
