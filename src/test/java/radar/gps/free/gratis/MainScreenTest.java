package radar.gps.free.gratis;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import radar.gps.free.gratis.model.DBUtils;
import radar.gps.free.gratis.model.TrafficRadars;
import radar.gps.free.gratis.model.TypeRadarFactory;
import radar.gps.free.gratis.model.dao.Radar;
import radar.gps.free.gratis.preferences.Preferences;
import radar.gps.free.gratis.preferences.SystemConfiguration;

import radares.moviles.fijos.gratis.R;

/**
 * Spanish radars stored as the update stores them, on the meridian 3°W (0.001° of latitude is
 * 111 m); the radius is the default 500 m.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	private Context ctx;
	private SharedPreferences prefs;
	private LocationManager lm;
	private long time;
	private final List<ShadowMediaPlayer> players = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		Harness.resetSingletons();
		ctx = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		// Spain is selected, so the radars stored under "es" are the ones loaded.
		prefs.edit().putString("select_country", "es").commit();
		lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		// GPS is on, so no warning dialog opens; gpsOffShowsWarningWhoseCancelSaysStillOff turns
		// it off itself.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// The database must exist before TrafficRadars first reads it.
		new DBUtils(ctx).setupDatabase();
		// The default ringtone is registered as a 60 s clip, because Robolectric's player fails on
		// a source it has no information for.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ctx, Preferences.getRingtone(ctx)),
				new ShadowMediaPlayer.MediaInfo(60000, 0));
		// Records every player created, so the tests can count alerts by sound.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
	}

	/** Stores radars (type, latitude, limit) and loads the country's. */
	private List<Radar> radars(Object... typeLatSpeed) {
		TrafficRadars tr = TrafficRadars.getInstance(ctx);
		ArrayList<Radar> list = new ArrayList<>();
		for (int i = 0; i < typeLatSpeed.length; i += 3) {
			Radar r = new Radar();
			r.setTypeRadar(TypeRadarFactory.getInstance(tr.getRadarTypes(), (String) typeLatSpeed[i]));
			r.setLatitude((Double) typeLatSpeed[i + 1]);
			// Every radar lies on longitude -3.0, so only latitude sets distance: 0.001° is about
			// 111 m.
			r.setLongitude(-3.0);
			r.setSpeed((Integer) typeLatSpeed[i + 2]);
			list.add(r);
		}
		// Stored and loaded back, so ids and types come from the database just as after an update.
		tr.updateRadars(list, "es");
		tr.loadRadars();
		return tr.getRadars();
	}

	private MainActivity start() {
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Drops whatever creation started, so started() sees only what a click opened.
		shadowOf(a).clearNextStartedActivities();
		return a;
	}

	/** A first start where the user taps through both tips. */
	private MainActivity startPastTips() {
		MainActivity a = start();
		tapTip(showingTip(a));
		tapTip(showingTip(a));
		return a;
	}

	private Location at(double lat) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(-3.0);
		return l;
	}

	/** A GPS fix, speed in m/s. */
	private void fix(double lat, float speed) {
		Location l = at(lat);
		l.setSpeed(speed);
		// Each position is 10 s of elapsed time after the previous one.
		l.setElapsedRealtimeNanos(time += 10000000000L);
		shadowOf(lm).simulateLocation(l);
		// Lets the location listener run before the assertions read the screen.
		ShadowLooper.idleMainLooper();
	}

	/** The voice-data check passes and the engine reports it is ready. */
	private void answerVoiceCheck(Activity a) {
		shadowOf(a).receiveResult(new Intent(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA),
				TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, null);
		// The engine's init callback is called by hand, since nothing in Robolectric calls it.
		shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		ShadowLooper.idleMainLooper();
	}

	private static List<String> spoken() {
		return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static ShowcaseView showingTip(Activity a) {
		ViewGroup content = (ViewGroup) a.findViewById(android.R.id.content);
		for (int i = 0; i < content.getChildCount(); i++) {
			View v = content.getChildAt(i);
			if (v instanceof ShowcaseView && ((ShowcaseView) v).isShowing()) {
				return (ShowcaseView) v;
			}
		}
		return null;
	}

	private static void tapTip(ShowcaseView tip) {
		tip.findViewById(com.github.amlcurran.showcaseview.R.id.showcase_button).performClick();
		// Idles 1 s so the tapped tip has finished hiding before the next one is looked for.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}

	private static void click(Activity a, int id) {
		shadowOf((View) a.findViewById(id)).checkedPerformClick();
		ShadowLooper.idleMainLooper();
	}

	private static String started(Activity a) {
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	private static int resId(View v) {
		return shadowOf(v.getBackground()).getCreatedFromResId();
	}

	@Test
	public void eachFixShowsTheRadarInRangeOrNoRadar() {
		radars("SCDB_90kmh", 40.0, 90, "SCDB_90kmh", 40.1, 90);
		MainActivity a = start();

		// 39.999 is 0.001° or 111 m from the radar at 40.0, shown as "0.11 km" and inside 500 m.
		// The radar at 40.1 is about 11 km away. 20 m/s is 72.0 km/h.
		fix(39.999, 20f);
		assertEquals("Radar detected", text(a, R.id.txt_main_radar_status));
		assertEquals("0.11 km", text(a, R.id.txt_main_radar_distance));
		assertEquals("72.0 km/h", text(a, R.id.txt_main_current_speed));
		assertEquals("90.0 km/h", text(a, R.id.txt_main_radar_speed));
		View img = a.findViewById(R.id.img_main_radar_status);
		assertEquals(R.drawable.ra_anim_radar_90, resId(img));
		assertTrue(((AnimationDrawable) img.getBackground()).isRunning());

		// 39.99 is about 1.1 km from the nearest radar, so nothing is in range.
		fix(39.99, 10f);
		assertEquals("No radar", text(a, R.id.txt_main_radar_status));
		assertEquals("Not available", text(a, R.id.txt_main_radar_distance));
		assertEquals("36.0 km/h", text(a, R.id.txt_main_current_speed));
		assertEquals("Not available", text(a, R.id.txt_main_radar_speed));
		assertEquals(R.drawable.img_anim_3, resId(img));
	}

	@Test
	public void speedTurnsRedAtTheLimitNotBelow() {
		radars("SCDB_90kmh", 40.0, 90, "SCDB_90kmh", 40.1, 90);
		MainActivity a = start();
		TextView speed = (TextView) a.findViewById(R.id.txt_main_current_speed);

		// 24.99 m/s is 89.96 km/h, under the 90 limit; 25 m/s is exactly 90.0 and turns red.
		fix(39.999, 24.99f);
		assertNotEquals(Color.RED, speed.getCurrentTextColor());
		fix(39.9991, 25f);
		assertEquals("90.0 km/h", speed.getText().toString());
		assertEquals(Color.RED, speed.getCurrentTextColor());
	}

	@Test
	public void alertingRadarSoundsAndIsSpokenAfterVoiceCheckFixedIsSilent() {
		radars("SCDB_80kmh", 40.0, 80, "SCDB_50Ampel", 40.01, 50);
		MainActivity a = start();

		// The radar at 40.0 is a fixed type, so it is detected without any sound.
		fix(39.999, 20f);
		assertEquals("Radar detected", text(a, R.id.txt_main_radar_status));
		assertTrue(players.isEmpty());

		// 40.005 is about 555 m from both radars, out of range. 40.009 is 111 m from the
		// traffic-light radar, which alerts once.
		fix(40.005, 20f);
		fix(40.009, 20f);
		assertEquals(1, players.size());
		assertEquals(Preferences.getRingtone(ctx), players.get(0).getSourceUri());
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
		// No speech engine exists before the voice-data check has answered.
		assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance());

		answerVoiceCheck(a);
		assertEquals(Arrays.asList("Traffic light radar ahead, limit 50 kilometres per hour"), spoken());
	}

	@Test
	public void secondRadarInRangeHasANotificationUntilItLeavesTheSecondSlot() {
		// The radars are 333 m apart. At 39.999 they are 111 m and 444 m away, so both are in
		// range, and the second one's notification id is its row id.
		List<Radar> stored = radars("SCDB_80kmh", 40.0, 80, "SCDB_80kmh", 40.003, 80);
		long first = stored.get(0).getId(), second = stored.get(1).getId();
		start();
		NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

		fix(39.999, 20f);
		assertEquals("Another radar nearby", shadowOf(shadowOf(nm).getNotification((int) second)).getContentTitle());
		// At 39.997 they are 333 m and 666 m away, so only the first is in range and the
		// notification goes away.
		fix(39.997, 20f);
		assertEquals(0, shadowOf(nm).size());

		fix(39.999, 20f);
		assertEquals(1, shadowOf(nm).size());
		// At 40.0027 the second is 33 m away and the first 300 m, so the slots swap and the first
		// radar now holds the notification.
		fix(40.0027, 20f);
		assertEquals(1, shadowOf(nm).size());
		assertNotNull(shadowOf(nm).getNotification((int) first));
		// At 39.99 both are out of range.
		fix(39.99, 20f);
		assertEquals(0, shadowOf(nm).size());
	}

	@Test
	public void aCountryWithNoRowUsesSpainsRadarsAndASingleRadarAlertsAlone() {
		// "us" has no radar row, so Spain's radars are loaded instead.
		prefs.edit().putString("select_country", "us").commit();
		radars("SCDB_90kmh", 40.0, 90);
		MainActivity a = start();

		fix(39.999, 20f);
		assertEquals("Radar detected", text(a, R.id.txt_main_radar_status));
		assertEquals(0, shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).size());
	}

	@Test
	public void aRestartedScreenShutsDownTheVoiceEngineThatItReplaces() {
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		answerVoiceCheck(c.get());
		TextToSpeech first = ShadowTextToSpeech.getLastTextToSpeechInstance();

		// Coming back through restart makes a new engine, and the one it replaces must be shut
		// down.
		c.pause().stop().restart().start().resume();
		answerVoiceCheck(c.get());
		assertNotSame(first, ShadowTextToSpeech.getLastTextToSpeechInstance());
		assertTrue(shadowOf(first).isShutdown());
	}

	@Test
	public void soundButtonTogglesSoundAndSoundOffAnnouncesNothing() {
		radars("SCDB_50Ampel", 40.0, 50, "SCDB_50Ampel", 40.1, 50);
		MainActivity a = startPastTips();
		View button = a.findViewById(R.id.btn_footer_sound);

		click(a, R.id.btn_footer_sound);
		assertEquals("Sound disabled", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.btn_sound_off, resId(button));
		// The voice is ready, so any silence below comes from the sound setting alone.
		answerVoiceCheck(a);
		fix(39.999, 20f);
		assertEquals("Radar detected", text(a, R.id.txt_main_radar_status));
		assertTrue(players.isEmpty());
		assertTrue(spoken().isEmpty());

		click(a, R.id.btn_footer_sound);
		assertEquals("Sound enabled", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.btn_sound_on, resId(button));
	}

	@Test
	public void footerSharesOpensMapAndSettingsAndCloseAndBackFinish() {
		MainActivity a = startPastTips();
		click(a, R.id.btn_footer_share);
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The link is built from the package name.
		assertEquals("https://play.google.com/store/apps/details?id=radares.moviles.fijos.gratis",
				((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
		click(a, R.id.btn_footer_place);
		assertEquals(GoogleMapActivity.class.getName(), started(a));
		click(a, R.id.btn_footer_settings);
		assertEquals(Preferences.class.getName(), started(a));
		click(a, R.id.btn_footer_close);
		assertTrue(a.isFinishing());

		MainActivity b = start();
		b.onBackPressed();
		assertTrue(b.isFinishing());
	}

	@Test
	public void gpsOffShowsWarningWhoseCancelSaysStillOff() {
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		start();

		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("GPS is off", shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("GPS is still off", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void mapTipLeadsToSettingsTipOnFirstStartOnly() {
		MainActivity a = start();
		tapTip(showingTip(a));
		ShowcaseView settingsTip = showingTip(a);
		View settings = a.findViewById(R.id.btn_footer_settings);
		// The settings tip is centred horizontally on the settings button.
		assertEquals(settings.getLeft() + settings.getWidth() / 2, settingsTip.getShowcaseX());
		tapTip(settingsTip);
		assertNull(showingTip(a));

		// A second start shows no tip, because the first start remembered that they were seen.
		assertNull(showingTip(start()));
	}

	@Test
	public void createKeepsOneGcmRegistrationId() throws Exception {
		String key = "k.gcm.lib.KEY_REGISTRATION_ID";
		start();
		// Registration runs on a background task, so the test waits until the id is kept.
		Harness.waitFor(() -> prefs.contains(key));
		String id = prefs.getString(key, null);

		start();
		AtomicBoolean drained = new AtomicBoolean();
		// Tasks on the serial executor run in order, so once this one has run, any registration
		// queued by the second start has finished without replacing the id.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> drained.set(true));
		Harness.waitFor(drained::get);
		assertEquals(id, prefs.getString(key, null));
	}

	@Test
	public void radiusEdgeIsInRange() {
		Radar near = radars("SCDB_80kmh", 40.0, 80, "SCDB_80kmh", 40.1, 80).get(0);
		TrafficRadars tr = TrafficRadars.getInstance(ctx);
		SystemConfiguration conf = SystemConfiguration.getInstance(ctx);
		Location l = at(39.996);
		// d is the exact distance. A radius equal to it counts as in range, and one float step
		// less does not.
		float d = near.getLocation(LocationManager.GPS_PROVIDER).distanceTo(l);

		conf.setRadius(d);
		// The location is set again after each radius change, so range is checked with the new
		// radius.
		tr.setCurrentLocation(l);
		assertEquals(near.getId(), tr.getClosestRadarInRange().getId());
		conf.setRadius(Math.nextDown(d));
		tr.setCurrentLocation(l);
		assertNull(tr.getClosestRadarInRange());
	}

	@Test
	public void closestOfTwoRadarsIsPicked() {
		Long second = radars("SCDB_80kmh", 40.0, 80, "SCDB_80kmh", 40.004, 80).get(1).getId();
		TrafficRadars tr = TrafficRadars.getInstance(ctx);

		// 40.0035 is 389 m from the first radar and 56 m from the second. At 40.007 they are 778 m
		// and 333 m away, so only the second is in range.
		tr.setCurrentLocation(at(40.0035));
		assertEquals(second, tr.getClosestRadarInRange().getId());
		tr.setCurrentLocation(at(40.007));
		assertEquals(second, tr.getClosestRadarInRange().getId());
	}

	@Test
	public void alertOnRadarSilencesFixedTypesUnlessAlertAlways() {
		SystemConfiguration conf = SystemConfiguration.getInstance(ctx);
		Radar radar = new Radar();
		// Of these type ids, 4, 6, 7 and 10 count as fixed. They stay silent unless alert always
		// is on.
		for (long type : new long[] { 1, 2, 3, 4, 6, 7, 9, 10 }) {
			radar.setTypeRadarId(type);
			conf.setAlertAlways(false);
			assertEquals(type != 4 && type != 6 && type != 7 && type != 10, conf.alertOnRadar(radar));
			conf.setAlertAlways(true);
			assertTrue(conf.alertOnRadar(radar));
		}
	}

	@Test
	public void mapShowsEachRadarWithItsIconAndTypeLabel() {
		radars("SCDB_80kmh", 40.0, 80, "SCDB_50Ampel", 40.01, 50);
		// Sets a known position, so the map centres on latitude 40.02.
		TrafficRadars.getInstance(ctx).setCurrentLocation(at(40.02));
		GoogleMapActivity map = Robolectric.buildActivity(GoogleMapActivity.class).setup().get();

		GoogleMap googleMap = ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.map))
				.getMap();
		assertEquals("centred on the current location", 40.02, googleMap.getCameraPosition().target.latitude, 0);
		List<Marker> markers = googleMap.getMarkers();
		assertEquals(2, markers.size());
		// Markers come in stored order, titled by type label.
		assertEquals("Fixed", markers.get(0).getTitle());
		assertEquals("Traffic light", markers.get(1).getTitle());
		assertEquals(R.drawable.ic_radar_anim_80_0, markers.get(0).getIcon().getResourceId());
		assertEquals(R.drawable.ic_radar_anim_50_0, markers.get(1).getIcon().getResourceId());
	}
}
