/*
 * Shared constants for the app: remote data URL, preference keys and key suffixes, database name
 * and version, location update thresholds, request and screen ids, ad unit ids and the radar type
 * strings read from data.
 */
package radar.gps.free.gratis.preferences;

public class AppConstants {

	public static final String URL_UPDATE = "https://files.example/puntos.json?dl=1";

	/**
	 * Suffixes kept apart from full keys so that a stored value can be named by another key plus
	 * one of these.
	 */
	public static final String SUFFIX_COUNTRY = "_suffix_country";
	public static final String SUFFIX_DATE = "_suffix_date";
	public static final String SUFFIX_URL = "_suffix_url";

	/**
	 * Two-letter lowercase country code used as the default.
	 */
	public static final String DEFAULT_COUNTRY_CODE = "es";
	public static final String HOME_SCREEN_SHORTCUT_ADDED = "shortcut_added";

	/**
	 * Raising DATABASE_VERSION is what makes SQLiteOpenHelper call onUpgrade if these are passed
	 * to it.
	 */
	public static final String DATABASE_NAME = "traffic_radars.sqlite";
	public static final int DATABASE_VERSION = 1;

	public static final String PARAM_RADAR_ID = "radar_id";
	public static final String PARAM_LAST_UPDATE = "last_update";
	public static final String LANGUAGE = "language";
	public static final String SOUND_ENABLED = "sound_enabled";
	public static final String ACTION_ALERT_CHANGE = "alert_change";

	public static final int UPDATES_MIN_DISTANCE_INTERVAL = 3;
	public static final int UPDATES_MIN_TIME_INTERVAL = 2000;

	public static final int TTS_DATA_CHECK = 1;

	public static final int SPLASH_TIMEOUT = 1500;

	/**
	 * Package name of the Google Maps app.
	 */
	public static final String TARGET_PACKAGE = "com.google.android.apps.maps";

	/**
	 * Two distinct long ids, one for the map and one for settings.
	 */
	public static final long SCV_ID_MAP = 1;
	public static final long SCV_ID_SETTINGS = 2;

	/**
	 * Three distinct int codes naming what follows an interstitial ad: exit, maps or settings.
	 */
	public static final int ACTION_INTERSTITIAL_EXIT = 0;
	public static final int ACTION_INTERSTITIAL_MAPS = 1;
	public static final int ACTION_INTERSTITIAL_SETTINGS = 2;
	
	/**
	 * As a compile-time constant, code guarded by it is dropped by javac when it is set to false.
	 */
	public static final boolean LOG = true;

	/**
	 * AdMob ad unit ids in publisher/unit form.
	 */
	public static final String ID_BANNERS = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
	public static final String ID_INTERSTITIALS = "ca-app-pub-XXXXXXXXXXXXXXXX/YYYYYYYYYY";

	/**
	 * Fixed-camera types end in "kmh" and cover limits from 10 to 130 in steps of 10, thirteen
	 * constants in all, each with the shared "SCDB_" prefix.
	 */
	public static final String TYPE_FIXED_10KM = "SCDB_10kmh";
	public static final String TYPE_FIXED_20KM = "SCDB_20kmh";
	public static final String TYPE_FIXED_30KM = "SCDB_30kmh";
	public static final String TYPE_FIXED_40KM = "SCDB_40kmh";
	public static final String TYPE_FIXED_50KM = "SCDB_50kmh";
	public static final String TYPE_FIXED_60KM = "SCDB_60kmh";
	public static final String TYPE_FIXED_70KM = "SCDB_70kmh";
	public static final String TYPE_FIXED_80KM = "SCDB_80kmh";
	public static final String TYPE_FIXED_90KM = "SCDB_90kmh";
	public static final String TYPE_FIXED_100KM = "SCDB_100kmh";
	public static final String TYPE_FIXED_110KM = "SCDB_110kmh";
	public static final String TYPE_FIXED_120KM = "SCDB_120kmh";
	public static final String TYPE_FIXED_130KM = "SCDB_130kmh";
	/**
	 * Variable types whose strings carry no number.
	 */
	public static final String TYPE_UNDEFINED_VARIABLE1 = "SCDB_variabelkmh";
	public static final String TYPE_UNDEFINED_VARIABLE2 = "SCDB_variabelSC";
	public static final String TYPE_UNDEFINED_VARIABLE3 = "SCDB_SCM";
	/**
	 * Traffic-light types end in "Ampel", with one generic constant and limits from 20 to 90.
	 */
	public static final String TYPE_SEMAPHORE_GENERIC = "SCDB_Ampel";
	public static final String TYPE_SEMAPHORE_20 = "SCDB_20Ampel";
	public static final String TYPE_SEMAPHORE_30 = "SCDB_30Ampel";
	public static final String TYPE_SEMAPHORE_40 = "SCDB_40Ampel";
	public static final String TYPE_SEMAPHORE_50 = "SCDB_50Ampel";
	public static final String TYPE_SEMAPHORE_60 = "SCDB_60Ampel";
	public static final String TYPE_SEMAPHORE_70 = "SCDB_70Ampel";
	public static final String TYPE_SEMAPHORE_80 = "SCDB_80Ampel";
	public static final String TYPE_SEMAPHORE_90 = "SCDB_90Ampel";
	/**
	 * Tunnel types: two generic strings, then limits from 20 to 130 ending in "SC", a suffix that
	 * TYPE_UNDEFINED_VARIABLE2 also ends with.
	 */
	public static final String TYPE_TUNNEL_GENERIC1 = "SCDB_SCE";
	public static final String TYPE_TUNNEL_GENERIC2 = "SCDB_Tunnel";
	public static final String TYPE_TUNNEL_20KM = "SCDB_20SC";
	public static final String TYPE_TUNNEL_30KM = "SCDB_30SC";
	public static final String TYPE_TUNNEL_40KM = "SCDB_40SC";
	public static final String TYPE_TUNNEL_50KM = "SCDB_50SC";
	public static final String TYPE_TUNNEL_60KM = "SCDB_60SC";
	public static final String TYPE_TUNNEL_70KM = "SCDB_70SC";
	public static final String TYPE_TUNNEL_80KM = "SCDB_80SC";
	public static final String TYPE_TUNNEL_90KM = "SCDB_90SC";
	public static final String TYPE_TUNNEL_100KM = "SCDB_100SC";
	public static final String TYPE_TUNNEL_110KM = "SCDB_110SC";
	public static final String TYPE_TUNNEL_120KM = "SCDB_120SC";
	public static final String TYPE_TUNNEL_130KM = "SCDB_130SC";
}
