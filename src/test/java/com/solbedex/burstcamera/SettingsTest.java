/*
 * Opens the settings screen from the camera and checks which entries appear for the current camera
 * and how switches add or remove dependent entries and write related keys. It also checks what
 * clicking an entry starts: share and mail intents, folder pickers, the device information dialog
 * and the upgrade panel. Entries are clicked through the preference screen's root adapter at their
 * key's position, and activity results are fed back through the activity's shadow. Booleans are
 * read back with the opposite default, so a key that was never written cannot pass.
 */
package com.solbedex.burstcamera;

import android.content.Intent;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land")
public class SettingsTest {

	/**
	 * The settings button adds the fragment under a known tag; Screen.click idles the looper so
	 * the transaction is committed before the lookup.
	 */
	private PreferenceFragment open(MainActivity activity) {
		Screen.click(activity, R.id.settings);
		return (PreferenceFragment) activity.getFragmentManager().findFragmentByTag("PREFERENCE_FRAGMENT");
	}

	/**
	 * Clicks the entry at its adapter position as the list would, passing null views and an id of
	 * 0.
	 */
	private void clickEntry(PreferenceFragment settings, String key) {
		settings.getPreferenceScreen().onItemClick(null, null, indexOf(settings, key), 0);
	}

	/**
	 * Linear search of the root adapter; a missing key fails the test with the key as the message.
	 */
	private static int indexOf(PreferenceFragment settings, String key) {
		android.widget.ListAdapter adapter = settings.getPreferenceScreen().getRootAdapter();
		for(int i = 0; i < adapter.getCount(); i++) {
			if( key.equals(((android.preference.Preference) adapter.getItem(i)).getKey()) )
				return i;
		}
		throw new AssertionError(key);
	}

	@Test
	public void opensFromTheCameraAndBackClosesIt() {
		MainActivity activity = Screen.start().get();
		PreferenceFragment settings = open(activity);
		assertNotNull(settings);
		// One hundred quality entries are expected, and the camera2 and rating entries are left
		// out.
		assertEquals(100, ((ListPreference) settings.findPreference("preference_quality")).getEntries().length);
		assertNull(settings.findPreference("preference_use_camera2"));
		assertNull(settings.findPreference("preference_rate"));
		assertNotNull(settings.findPreference("preference_antibanding"));
		// Entry 1 of the antibanding list reads 50 Hz.
		assertEquals("50 Hz", ((ListPreference) settings.findPreference("preference_antibanding")).getEntries()[1]);
		Screen.prefs().edit().putString("preference_color_effect", "sepia").apply();
		activity.onBackPressed();
		assertNull(activity.getFragmentManager().findFragmentByTag("PREFERENCE_FRAGMENT"));
		// The colour effect was changed while settings were open, and after back removes the
		// fragment the camera carries sepia, so stored values are taken up once settings close.
		assertEquals("sepia", Screen.camera(activity).getParameters().getColorEffect());
	}

	@Test
	public void frontCameraLacksFaceDetectionShutterSoundAndAntibanding() {
		MainActivity activity = Screen.start().get();
		// On camera 1 the face detection, shutter sound and antibanding entries are removed.
		Screen.click(activity, R.id.switch_camera);
		PreferenceFragment settings = open(activity);
		assertNull(settings.findPreference("preference_face_detection"));
		assertNull(settings.findPreference("preference_shutter_sound"));
		assertNull(settings.findPreference("preference_antibanding"));
	}

	@Test
	public void stampSwitchShowsTheCategoryAndWritesTheStamp() {
		MainActivity activity = Screen.start().get();
		PreferenceFragment settings = open(activity);
		assertNull(settings.findPreference("preference_stamp_dateformat"));
		// Calling the change listener directly stands for flipping the stamp switch: the date
		// format entry appears and the stamp preference gets its yes value.
		settings.findPreference("preference_stamp_enable").getOnPreferenceChangeListener().onPreferenceChange(settings.findPreference("preference_stamp_enable"), true);
		assertNotNull(settings.findPreference("preference_stamp_dateformat"));
		assertEquals("preference_stamp_yes", Screen.prefs().getString("preference_stamp", null));
	}

	@Test
	public void shareStartsAChooserWithTheStoreLink() {
		MainActivity activity = Screen.start().get();
		clickEntry(open(activity), "preference_share");
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The shared text must contain the package name.
		assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).contains("com.solbedex.burstcamera"));
	}

	@Test
	public void upgradePanelFollowsThePoints() {
		// 300 points is less than the 700 shown on the redeem button, so redeeming only shows a
		// toast; with no rewarded video available, watching ads also shows a toast, and the count
		// stays 300.
		Screen.prefs().edit().putLong("points_count", 300).apply();
		MainActivity activity = Screen.start().get();
		clickEntry(open(activity), "preference_upgrade");
		assertEquals(View.VISIBLE, activity.findViewById(R.id.buy_pro_layout).getVisibility());
		assertEquals("700 pts", ((TextView) activity.findViewById(R.id.redeem_btn)).getText().toString());
		Screen.click(activity, R.id.redeem_btn);
		assertEquals(activity.getString(R.string.txt_you_dont_have_enough_point), ShadowToast.getTextOfLatestToast());
		Screen.click(activity, R.id.btn_watch_ads);
		assertEquals(activity.getString(R.string.no_rewarded_video), ShadowToast.getTextOfLatestToast());
		assertEquals(300, Screen.prefs().getLong("points_count", 0));
	}

	@Test
	public void redeemingSevenHundredPointsTurnsAdsOff() {
		Screen.prefs().edit().putLong("points_count", 750).apply();
		MainActivity activity = Screen.start().get();
		clickEntry(open(activity), "preference_upgrade");
		Screen.click(activity, R.id.redeem_btn);
		// 750 − 700 leaves 50 points. Redeeming also turns ads off, removes the ad key and hides
		// the panel.
		assertEquals(50, Screen.prefs().getLong("points_count", 0));
		assertFalse(Screen.prefs().getBoolean(PreferenceKeys.getShowAdPreferenceKey(), true));
		assertFalse(Screen.prefs().contains(AdPrefKeys.getAdKey()));
		assertEquals(View.GONE, activity.findViewById(R.id.buy_pro_layout).getVisibility());
	}

	@Test
	public void safCancelledWithoutAFolderTurnsSafOff() {
		Screen.prefs().edit().putBoolean(PreferenceKeys.getUsingSAFPreferenceKey(), true).apply();
		MainActivity activity = Screen.start().get();
		clickEntry(open(activity), "preference_save_location");
		Intent picker = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
		// Cancelling the folder picker while no folder is kept turns SAF off.
		shadowOf(activity).receiveResult(picker, android.app.Activity.RESULT_CANCELED, null);
		assertFalse(Screen.prefs().getBoolean(PreferenceKeys.getUsingSAFPreferenceKey(), true));
	}

	@Test
	public void switchesShowAndClearTheirOptions() {
		Screen.prefs().edit().putBoolean("limited_video", true).putBoolean("preference_enable_location", true).putBoolean("preference_location", true).apply();
		MainActivity activity = Screen.start().get();
		PreferenceFragment settings = open(activity);
		// With limited video set, the maximum-duration list has four entries.
		assertEquals(4, ((ListPreference) settings.findPreference("preference_video_max_duration")).getEntries().length);
		android.preference.SwitchPreference location = (android.preference.SwitchPreference) settings.findPreference("preference_enable_location");
		// Turning location off removes the require-location entry and clears the stored location
		// flag.
		location.getOnPreferenceChangeListener().onPreferenceChange(location, false);
		assertNull(settings.findPreference("preference_require_location"));
		assertFalse(Screen.prefs().getBoolean("preference_location", true));
		android.preference.SwitchPreference audio = (android.preference.SwitchPreference) settings.findPreference("preference_record_audio");
		// Turning audio off removes the audio source entry.
		audio.getOnPreferenceChangeListener().onPreferenceChange(audio, false);
		assertNull(settings.findPreference("preference_record_audio_src"));
		Screen.prefs().edit().putBoolean("preference_shutter_sound", false).apply();
		// A value written straight to preferences shows up in the switch's checked state.
		assertFalse(((android.preference.SwitchPreference) settings.findPreference("preference_shutter_sound")).isChecked());
	}

	@Test
	public void stampTextSummaryFollowsTheText() {
		Screen.prefs().edit().putBoolean("preference_stamp_enable", true).apply();
		MainActivity activity = Screen.start().get();
		android.preference.Preference text = open(activity).findPreference("preference_textstamp");
		// Any text becomes the summary, and empty text brings back the default summary string.
		text.getOnPreferenceChangeListener().onPreferenceChange(text, "Holiday");
		assertEquals("Holiday", text.getSummary());
		text.getOnPreferenceChangeListener().onPreferenceChange(text, "");
		assertEquals(activity.getString(R.string.preference_textstamp_summary), text.getSummary());
	}

	@Test
	public void folderChooserGoesIntoAndUpAndTheChoiceIsUsed() throws Exception {
		MainActivity activity = Screen.start().get();
		java.io.File base = activity.getApplicationInterface().getStorageUtils().getSaveFolder();
		// A subfolder is made under the current save folder so the chooser has an entry to list.
		new java.io.File(base, "Trips").mkdirs();
		clickEntry(open(activity), "preference_save_location");
		shadowOf(android.os.Looper.getMainLooper()).idle();
		android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		java.util.List<View> lists = new java.util.ArrayList<>();
		Screen.collect(dialog.getWindow().getDecorView(), android.widget.ListView.class, lists);
		// The first ListView in the dialog is the folder list, and its row 1 is Trips.
		android.widget.ListView list = (android.widget.ListView) lists.get(0);
		assertEquals("Trips", list.getAdapter().getItem(1));
		// Entering Trips leaves a single row. The test then clicks row 0, which must lead back up,
		// because the next click on row 1 picks Trips again.
		list.performItemClick(null, 1, 1);
		assertEquals(1, list.getAdapter().getCount());
		list.performItemClick(null, 0, 0);
		list.performItemClick(null, 1, 1);
		// The positive button makes the folder being shown the save folder.
		Screen.press(dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE));
		assertEquals(new java.io.File(base, "Trips"), activity.getApplicationInterface().getStorageUtils().getSaveFolder());
	}

	@Test
	public void safFolderChosenIsKeptAndTurningSafOnOpensThePicker() {
		MainActivity activity = Screen.start().get();
		clickEntry(open(activity), "preference_using_saf");
		// Turning SAF on shows a prompt toast and opens the tree picker; the tree URI returned
		// with OK is then kept.
		assertEquals(activity.getString(R.string.saf_select_save_location), ShadowToast.getTextOfLatestToast());
		Intent picker = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
		android.net.Uri tree = android.net.Uri.parse("content://com.android.externalstorage.documents/tree/primary%3APhotos");
		shadowOf(activity).receiveResult(picker, android.app.Activity.RESULT_OK, new Intent().setData(tree));
		assertEquals(tree, activity.getApplicationInterface().getStorageUtils().getTreeUri());
		// A later cancel leaves SAF on because a folder is already kept.
		shadowOf(activity).receiveResult(picker, android.app.Activity.RESULT_CANCELED, null);
		assertTrue(Screen.prefs().getBoolean(PreferenceKeys.getUsingSAFPreferenceKey(), false));
	}

	@Test
	public void deviceInformationIsShownAndCopied() {
		MainActivity activity = Screen.start().get();
		clickEntry(open(activity), "preference_device_info");
		android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		String text = shadowOf(dialog).getMessage().toString();
		assertTrue(text.contains("Camera API: Camera API 1"));
		// The message lists the camera API, photo sizes, flash modes and ISOs, with sizes and
		// flash modes each starting on a new line.
		assertTrue(text.contains("Photo Resolutions: \n2048x1536"));
		assertTrue(text.contains("Flash modes:\nflash_off"));
		assertTrue(text.contains("ISOs: auto, 100, 200, 400, 800"));
		// The negative button copies the whole message to the clipboard.
		Screen.press(dialog.getButton(android.content.DialogInterface.BUTTON_NEGATIVE));
		android.content.ClipboardManager clipboard = (android.content.ClipboardManager) activity.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
		assertEquals(text, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void contactStartsTheEmailWithTheDeviceLines() {
		MainActivity activity = Screen.start().get();
		clickEntry(open(activity), "preference_contact");
		Intent mail = shadowOf(activity).getNextStartedActivity();
		assertTrue(mail.getData().toString().startsWith("mailto:" + activity.getString(R.string.developer_mail)));
		// The device lines may land in the mailto URI, percent-encoded, or in the text extra;
		// either one passes.
		assertTrue(mail.getData().toString().contains("Support%20CameraAPI%201") || mail.getStringExtra(Intent.EXTRA_TEXT).contains("Support CameraAPI 1"));
	}

	@Test
	public void paymentOpensTheStoreAndNotNowHidesThePanel() {
		MainActivity activity = Screen.start().get();
		PreferenceFragment settings = open(activity);
		clickEntry(settings, "preference_upgrade");
		// Not now hides the panel, so the panel is opened again before the payment check.
		Screen.click(activity, R.id.txt_cancel_buy);
		assertEquals(View.GONE, activity.findViewById(R.id.buy_pro_layout).getVisibility());
		clickEntry(settings, "preference_upgrade");
		Screen.click(activity, R.id.payment_btn);
		// Payment starts a view intent, hides the panel and logs both events under the
		// MyApplication tag.
		assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
		assertEquals(View.GONE, activity.findViewById(R.id.buy_pro_layout).getVisibility());
		assertTrue(logged("single_payment_clicked") && logged("get_pro_version"));
	}

	private static boolean logged(String label) {
		// Matches the end of each message logged under the tag MyApplication.
		for(org.robolectric.shadows.ShadowLog.LogItem item : org.robolectric.shadows.ShadowLog.getLogsForTag("MyApplication")) {
			if( item.msg.endsWith(label) )
				return true;
		}
		return false;
	}

	@Test
	public void bannerIsRequestedOnlyWhileTheAdKeyIsPresent() {
		MainActivity activity = Screen.start().get();
		PreferenceFragment settings = open(activity);
		android.view.ViewGroup list = new android.widget.FrameLayout(activity);
		// Binds the banner entry's view into a throwaway parent; the ad view stays gone, and at
		// least one line is logged under AdView.
		View banner = settings.findPreference("preference_ad_banner").getView(null, list);
		assertEquals(View.GONE, banner.findViewById(R.id.adView).getVisibility());
		int requests = org.robolectric.shadows.ShadowLog.getLogsForTag("AdView").size();
		assertTrue(requests > 0);
		Screen.prefs().edit().remove(AdPrefKeys.getAdKey()).apply();
		// With the ad key removed, binding again logs nothing more under AdView, so no new request
		// is made.
		settings.findPreference("preference_ad_banner").getView(null, list);
		assertEquals(requests, org.robolectric.shadows.ShadowLog.getLogsForTag("AdView").size());
	}
}
