/*
 * Tests the settings screen opened from the main screen's footer button, and the download-updates
 * screen opened from settings, with a server held by a class rule. Each test resets singletons,
 * sets Spain as the country, builds the database, loads radars into the shared TrafficRadars
 * instance and sets up the main activity. openSettings clicks the footer button, pauses the main
 * screen and builds the settings activity from the started intent. Changes go through the
 * preference objects so their listeners run, and their effects are read back from
 * SystemConfiguration and TrafficRadars.
 */
package radar.gps.free.gratis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import radar.gps.free.gratis.model.DBUtils;
import radar.gps.free.gratis.model.TrafficRadars;
import radar.gps.free.gratis.model.dao.Radar;
import radar.gps.free.gratis.preferences.Preferences;
import radar.gps.free.gratis.preferences.SystemConfiguration;
import radar.gps.free.gratis.remote.UpdateLoader;

import radares.moviles.fijos.gratis.R;

/**
 * The settings screen and the download-updates screen, opened from the main screen's settings
 * button, against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@ClassRule
	public static final Harness.StubServer SERVER = new Harness.StubServer();
	private Application app;
	private TrafficRadars tr;
	/**
	 * Kept as a controller so a test can resume the main screen after a language change.
	 */
	private ActivityController<MainActivity> main;

	@Before
	public void setUp() throws Exception {
		Harness.resetSingletons();
		app = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("select_country", "es").commit();
		new DBUtils(app).setupDatabase();
		tr = TrafficRadars.getInstance(app);
		tr.loadRadars();
		main = Robolectric.buildActivity(MainActivity.class).setup();
	}

	/** Taps a footer button or a preference and returns the screen it starts. */
	private Intent tap(Activity from, int buttonId) {
		from.findViewById(buttonId).performClick();
		// The started intent is returned, not launched; the caller builds the activity from it.
		return shadowOf(from).getNextStartedActivity();
	}

	private Preferences openSettings() {
		Intent intent = tap(main.get(), R.id.btn_footer_settings);
		// The main screen is paused while settings are open, so a later resume can react to
		// changes made there.
		main.pause();
		return Robolectric.buildActivity(Preferences.class, intent).setup().get();
	}

	private Intent click(Preferences settings, String key) {
		Preference preference = settings.findPreference(key);
		// The click listener is called directly, as a tap would call it, and the intent it started
		// is returned.
		preference.getOnPreferenceClickListener().onPreferenceClick(preference);
		return shadowOf(settings).getNextStartedActivity();
	}

	@Test
	public void settingsOpenWithTheDatabaseCountriesAndTheConfiguredChoices() throws Exception {
		// France's file is downloaded and stored, so the database holds es and fr before settings
		// open.
		tr.updateRadars(UpdateLoader.getInstance().downloadCountryData("https://files.example/kml/fr.kml",
				tr.getRadarTypes()), "fr");
		Preferences settings = openSettings();
		ListPreference country = (ListPreference) settings.findPreference("select_country");
		// The country choices come from the database, es then fr, while the value stays the
		// configured es.
		assertArrayEquals(new CharSequence[] { "es", "fr" }, country.getEntryValues());
		assertEquals("es", country.getValue());
		assertEquals("en", ((ListPreference) settings.findPreference("language")).getValue());
		assertEquals(MoreAppsActivity.class.getName(), click(settings, "more_apps").getComponent().getClassName());
	}

	@Test
	public void eachChangeReachesTheRunningApp() throws Exception {
		tr.updateRadars(UpdateLoader.getInstance().downloadCountryData("https://files.example/kml/fr.kml",
				tr.getRadarTypes()), "fr");
		Preferences settings = openSettings();
		SystemConfiguration conf = SystemConfiguration.getInstance(app);

		((ListPreference) settings.findPreference("radius")).setValue("1000");
		// setValue fires the change listener, so the 1000 radius reaches SystemConfiguration at
		// once.
		assertEquals(1000f, conf.getRadius(), 0);
		((ListPreference) settings.findPreference("select_country")).setValue("fr");
		// Picking fr reloads the radars for that country: its file holds eight.
		assertEquals("that country's radars are loaded", 8, tr.getRadars().size());
		Radar fixed = tr.getRadars().get(0);
		// The first French radar gives no alert by default, but does once alert_always is checked.
		assertFalse(conf.alertOnRadar(fixed));
		((CheckBoxPreference) settings.findPreference("alert_always")).setChecked(true);
		assertTrue(conf.alertOnRadar(fixed));
		((CheckBoxPreference) settings.findPreference("icon_map")).setChecked(false);
		assertFalse(conf.isShowMapIcon());
		((CheckBoxPreference) settings.findPreference("update_auto")).setChecked(false);
		assertFalse(conf.isUpdateAuto());

		// Robolectric resolves no ringtone title, so only the default-sound text can be seen.
		Preference ringtone = settings.findPreference("speed_ringtone_value");
		// The summary is cleared first so the check sees the text the listener writes, not one
		// left from setup.
		ringtone.setSummary(null);
		// An empty ringtone value is passed, which the listener shows as the default notification
		// sound.
		ringtone.getOnPreferenceChangeListener().onPreferenceChange(ringtone, "");
		assertEquals(app.getString(R.string.txt_default_notification_sound), ringtone.getSummary());
	}

	@Test
	public void anotherLanguageReopensSettingsAndThenTheMainScreenInIt() {
		Preferences settings = openSettings();
		((ListPreference) settings.findPreference("language")).setValue("es");
		// Choosing another language finishes settings and starts them again in that language.
		assertTrue(settings.isFinishing());
		Preferences reopened = Robolectric.buildActivity(Preferences.class,
				shadowOf(settings).getNextStartedActivity()).setup().get();
		assertEquals("Radio de aviso", reopened.findPreference("radius").getTitle());
		assertEquals("es", app.getResources().getConfiguration().locale.getLanguage());

		// On resume the main screen finishes and starts a new copy of itself in Spanish, after
		// which no language change is pending.
		main.resume();
		assertTrue("main screen restarts", main.get().isFinishing());
		MainActivity restarted = Robolectric.buildActivity(MainActivity.class,
				shadowOf(main.get()).getNextStartedActivity()).setup().get();
		assertEquals("Sin radar", ((TextView) restarted.findViewById(R.id.txt_main_radar_status)).getText());
		assertFalse(SystemConfiguration.getInstance(app).isPendingLanguageChange());
	}

	@Test
	public void downloadUpdatesListsNewerCountriesAndDownloadsTheChecked() throws Exception {
		Intent intent = click(openSettings(), "download_updates");
		DownloadUpdatesActivity updates = Robolectric.buildActivity(DownloadUpdatesActivity.class, intent)
				.setup().get();
		ListView list = updates.getListView();
		// The adapter is only set once the update check returns, so the test waits for it.
		Harness.waitFor(() -> list.getAdapter() != null);
		// Both countries the server lists are offered, since neither has been downloaded yet.
		assertEquals(2, list.getCount());

		updates.findViewById(R.id.btn_download_ok).performClick();
		// OK with nothing checked only shows a toast.
		assertEquals("No update selected", ShadowToast.getTextOfLatestToast());

		// Checking row 1 and pressing OK downloads it; that country then leaves the list and
		// España stays.
		shadowOf(list).performItemClick(1);
		updates.findViewById(R.id.btn_download_ok).performClick();
		Harness.waitFor(() -> list.getCount() == 1);
		assertEquals(app.getString(R.string.txt_data_updated_successfully), ShadowToast.getTextOfLatestToast());
		assertEquals("España", list.getItemAtPosition(0));

		updates.findViewById(R.id.btn_download_cancel).performClick();
		assertTrue(updates.isFinishing());
	}
}
