/*
 * Tests a service that draws a floating radar icon in a system window while the maps process is in
 * front, and the receivers that start it. Each test starts from reset singletons, Spain as the
 * country, a fresh database and an enabled GPS provider. The helpers fake the running-process
 * list, feed GPS fixes, dispatch touch events, and read the added windows from the shadow window
 * manager. attachOverMaps must run before any check on the icon, and tearDown destroys the service
 * it built.
 */
package radar.gps.free.gratis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.media.RingtoneManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import radar.gps.free.gratis.model.DBUtils;
import radar.gps.free.gratis.model.TrafficRadars;
import radar.gps.free.gratis.model.TypeRadarFactory;
import radar.gps.free.gratis.model.dao.Radar;
import radar.gps.free.gratis.preferences.SystemConfiguration;
import radar.gps.free.gratis.services.OverlayService;
import radares.moviles.fijos.gratis.R;

/**
 * The floating radar icon over the maps app, and the boot and update receivers.
 */
@RunWith(RobolectricTestRunner.class)
public class OverlayServiceTest {

	/**
	 * Process name that foreground() marks as in front; every other listed name is then cached.
	 */
	private static final String MAPS = "com.google.android.apps.maps";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Set by attachOverMaps and destroyed in tearDown; a test that destroys it itself sets it to
	 * null so it is not destroyed twice.
	 */
	private ServiceController<OverlayService> service;

	@Before
	public void setUp() throws Exception {
		Harness.resetSingletons();
		// Spain is the configured country and automatic updates are off for every test here.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("select_country", "es")
				.putBoolean("update_auto", false).commit();
		new DBUtils(app).setupDatabase();
		// With the GPS provider enabled, fixes sent by moveTo reach listeners on that provider.
		shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
	}

	@After
	public void tearDown() {
		if (service != null) service.destroy();
	}

	@Test
	public void screensStartServiceWhenPausedAndStopItWhenResumed() {
		// Both screens follow the same rule: paused they start the service, resumed they stop it.
		for (Class<? extends Activity> screen : new Class[] { SplashScreenActivity.class, MainActivity.class }) {
			ActivityController<?> c = Robolectric.buildActivity(screen).setup();
			while (shadowOf(app).getNextStoppedService() != null) ;
			// The stopped-service queue was drained just above, so the stop read after resume
			// comes from that resume, not from setup.
			c.pause();
			assertEquals(OverlayService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
			c.resume();
			assertEquals(OverlayService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		}
	}

	@Test
	public void iconShownOnlyOverMapsWithSettingOnTrackingClosestRadar() throws Exception {
		loadRadars();
		View view = attachOverMaps();
		// Before any fix arrives the icon background is the static img_anim_3 drawable.
		assertEquals(R.drawable.img_anim_3, shadowOf(image(view).getBackground()).getCreatedFromResId());

		moveTo(40.0009);  // 100 m from the 50 km/h radar, 11 m from the 80 km/h one
		// The background turns into an AnimationDrawable once the fix is handled, so the test
		// waits for that type before reading its resource id.
		Harness.waitFor(() -> image(view).getBackground() instanceof AnimationDrawable);
		// The closer radar wins: at 40.0009 the 80 km/h one at 40.001 is 0.0001 degree (about 11
		// m) away, the 50 km/h one 0.0009 degree (about 100 m).
		assertEquals(R.drawable.ra_anim_radar_80_map, shadowOf(image(view).getBackground()).getCreatedFromResId());

		foreground("com.other.app");
		// With another process in front, the overlay window is removed.
		Harness.waitFor(() -> overlays().isEmpty());

		SystemConfiguration.getInstance(app).setShowMapIcon(false);  // as the settings screen sets it
		foreground(MAPS);
		// 1.5 s of wall time pass so that an icon re-added by the service would be seen by the
		// check below.
		idleFor(1500);
		assertTrue(overlays().isEmpty());
	}

	@Test
	public void alertForRadarInRangePlaysSoundAndSpeaks() throws Exception {
		// Each MediaPlayer built has its shadow recorded, and the default notification sound gets
		// 1000 ms of media info so a player can be given it as a source.
		List<ShadowMediaPlayer> players = new ArrayList<>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)),
				new ShadowMediaPlayer.MediaInfo(1000, 0));
		// US English is marked available so the speech engine can take that language.
		ShadowTextToSpeech.addLanguageAvailability(Locale.US);
		loadRadars();
		attachOverMaps();
		// The last engine built by the time the icon is attached is the one read below.
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);  // the engine reports ready

		moveTo(39.996);  // 444 m from the 50 km/h radar, 555 m from the other
		Harness.waitFor(() -> shadowOf(tts).getLastSpokenText() != null);
		assertEquals("Traffic light radar ahead, limit 50 kilometres per hour", shadowOf(tts).getLastSpokenText());
		// A single alert is expected: one sentence spoken and one media player created and
		// started.
		assertEquals(1, players.size());
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
	}

	@Test
	public void tapOpensSplashAndDragMovesIconWithinScreen() throws Exception {
		View view = attachOverMaps();
		View image = image(view);
		// The touch point is the centre of the image in the overlay's coordinates.
		float x = (image.getLeft() + image.getRight()) / 2f, y = (image.getTop() + image.getBottom()) / 2f;

		// A quick down and up counts as a tap and starts the splash screen.
		touch(view, MotionEvent.ACTION_DOWN, x, y);
		touch(view, MotionEvent.ACTION_UP, x, y);
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(SplashScreenActivity.class.getName(), started.getComponent().getClassName());
		// A press held 600 ms before release is not a tap, so no activity starts.
		touch(view, MotionEvent.ACTION_DOWN, x, y);
		Thread.sleep(600);
		touch(view, MotionEvent.ACTION_UP, x, y);
		assertNull(shadowOf(app).getNextStartedActivity());

		// The window's position is read from the view root's window attributes, where x and y hold
		// the window's top-left corner.
		WindowManager.LayoutParams params = ReflectionHelpers.getField(view.getViewRootImpl(), "mWindowAttributes");
		// The largest corner position that keeps the whole window on screen is display size minus
		// view size.
		int maxX = app.getResources().getDisplayMetrics().widthPixels - view.getWidth();
		int maxY = app.getResources().getDisplayMetrics().heightPixels - view.getHeight();
		// Raw points are offset by half the view, so a finger at the window centre puts its corner
		// at 100, 120; the delta of 1 allows for rounding.
		drag(view, 100 + view.getWidth() / 2, 120 + view.getHeight() / 2);
		assertEquals(100, params.x, 1);
		assertEquals(120, params.y, 1);
		// Far-off points clamp to maxX and maxY, and negative ones clamp to 0.
		drag(view, 100000, 100000);
		assertEquals(maxX, params.x);
		assertEquals(maxY, params.y);
		drag(view, -100000, -100000);
		assertEquals(0, params.x);
		assertEquals(0, params.y);

		service.destroy();  // the opened splash screen stops the service
		service = null;
		assertTrue("the stopped service leaves no icon", overlays().isEmpty());
	}

	@Test
	public void bootAndUpdateStartServiceOnlyWithMapIconSetting() throws Exception {
		// Runs once with the map-icon setting on and once off; singletons are reset so each pass
		// reads the new preference.
		for (boolean on : new boolean[] { true, false }) {
			Harness.resetSingletons();
			PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("icon_map", on).commit();
			for (String action : new String[] { Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED }) {
				// Both the boot and package-replaced broadcasts are sent only to this package.
				app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()));
				// Idling the main looper runs the receivers before the started-service queue is
				// read.
				shadowOf(Looper.getMainLooper()).idle();
				Intent started = shadowOf(app).getNextStartedService();
				// With the setting off nothing is started, so the queue gives null.
				if (on) assertEquals(action, OverlayService.class.getName(), started.getComponent().getClassName());
				else assertNull(action, started);
			}
		}
	}

	private LocationManager locationManager() {
		return (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
	}

	/**
	 * Stores two radars of type SCDB_50Ampel on longitude -3.0, 50 km/h at 40.0 and 80 km/h at
	 * 40.001 (0.001 degree, about 111 m apart), as Spain's data.
	 */
	private void loadRadars() {
		TrafficRadars tr = TrafficRadars.getInstance(app);
		ArrayList<Radar> radars = new ArrayList<>();
		for (int speed : new int[] { 50, 80 }) {
			Radar r = new Radar();
			r.setLatitude(speed == 50 ? 40.0 : 40.001);
			r.setLongitude(-3.0);
			r.setSpeed(speed);
			r.setTypeRadar(TypeRadarFactory.getInstance(tr.getRadarTypes(), "SCDB_50Ampel"));
			radars.add(r);
		}
		// updateRadars writes the list under es; loadRadars then reads the configured country's
		// radars into memory.
		tr.updateRadars(radars, "es");
		tr.loadRadars();
	}

	/**
	 * Maps is put in front before the service is built; the method then waits for one overlay
	 * window and for layout to give it a non-zero width, which the touch and drag maths need.
	 */
	private View attachOverMaps() throws Exception {
		foreground(MAPS);
		service = Robolectric.buildService(OverlayService.class).create();
		Harness.waitFor(() -> overlays().size() == 1);
		View view = overlays().get(0);
		Harness.waitFor(() -> view.getWidth() > 0);
		return view;
	}

	/** The service's own process is listed first; of the others, only the named one is in front. */
	private void foreground(String process) {
		List<ActivityManager.RunningAppProcessInfo> list = new ArrayList<>();
		for (String name : new String[] { app.getPackageName(), MAPS, "com.other.app" }) {
			ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
			info.processName = name;
			// Only a name in the list gets IMPORTANCE_FOREGROUND, so any other name leaves no
			// process in front.
			info.importance = name.equals(process) ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
					: ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
			list.add(info);
		}
		shadowOf((ActivityManager) app.getSystemService(Application.ACTIVITY_SERVICE)).setProcesses(list);
	}

	private List<View> overlays() {
		// Every window added through the shadowed window manager, in the order added.
		return ((ShadowWindowManagerImpl) shadowOf((WindowManager) app.getSystemService(Application.WINDOW_SERVICE))).getViews();
	}

	private static View image(View overlay) {
		return overlay.findViewById(R.id.img_overlay);
	}

	private void moveTo(double latitude) {
		// Only the latitude varies, so distances to the radars, which share longitude -3.0, follow
		// from latitude alone.
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(latitude);
		l.setLongitude(-3.0);
		l.setTime(System.currentTimeMillis());
		// Wall time and elapsed realtime are both stamped on the fix before the shadow location
		// manager delivers it.
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(locationManager()).simulateLocation(l);
	}

	private static void idleFor(long ms) throws Exception {
		// Waits on wall-clock time, not looper time: the condition only holds once ms milliseconds
		// have passed.
		long end = System.currentTimeMillis() + ms;
		Harness.waitFor(() -> System.currentTimeMillis() > end);
	}

	private static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Down time equals event time and meta state is 0; the event is recycled after dispatch.
		MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(e);
		e.recycle();
	}

	/** A drag of many moves held at one raw point, so the smoothing reaches it. */
	private static void drag(View view, float rawX, float rawY) {
		// The drag starts with a press at 0,0 in the view's coordinates.
		touch(view, MotionEvent.ACTION_DOWN, 0, 0);
		for (int i = 0; i < 60; i++) {
			long now = SystemClock.uptimeMillis();
			// Each move carries the same point with a fresh timestamp.
			MotionEvent e = MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, rawX, rawY, 0);
			view.dispatchTouchEvent(e);
			e.recycle();
		}
	}
}
