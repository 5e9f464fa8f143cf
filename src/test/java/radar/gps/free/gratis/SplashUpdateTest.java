/*
 * Tests the update check the splash screen runs at start against the server held by the class
 * rule, plus the release-date comparison and KML parsing behind it. When a country is newer than
 * its saved release, the splash screen shows a multi-choice dialog. OK downloads the checked
 * countries behind a progress dialog and then opens the main screen; Cancel or an empty choice
 * opens it at once. With nothing newer, the main screen opens after the splash delay with no
 * dialog. Each test first resets singletons and sets Spain as the country.
 */
package radar.gps.free.gratis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.widget.ListView;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import radar.gps.free.gratis.model.DBUtils;
import radar.gps.free.gratis.model.TrafficRadars;
import radar.gps.free.gratis.model.UpdateItem;
import radar.gps.free.gratis.model.dao.Radar;
import radar.gps.free.gratis.preferences.SystemConfiguration;
import radar.gps.free.gratis.remote.UpdateLoader;

/**
 * The update check at start, against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashUpdateTest {

	@ClassRule
	public static final Harness.StubServer SERVER = new Harness.StubServer();
	private Application app;
	/**
	 * Set by each test so waitForMainScreen reads that activity's started intents.
	 */
	private SplashScreenActivity splash;

	@Before
	public void setUp() throws Exception {
		Harness.resetSingletons();
		app = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("select_country", "es").commit();
	}

	private AlertDialog startAndWaitForDialog() throws Exception {
		splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		// The dialog follows the background check, so the test waits for an AlertDialog to be the
		// latest one.
		Harness.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private void waitForMainScreen() throws Exception {
		// Peeking leaves the intent in place for the assertion to take.
		Harness.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
		assertEquals(MainActivity.class.getName(),
				shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void okDownloadsTheCheckedCountriesAndOpensTheMainScreen() throws Exception {
		AlertDialog dialog = startAndWaitForDialog();
		ListView list = (ListView) dialog.findViewById(android.R.id.list);
		// Both countries are newer; the configured España is listed first and pre-checked, France
		// is not.
		assertEquals(2, list.getCount());
		assertEquals("España", list.getItemAtPosition(0));
		assertTrue("configured country checked", list.isItemChecked(0));
		assertFalse(list.isItemChecked(1));

		// Checking France means both España and France are downloaded.
		shadowOf(list).performItemClick(1);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForMainScreen();

		ProgressDialog progress = null;
		// The last ProgressDialog shown is kept; its message names the last country fetched.
		for (Dialog shown : ShadowDialog.getShownDialogs()) {
			if (shown instanceof ProgressDialog) {
				progress = (ProgressDialog) shown;
			}
		}
		assertEquals("Downloading France…", shadowOf(progress).getMessage().toString());
		TrafficRadars tr = TrafficRadars.getInstance(app);
		// Only the configured country's eight radars are in memory, all from country id 1.
		assertEquals("the configured country's radars are loaded", 8, tr.getRadars().size());
		assertEquals(1L, tr.getRadars().get(0).getCountryId());
		assertEquals("the new country is listed", 2, tr.getCountries().size());
		// Both release dates were saved, so no update is offered any more.
		assertTrue("both dates stored", SystemConfiguration.getInstance(app)
				.getAvailableUpdates(UpdateLoader.getInstance().downloadUpdates()).isEmpty());
	}

	@Test
	public void cancelOrAnEmptySelectionOpensTheMainScreenAtOnceWithoutDownloading() throws Exception {
		startAndWaitForDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Idling the main looper runs the dismissal handling before the wait for the started
		// intent.
		ShadowLooper.idleMainLooper();
		waitForMainScreen();

		AlertDialog dialog = startAndWaitForDialog();
		// Clicking row 0 unchecks the pre-checked España, leaving nothing checked, so OK acts like
		// Cancel.
		shadowOf((ListView) dialog.findViewById(android.R.id.list)).performItemClick(0);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		waitForMainScreen();

		// Neither path downloaded anything: no radars are loaded and both countries are still
		// offered.
		assertTrue(TrafficRadars.getInstance(app).getRadars().isEmpty());
		assertEquals(2, SystemConfiguration.getInstance(app)
				.getAvailableUpdates(UpdateLoader.getInstance().downloadUpdates()).size());
	}

	@Test
	public void aRecreatedSplashScreenAsksAgainInOneDialog() throws Exception {
		ActivityController<SplashScreenActivity> c = Robolectric.buildActivity(SplashScreenActivity.class).setup();
		Harness.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		Dialog first = ShadowDialog.getLatestDialog();
		c.recreate();
		splash = c.get();
		// Waits for the recreated screen's dialog to be the latest, then counts dialogs still
		// showing: exactly one.
		Harness.waitFor(() -> ShadowDialog.getLatestDialog() != first);
		int showing = 0;
		for (Dialog shown : ShadowDialog.getShownDialogs()) {
			showing += shown.isShowing() ? 1 : 0;
		}
		assertEquals(1, showing);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		waitForMainScreen();
	}

	@Test
	public void withNothingNewerTheMainScreenOpensAfterTheSplashDelay() throws Exception {
		SystemConfiguration conf = SystemConfiguration.getInstance(app);
		// Saving every listed country's release leaves nothing newer, so no dialog is shown.
		for (UpdateItem item : UpdateLoader.getInstance().downloadUpdates()) {
			conf.saveCountryMetadata(item);
		}
		splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		// The check task is read by reflection so the test can wait for it to finish before timing
		// the delay.
		Field task = SplashScreenActivity.class.getDeclaredField("taskDownloadUpdates");
		task.setAccessible(true);
		Harness.waitFor(() -> ((AsyncTask<?, ?, ?>) task.get(splash)).getStatus() == AsyncTask.Status.FINISHED);
		// With the task done, 1499 ms of looper time opens nothing and one more ms opens the main
		// screen, so the delay is 1500 ms.
		ShadowLooper.idleMainLooper(1499, TimeUnit.MILLISECONDS);
		assertNull(shadowOf(splash).peekNextStartedActivity());
		ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
		waitForMainScreen();
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void aCountryIsOfferedOnlyWhileItsReleaseIsNewerThanTheSavedOne() {
		SystemConfiguration conf = SystemConfiguration.getInstance(app);
		// es is saved at 2000: an equal release is not offered, France with nothing saved is, and
		// 2001 offers both.
		conf.saveCountryMetadata(new UpdateItem("https://files.example/kml/es.kml", "España", "es", 2000));
		ArrayList<UpdateItem> items = new ArrayList<UpdateItem>();
		items.add(new UpdateItem("u", "España", "es", 2000));
		items.add(new UpdateItem("u", "France", "fr", 1));
		assertEquals(1, conf.getAvailableUpdates(items).size());
		assertEquals("fr", conf.getAvailableUpdates(items).get(0).getCountryCode());
		items.set(0, new UpdateItem("u", "España", "es", 2001));
		assertEquals(2, conf.getAvailableUpdates(items).size());
	}

	@Test
	public void kmlStylesMapToTheTypesThatTypeRadarFactoryNames() throws Exception {
		// Reset again and the database built, since the parser needs the radar types from the
		// database.
		Harness.resetSingletons();
		new DBUtils(app).setupDatabase();
		ArrayList<Radar> radars = UpdateLoader.getInstance().downloadCountryData(
				"https://files.example/kml/es.kml", TrafficRadars.getInstance(app).getRadarTypes());
		// es.kml: four fixed (SCDB_NNkmh), a section and a tunnel, two traffic lights
		long[] types = { 10, 10, 10, 10, 6, 6, 9, 9 };
		// Both arrays follow the file's placemark order, so the parser must keep that order.
		int[] speeds = { 120, 100, 90, 80, 60, 80, 50, 50 };
		assertEquals(types.length, radars.size());
		for (int i = 0; i < types.length; i++) {
			assertEquals(types[i], radars.get(i).getTypeRadarId());
			assertEquals(speeds[i], radars.get(i).getSpeed().intValue());
		}
		// Coordinates are compared to 1e-9 for the first fixed radar and the first traffic light,
		// so they must survive parsing unchanged.
		assertEquals(40.5000, radars.get(0).getLatitude(), 1e-9);
		assertEquals(-3.8780, radars.get(0).getLongitude(), 1e-9);
		assertEquals(40.4660, radars.get(6).getLatitude(), 1e-9);
		assertEquals(-3.6890, radars.get(6).getLongitude(), 1e-9);
	}
}
