/*
 * Runs the app under Robolectric as a launcher would. The launch intent from the package manager
 * picks the first activity, and the test waits until the splash shows an AlertDialog or starts
 * another activity. The main activity is then built from the intent the splash started, so it
 * receives any extras the splash put there. Its four status TextViews are printed by resource
 * entry name.
 */
package radar.gps.free.gratis;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import radares.moviles.fijos.gratis.R;

/**
 * The README's start command, not a test: starts the stub server and the app from the launcher
 * activity of the manifest, lets the splash screen open the main screen (accepting the update
 * dialog if it shows) and prints what the main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@ClassRule
	public static final Harness.StubServer SERVER = new Harness.StubServer();

	@Test
	public void start() throws Exception {
		// getLaunchIntentForPackage returns null when the manifest names no launcher activity, and
		// the next line would then throw.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// asSubclass throws ClassCastException if the launcher class is not an Activity, before
		// anything is built.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class);
		// setup() runs create, start, postCreate, resume and visible, so the splash begins its
		// work as it would on a device.
		final Activity splash = Robolectric.buildActivity(launcher, launch).setup().get();
		System.out.println("Started " + launcher.getSimpleName());
		// The wait ends on whichever comes first; peek leaves the started intent queued for the
		// later get.
		Harness.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				|| shadowOf(splash).peekNextStartedActivity() != null);
		if (ShadowDialog.getLatestDialog() instanceof AlertDialog) {
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			ListView list = (ListView) dialog.findViewById(android.R.id.list);
			System.out.println("Update dialog offers " + list.getCount() + " countries; pressing OK");
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		}
		Harness.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
		// getNextStartedActivity removes the intent from the queue, and MainActivity is built
		// whatever component that intent names.
		Activity main = Robolectric.buildActivity(MainActivity.class,
				shadowOf(splash).getNextStartedActivity()).setup().get();
		System.out.println("Main screen:");
		for (int id : new int[] { R.id.txt_main_radar_status, R.id.txt_main_radar_distance,
				R.id.txt_main_current_speed, R.id.txt_main_radar_speed }) {
			// getResourceEntryName gives the bare name, such as txt_main_radar_status; a missing
			// view makes findViewById return null, so this line throws.
			System.out.println("  " + main.getResources().getResourceEntryName(id) + ": "
					+ ((TextView) main.findViewById(id)).getText());
		}
	}
}
