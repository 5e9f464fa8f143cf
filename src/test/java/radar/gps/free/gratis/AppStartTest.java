package radar.gps.free.gratis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import radar.gps.free.gratis.model.DBUtils;
import radar.gps.free.gratis.model.TrafficRadars;
import radar.gps.free.gratis.model.dao.Radar;

import radares.moviles.fijos.gratis.R;

/**
 * The start with automatic updates off: no check, the splash delay, then the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	private Application app;

	@Before
	public void setUp() throws Exception {
		// Clears the singletons first, so settings and radars cached by an earlier test do not
		// leak into this one.
		Harness.resetSingletons();
		app = RuntimeEnvironment.getApplication();
		// Automatic updates are off, so the splash screen makes no network check before moving on.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("update_auto", false).commit();
	}

	@Test
	public void startWithoutUpdateCheckReachesMainScreenWithNoRadar() {
		SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		// Nothing has started after 1000 ms, but the main screen has started by 1500 ms, which
		// places the splash delay between them.
		ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
		assertNull("no check answers early", shadowOf(splash).peekNextStartedActivity());
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);

		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		// No location has arrived yet, so the status shows "No radar".
		assertEquals("No radar", ((TextView) main.findViewById(R.id.txt_main_radar_status)).getText().toString());
	}

	@Test
	public void theDatabaseIsCopiedOnFirstStartAndTheShortcutAskedForOnce() throws Exception {
		Robolectric.buildActivity(SplashScreenActivity.class).setup();
		assertTrue(new File(DBUtils.getDatabaseFullPath(app)).exists());
		// Adds a radar-less "fr" country to the database that the first start copied.
		TrafficRadars.getInstance(app).updateRadars(new ArrayList<Radar>(), "fr");

		// Acts as a new process. The second start must find the existing database and leave it as
		// it is.
		Harness.resetSingletons();
		Robolectric.buildActivity(SplashScreenActivity.class).setup();
		// The count includes "fr" only if the first copy survived the second start.
		assertEquals("kept, not copied again", 2, TrafficRadars.getInstance(app).getCountries().size());
		int shortcuts = 0;
		for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
			if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(broadcast.getAction())) {
				shortcuts++;
			}
		}
		// One request over two starts, because the kept flag stops the second one.
		assertEquals(1, shortcuts);
	}
}
