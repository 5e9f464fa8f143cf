/*
 * Runs each screen with no server rule, so every network call fails. It checks that the splash
 * screen still moves on to the main screen, that the download screen shows the check-failed toast,
 * and that the more-apps list stays empty behind the loading-error toast.
 */
package radar.gps.free.gratis;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import radares.moviles.fijos.gratis.R;

/**
 * What each screen does when the update or app-list server can't be reached (no stub server).
 */
@RunWith(RobolectricTestRunner.class)
public class ServerDownTest {

	private Application app;

	@Before
	public void setUp() throws Exception {
		// Singletons are reset so nothing cached by an earlier test covers up the failure.
		Harness.resetSingletons();
		app = RuntimeEnvironment.getApplication();
	}

	@Test
	public void aFailedUpdateCheckAtStartStillOpensTheMainScreen() throws Exception {
		SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		// Peeking leaves the intent in place for the assertion below to take.
		Harness.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
		assertEquals(MainActivity.class.getName(),
				shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aFailedCheckOnTheDownloadScreenShowsTheCheckFailedToast() throws Exception {
		Robolectric.buildActivity(SplashScreenActivity.class).setup();
		Robolectric.buildActivity(DownloadUpdatesActivity.class).setup();
		// The toast follows a background check, so the test waits until the latest toast matches
		// the string resource.
		Harness.waitFor(() -> app.getString(R.string.error_update_check).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void anUnloadableAppListShowsTheErrorToast() throws Exception {
		MoreAppsActivity screen = Robolectric.buildActivity(MoreAppsActivity.class).setup().get();
		Harness.waitFor(() -> app.getString(R.string.error_loading_data).equals(ShadowToast.getTextOfLatestToast()));
		// The failed load leaves the list with no rows.
		assertEquals(0, ((ListView) screen.findViewById(R.id.lv_apps)).getCount());
	}
}
