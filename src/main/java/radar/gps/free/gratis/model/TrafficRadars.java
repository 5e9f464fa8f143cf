package radar.gps.free.gratis.model;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import radar.gps.free.gratis.MainActivity;
import radar.gps.free.gratis.model.dao.Country;
import radar.gps.free.gratis.model.dao.CountryDao;
import radar.gps.free.gratis.model.dao.DaoMaster;
import radar.gps.free.gratis.model.dao.DaoSession;
import radar.gps.free.gratis.model.dao.Radar;
import radar.gps.free.gratis.model.dao.RadarDao;
import radar.gps.free.gratis.model.dao.TypeRadar;
import radar.gps.free.gratis.model.dao.TypeRadarDao;
import radar.gps.free.gratis.preferences.AppConstants;
import radar.gps.free.gratis.preferences.SystemConfiguration;
import radar.gps.free.gratis.utils.ui.Utils;

import radares.moviles.fijos.gratis.R;

/**
 * Process-wide singleton holding the DAO session, the loaded country radars and up to two radars
 * currently in alert range.
 */
public class TrafficRadars {
	private final String TAG = "TrafficRadars";
	private static TrafficRadars instance;
	private Context context;
	private SQLiteDatabase db;
	private DaoMaster daoMaster;
	private DaoSession daoSession;
	private RadarDao radarDao;
	private CountryDao countryDao;
	private TypeRadarDao typeRadarDao;
	private List<Country> countries;
	private List<TypeRadar> radarTypes;
	private List<Radar> radars;
	private LocationManager locationManager;
	private Location currentLocation;
	private Radar radarinRange;
	private Radar radarInRangeSecond;
	private ArrayList<Radar> closestRadars;
	private float currentSpeed;

	/**
	 * Opens the database file at its full path, so DBUtils.setupDatabase must already have created
	 * it.
	 */
	private TrafficRadars(Context context) {
		this.context = context;
		this.db = SQLiteDatabase.openDatabase(DBUtils.getDatabaseFullPath(this.context), null,
				SQLiteDatabase.OPEN_READWRITE);
		this.daoMaster = new DaoMaster(db);
		this.daoSession = this.daoMaster.newSession();
		this.radarDao = this.daoSession.getRadarDao();
		this.countryDao = this.daoSession.getCountryDao();
		this.typeRadarDao = this.daoSession.getTypeRadarDao();
		this.locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Not synchronized; the first caller's context is kept for the life of the process and later
	 * contexts are ignored.
	 */
	public static TrafficRadars getInstance(Context context) {
		if (instance == null) {
			instance = new TrafficRadars(context);
		}

		return instance;
	}

	/**
	 * Insert radars into database, creating the country if needed.
	 * 
	 * @param radars
	 * @param code
	 */
	public void updateRadars(ArrayList<Radar> radars, String code) {
		// Looks the code up in the cached list; a country inserted here joins that cache.
		Country country = existCountry(code);

		if (country == null) {
			country = new Country();
			country.setCode(code);
			this.countryDao.insert(country);
			this.countries.add(country);
		}

		for (Radar r : radars) {
			r.setCountry(country);
			this.radarDao.insert(r);
		}
	}

	/**
	 * Returns the list of supported countries for radar retrieval.
	 */
	public List<Country> getCountries() {
		if (this.countries == null) {
			this.countries = countryDao.loadAll();
		}

		return this.countries;
	}

	/**
	 * Returns all types of radars available.
	 */
	public List<TypeRadar> getRadarTypes() {
		if (this.radarTypes == null) {
			this.radarTypes = this.typeRadarDao.loadAll();
		}

		return this.radarTypes;
	}

	/**
	 * Check if country exists in database (DAO).
	 * 
	 * @param code
	 * @return the country, or null if not found
	 */
	private Country existCountry(String code) {
		if (this.countries == null) {
			this.countries = countryDao.loadAll();
		}

		int pos = 0;
		// Comparison is exact and case-sensitive; a country with a null code throws here.
		while (pos < this.countries.size() && !this.countries.get(pos).getCode().equals(code)) {
			pos++;
		}

		return (pos < this.countries.size() ? this.countries.get(pos) : null);
	}

	/**
	 * Load all radars of the configured country.
	 */
	public void loadRadars() {
		String code = SystemConfiguration.getInstance(context).getCountryCode();

		// Load country.
		List<Country> countries = this.countryDao.queryBuilder().where(CountryDao.Properties.Code.eq(code)).limit(1)
				.list();

		// Load all country radars, Spain's when the country has no row.
		this.radars = this.radarDao.queryBuilder()
				.where(RadarDao.Properties.CountryId.eq(countries.size() > 0 ? countries.get(0).getId() : existCountry(AppConstants.DEFAULT_COUNTRY_CODE).getId())).list();
	}

	/**
	 * Return the last location detected.
	 */
	public Location getCurrentLocation() {
		return currentLocation;
	}

	/**
	 * Updates last location reported.
	 * 
	 * @param currentLocation
	 */
	public void setCurrentLocation(Location currentLocation) {
		this.currentLocation = currentLocation;

		// A null location clears the position but keeps the in-range radars unchanged.
		if (this.currentLocation != null) {
			checkForRadarProximity();
		}
	}

	/**
	 * Returns the current speed reported by the device.
	 */
	public float getCurrentSpeed() {
		return currentSpeed;
	}

	/**
	 * Updates current device speed.
	 * 
	 * @param currentSpeed
	 */
	public void setCurrentSpeed(float currentSpeed) {
		this.currentSpeed = currentSpeed;
	}

	/**
	 * Check if the radar is be in camera taking range and send an intent to
	 * cause event change.
	 */
	private void checkForRadarProximity() {
		// The primary slot is always the closest radar; the second slot is checked only when the
		// primary is within the configured radius, in metres.
		SystemConfiguration conf = SystemConfiguration.getInstance(this.context);
		this.closestRadars = getClosestRadars();
		float radius = conf.getRadius();

		// An empty result leaves both in-range slots untouched.
		if (closestRadars != null && closestRadars.size() > 0) {
			// Get first radar state.
			if (closestRadars.get(0).getLocation(getBestAvailableLocationProvider())
					.distanceTo(this.currentLocation) <= radius) {
				// Alert only when nothing was in range before; a different radar taking over the
				// primary slot does not re-alert.
				boolean firstTimePrimary = (radarinRange == null ? true : false);
				radarinRange = closestRadars.get(0);
				sendProximityAlert(radarinRange, firstTimePrimary, true);

				// Get second radar state.
				if (closestRadars.size() > 1 && closestRadars.get(1).getLocation(getBestAvailableLocationProvider())
						.distanceTo(this.currentLocation) <= radius) {
					// Notify once, when this radar takes the second slot; the radar it replaces
					// loses its notification.
					if (radarInRangeSecond != closestRadars.get(1)) {
						if (radarInRangeSecond != null) {
							cancelNotification(Integer.parseInt(Long.toString(this.radarInRangeSecond.getId())));
						}
						radarInRangeSecond = closestRadars.get(1);
						displayNotification(Integer.parseInt(Long.toString(radarInRangeSecond.getId())));
					}
				} else {
					// Cancel notification because is not in range anymore.
					if (radarInRangeSecond != null) {
						// Round-tripping through a string throws NumberFormatException for ids
						// beyond the int range.
						int seconId = Integer.parseInt(Long.toString(this.radarInRangeSecond.getId()));
						cancelNotification(seconId);
					}

					radarInRangeSecond = null;
				}
			} else {
				// The second radar leaves range too.
				if (radarInRangeSecond != null) {
					cancelNotification(Integer.parseInt(Long.toString(this.radarInRangeSecond.getId())));
				}
				radarinRange = null;
				radarInRangeSecond = null;
			}
		}
	}

	/**
	 * Send the radar id through a broadcast intent the first time it gets in
	 * range, if the alert is enabled.
	 * 
	 * @param radar
	 * @param firstTime
	 * @param entering
	 */
	private void sendProximityAlert(Radar radar, boolean firstTime, boolean entering) {
		// Same long-to-int conversion; ids above Integer.MAX_VALUE throw here.
		int radarId = Integer.parseInt(Long.toString(radar.getId()));

		// Only alert when the radar is entering.
		if (firstTime) {
			SystemConfiguration conf = SystemConfiguration.getInstance(this.context);

			// Broadcast only when sound is on and the configuration enables alerts for this radar;
			// receivers read the id from PARAM_RADAR_ID.
			if (conf.isSoundEnabled() && conf.alertOnRadar(radar)) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.putExtra(AppConstants.PARAM_RADAR_ID, radarId);
				broadcastIntent.setAction(AppConstants.ACTION_ALERT_CHANGE);
				this.context.sendBroadcast(broadcastIntent);
			}
		}
	}

	public Radar getRadarInRangeById(int radarId) {
		Radar result = null;

		// Boxed Long compared with an int, so the value is unboxed and compared numerically.
		if (radarinRange != null && radarinRange.getId() == radarId) {
			result = radarinRange;
		} else if (radarInRangeSecond != null && radarInRangeSecond.getId() == radarId) {
			result = radarInRangeSecond;
		}

		return result;
	}

	/**
	 * Get the closest radar in range.
	 */
	public Radar getClosestRadarInRange() {
		Radar radar = null;

		// Returns null when neither slot is set; with both set the nearer one wins, ties going to
		// the primary.
		if (radarinRange == null && radarInRangeSecond == null) {
			return null;
		} else if (radarinRange != null && radarInRangeSecond == null) {
			radar = radarinRange;
		} else if (radarinRange == null && radarInRangeSecond != null) {
			radar = radarInRangeSecond;
		} else {
			String provider = getBestAvailableLocationProvider();
			float dist = this.currentLocation.distanceTo(radarinRange.getLocation(provider));
			float distSec = this.currentLocation.distanceTo(radarInRangeSecond.getLocation(provider));

			radar = (dist <= distSec ? radarinRange : radarInRangeSecond);
		}

		return radar;
	}

	public void setRadarinRange(Radar radarinRange) {
		this.radarinRange = radarinRange;
	}

	public void setRadarInRangeSecond(Radar radarInRangeSecond) {
		this.radarInRangeSecond = radarInRangeSecond;
	}

	/**
	 * Return all the radars from the selected country.
	 */
	public List<Radar> getRadars() {
		return radars;
	}

	public void removeRadarInRange(long idRadar) {
		if (radarinRange != null && radarinRange.getId() == idRadar) {
			radarinRange = null;
		} else if (radarInRangeSecond != null && radarInRangeSecond.getId() == idRadar) {
			radarInRangeSecond = null;
		}
	}

	public void removeAllRadarsinRange() {
		radarinRange = null;
		radarInRangeSecond = null;
	}

	/**
	 * Retrieve the best available location provider based on parameters.
	 * 
	 * @return The provider code.
	 */
	public String getBestAvailableLocationProvider() {
		// Asks for a fine-accuracy provider that reports speed; getBestProvider with enabledOnly
		// true may return null when none is enabled.
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		criteria.setAltitudeRequired(false);
		criteria.setBearingRequired(false);
		criteria.setSpeedRequired(true);
		criteria.setCostAllowed(true);

		return locationManager.getBestProvider(criteria, true);
	}

	/**
	 * Returns the two radars closest to the current location.
	 */
	private ArrayList<Radar> getClosestRadars() {
		// Holds two entries when there are two radars or more, the only one of a single radar, or
		// none.
		ArrayList<Radar> result = new ArrayList<>(2);

		if (radars != null && radars.size() > 0) {
			Radar radarFirst = radars.get(0);
			if (radars.size() == 1) {
				result.add(radarFirst);
				return result;
			}
			Radar radarSecond = radars.get(1);

			Radar tmpRadar;
			float dist;
			String povider = getBestAvailableLocationProvider();

			// The first two radars seed the pair, nearest first. Distances are recomputed for
			// every comparison.
			if (radarSecond.getDistanceFromLocation(this.currentLocation, povider) < radarFirst
					.getDistanceFromLocation(this.currentLocation, povider)) {
				radarFirst = radars.get(1);
				radarSecond = radars.get(0);
			}
			for (int i = 2; i < radars.size(); i++) {
				dist = radars.get(i).getDistanceFromLocation(this.currentLocation, povider);

				// A new nearest radar pushes the old nearest into second place.
				if (dist < radarFirst.getDistanceFromLocation(this.currentLocation, povider)) {
					tmpRadar = radarFirst;
					radarFirst = radars.get(i);
					radarSecond = tmpRadar;
				} else if (dist < radarSecond.getDistanceFromLocation(this.currentLocation, povider)) {
					radarSecond = radars.get(i);
				}
			}

			result.add(radarFirst);
			result.add(radarSecond);

			return result;
		} else {
			return result;
		}
	}

	public float distanceToRadar(Radar radar) {
		// Metres divided by 1000 gives kilometres, e.g. 2350 m gives 2.35.
		return this.currentLocation.distanceTo(radar.getLocation(getBestAvailableLocationProvider())) / 1000;
	}

	public String distanceToRadarString(Radar radar) {
		return Float.toString(Utils.roundFloat(
				this.currentLocation.distanceTo(radar.getLocation(getBestAvailableLocationProvider())) / 1000, 2));
	}

	/**
	 * Return the distance as a String rounded to two decimals.
	 * 
	 * @param dist
	 */
	public String distanceToRadarString(float dist) {
		return Float.toString(Utils.roundFloat(dist, 2));
	}

	/**
	 * Remove all notifications.
	 */
	public void cancelAllNotifications() {
		if (this.radarinRange != null) {
			// Notification ids are the radar ids narrowed to int, matching displayNotification.
			int idRadar = Integer.parseInt(radarinRange.getId().toString());
			cancelNotification(idRadar);
		}

		if (this.radarInRangeSecond != null) {
			int idRadar = Integer.parseInt(radarInRangeSecond.getId().toString());
			cancelNotification(idRadar);
		}
	}

	/**
	 * Remove an specific notification.
	 * 
	 * @param radarId
	 */
	public void cancelNotification(int radarId) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(radarId);
	}

	/**
	 * Display a notification with radar details.
	 * 
	 * @param radarId
	 */
	public void displayNotification(int radarId) {
		// The radar must be in one of the two range slots; otherwise it is null and the distance
		// call throws.
		Radar radar = getRadarInRangeById(radarId);
		String km = distanceToRadarString(radar);
		float dist = distanceToRadar(radar);

		// Create intent to open application.
		Intent intent = new Intent(this.context, MainActivity.class);

		// The radar id doubles as the request code, so each radar keeps its own pending intent;
		// FLAG_CANCEL_CURRENT replaces an earlier one.
		PendingIntent wrappedIntent = PendingIntent.getActivity(this.context, radarId, intent,
				PendingIntent.FLAG_CANCEL_CURRENT);

		// Get the bitmap.
		Bitmap bitmap = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.ic_launcher);

		// Create the notification.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this.context);
		builder.setContentTitle(context.getString(R.string.txt_notif_radar_detected_second));

		// dist is in km, so this is hours only if the speed is in km/h. A speed of 0 yields
		// Infinity, but the check below then shows "not available".
		float time = Utils.roundFloat(dist / currentSpeed, 2);
		String h = this.context.getString(R.string.txt_notif_format_time);
		String m = this.context.getString(R.string.txt_notif_format_min);
		String strTime;

		// Speeds of 1 or less are shown as no estimate.
		if (currentSpeed <= 1) {
			strTime = this.context.getString(R.string.txt_not_available);
		} else {
			strTime = Utils.getTimeString(time, h, m);
		}

		builder.setContentText(String.format(this.context.getString(R.string.txt_notif_format_text), km, strTime));
		builder.setTicker(context.getString(R.string.txt_notif_radar_detected_second));
		builder.setSmallIcon(R.drawable.ic_notification);
		builder.setLargeIcon(bitmap);
		builder.setAutoCancel(true);
		builder.setContentIntent(wrappedIntent);

		// Sound, lights and vibration.
		SystemConfiguration conf = SystemConfiguration.getInstance(context);
		Notification notif;

		// With the speed ringtone on, DEFAULT_SOUND is left out so the custom sound set below is
		// not overridden.
		if (conf.isSoundEnabled()) {
			if (conf.isSpeedRingtoneEnabled()) {
				builder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE);
			} else {
				builder.setDefaults(Notification.DEFAULT_ALL);
			}

			notif = builder.build();

			// Play right sound control (radar or user custom ringtone).
			if (conf.isSpeedRingtoneEnabled()) {
				// Check if the radar has a speed control.
				if (radar.getSpeed() >= currentSpeed) {
					notif.sound = conf.getSpeedRingtone();
				} else {
					notif.sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
				}
			} else {
				notif.sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			}
		} else {
			builder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE);
			notif = builder.build();
		}

		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Posting with the radar id replaces any earlier notification for the same radar, and
		// cancelNotification removes it with the same id.
		nm.notify(radarId, notif);
	}

	/**
	 * Returns the text to convert to voice.
	 * 
	 * @param context
	 * @param radar
	 */
	public String getTextToSpeech(Context context, Radar radar, boolean entering) {
		String format = context.getString(R.string.tts_radar_info);
		String type = context.getString(radar.getTypeResource());
		return String.format(format,
				type,
				radar.getSpeed() != 0 ? Integer.toString(radar.getSpeed()) : context
						.getString(R.string.txt_not_available));
	}

	/**
	 * Play a sound when entering the radar area.
	 * 
	 * @param radar
	 */
	public void playAlertSound(Radar radar) {
		SystemConfiguration conf = SystemConfiguration.getInstance(context);
		MediaPlayer mediaPlayer = new MediaPlayer();
		Uri sound;

		sound = conf.getRingtone();

		try {
			mediaPlayer.setDataSource(context, sound);
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
			mediaPlayer.prepare();
			// The player is released when playback completes, or below when setup fails.
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.release();
				}
			});

			mediaPlayer.start();
		} catch (Exception e) {
			Log.e(TAG, e.toString());
			e.printStackTrace();
			mediaPlayer.release();
		}
	}

	public boolean isRadarInRange(Radar radar) {
		// The radius in metres from the configuration; current location must be set.
		return (this.currentLocation.distanceTo(radar.getLocation(getBestAvailableLocationProvider())) <= SystemConfiguration
				.getInstance(context).getRadius()) ? true : false;
	}
}
