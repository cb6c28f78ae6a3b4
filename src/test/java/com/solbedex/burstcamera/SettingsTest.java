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

	private PreferenceFragment open(MainActivity activity) {
		Screen.click(activity, R.id.settings);
		return (PreferenceFragment) activity.getFragmentManager().findFragmentByTag("PREFERENCE_FRAGMENT");
	}

	private void clickEntry(PreferenceFragment settings, String key) {
		settings.getPreferenceScreen().onItemClick(null, null, indexOf(settings, key), 0);
	}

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
		assertEquals(100, ((ListPreference) settings.findPreference("preference_quality")).getEntries().length);
		assertNull(settings.findPreference("preference_use_camera2"));
		assertNull(settings.findPreference("preference_rate"));
		assertNotNull(settings.findPreference("preference_antibanding"));
		assertEquals("50 Hz", ((ListPreference) settings.findPreference("preference_antibanding")).getEntries()[1]);
		activity.onBackPressed();
		assertNull(activity.getFragmentManager().findFragmentByTag("PREFERENCE_FRAGMENT"));
	}

	@Test
	public void frontCameraLacksFaceDetectionShutterSoundAndAntibanding() {
		MainActivity activity = Screen.start().get();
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
		assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).contains("com.solbedex.burstcamera"));
	}

	@Test
	public void upgradePanelFollowsThePoints() {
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
		shadowOf(activity).receiveResult(picker, android.app.Activity.RESULT_CANCELED, null);
		assertFalse(Screen.prefs().getBoolean(PreferenceKeys.getUsingSAFPreferenceKey(), true));
	}
}
