/*
 * Drives the more-apps screen under Robolectric. It builds the activity and waits for the list
 * adapter to fill from the server held by the class rule. It then checks one row's text and icon,
 * the store intent a row click starts, the hidden ad view, and that the home item closes the
 * screen.
 */
package radar.gps.free.gratis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuItemWrapper;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import radares.moviles.fijos.gratis.R;

/**
 * The more-apps screen filled from the stub server's app list and store pages.
 */
@RunWith(RobolectricTestRunner.class)
public class MoreAppsTest {

	/**
	 * One server serves every test in the class; as a class rule it starts before the first test
	 * and stops after the last.
	 */
	@ClassRule
	public static final Harness.StubServer SERVER = new Harness.StubServer();

	@Test
	public void listFillsFromTheStorePagesAndARowOpensItsStoreUrl() throws Exception {
		MoreAppsActivity screen = Robolectric.buildActivity(MoreAppsActivity.class).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.lv_apps);
		// The adapter fills in the background, so the checks wait until it holds two rows rather
		// than reading it at once.
		Harness.waitFor(() -> list.getAdapter().getCount() == 2);

		// Passing no view to recycle makes getView build a fresh row for position 1.
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("Fuel Prices", ((TextView) row.findViewById(R.id.tvTitle)).getText().toString());
		assertTrue(((TextView) row.findViewById(R.id.tvDescription)).getText().length() > 0);
		ImageView icon = (ImageView) row.findViewById(R.id.ivIcon);
		// The store icons are 48 px wide, the launcher icon 64.
		Harness.waitFor(() -> ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth() == 48);

		// The click must start an ACTION_VIEW intent whose data is that row's store address, id
		// query included.
		row.performClick();
		Intent store = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("https://files.example/store/app2.html?id=com.example.app2", store.getDataString());

		// The first child of the ad frame must be GONE on this screen.
		assertEquals(View.GONE, ((FrameLayout) screen.findViewById(R.id.fr_admob)).getChildAt(0).getVisibility());
		// The home item is wrapped as the ActionBarSherlock menu hands it over, so
		// onOptionsItemSelected sees android.R.id.home.
		screen.onOptionsItemSelected(new MenuItemWrapper(new RoboMenuItem(android.R.id.home)));
		assertTrue(screen.isFinishing());
	}
}
