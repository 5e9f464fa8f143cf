/*
 * Builds the settings screen from an XML resource, appends a country list filled from the radar
 * model, and gives the country and language lists a starting value when none is stored. While the
 * screen is resumed it listens for preference changes and copies each changed value into the
 * SystemConfiguration singleton. A language change replaces this screen with a fresh instance so
 * the new locale shows. The static getters read PreferenceManager's default preferences with fixed
 * fallbacks, so other code can read settings without this activity.
 */
package radar.gps.free.gratis.preferences;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;

import java.util.List;
import java.util.Locale;

import radar.gps.free.gratis.DownloadUpdatesActivity;
import radar.gps.free.gratis.MoreAppsActivity;
import radar.gps.free.gratis.model.TrafficRadars;
import radar.gps.free.gratis.model.dao.Country;

import radares.moviles.fijos.gratis.R;

/**
 * Preference activity for the application
 */
@SuppressWarnings("deprecation")
public class Preferences extends SherlockPreferenceActivity implements
	SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Key fields are read from string resources in onCreate, so they are null until then;
     * onSharedPreferenceChanged compares incoming keys against them.
     */
    private String KEY_LANGUAGE;
    /**
     * Fallbacks the static getters return when a boolean key has never been stored; alertAlways
     * uses DEF_ALERT_FIXED.
     */
    private static boolean DEF_MAP_ICON = true;
    private static boolean DEF_SPEED_RINGTONE = false;
    private static boolean DEF_ALERT_FIXED = false;
    private static boolean DEF_UPDATE_AUTO = true;
    private String KEY_RADIUS;
    private String KEY_MAP_ICON;
    private String KEY_RINGTONE;
    private String KEY_SPEED_RINGTONE;
    private String KEY_SPEED_RINGTONE_VALUE;
    private String KEY_ALERT_ALWAYS;
    private String KEY_COUNTRY;
    private String KEY_UPDATE_AUTO;
    /**
     * Listener target: registered in onResume and removed in onPause.
     */
    private SharedPreferences sp;
    /**
     * Kept as fields so onCreate can set their summaries to the stored ringtone titles after
     * attaching their change listeners.
     */
    private Preference prefRingtone;
    private Preference prefSpeedRingtone;
    private SystemConfiguration conf;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	// Must run before any findPreference or getPreferenceScreen call, because those look up the
	// preferences this inflates.
	addPreferencesFromResource(R.xml.preferences);
	sp = getPreferenceScreen().getSharedPreferences();
	getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	KEY_LANGUAGE = getString(R.string.pref_key_change_language);
	KEY_RADIUS = getString(R.string.pref_key_radius);
	KEY_RINGTONE = getString(R.string.pref_key_custom_ringtone);
	KEY_MAP_ICON = getString(R.string.pref_key_icon_map);
	KEY_SPEED_RINGTONE = getString(R.string.pref_key_speed_ringtone);
	KEY_SPEED_RINGTONE_VALUE = getString(R.string.pref_key_speed_ringtone_value);
	KEY_ALERT_ALWAYS = getString(R.string.pref_key_alert_always);
	KEY_COUNTRY = getString(R.string.pref_key_select_country);
	KEY_UPDATE_AUTO = getString(R.string.pref_key_update_auto);

	conf = SystemConfiguration.getInstance(this);
	conf.changeApplicationLanguage();

	// Preference that opens the download updates screen
	Preference prefUpdate = findPreference(getString(R.string.pref_key_download_updates));
	prefUpdate
		.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
		    @Override
		    public boolean onPreferenceClick(Preference preference) {
			startActivity(new Intent(Preferences.this,
				DownloadUpdatesActivity.class));
			return true;
		    }
		});

	// Preference that opens the more apps screen
	Preference prefMoreApps = findPreference(getString(R.string.pref_key_more_apps));
	prefMoreApps
		.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
		    @Override
		    public boolean onPreferenceClick(Preference preference) {
			startActivity(new Intent(Preferences.this,
				MoreAppsActivity.class));
			return true;
		    }
		});

	PreferenceScreen root = getPreferenceScreen();

	// Assumes the first child of the root screen is a PreferenceCategory; the country list is
	// appended to it, and any other first child would throw a ClassCastException.
	PreferenceCategory prefCat = (PreferenceCategory) root
		.getPreference(0);
	ListPreference listPref;

	List<Country> countries = TrafficRadars.getInstance(this)
		.getCountries();
	// Parallel arrays: entryValues holds the stored country codes, and entries holds the names
	// shown at the same index.
	String[] entryValues = new String[countries.size()];
	String[] entries = new String[countries.size()];

	for (int i = 0; i < countries.size(); i++) {
	    entryValues[i] = countries.get(i).getCode();
	    // A Locale with an empty language and the code as its region gives the country name in the
	    // device's default locale, e.g. code ES shows as Spain with an English default locale.
	    entries[i] = new Locale("", entryValues[i]).getDisplayCountry();
	}

	// Built in code rather than XML so its choices follow whatever countries TrafficRadars
	// currently holds.
	listPref = new ListPreference(this);
	listPref.setKey(KEY_COUNTRY);
	listPref.setEntries(entries);
	listPref.setEntryValues(entryValues);
	listPref.setDialogTitle(R.string.pref_title_select_country);
	listPref.setTitle(R.string.pref_title_select_country);
	listPref.setSummary(R.string.pref_sum_select_country);
	prefCat.addPreference(listPref);

	// This is just to make that the country value will never be null
	if (listPref.getValue() == null) {
	    String defaultCountryCode = SystemConfiguration
		    .getDefaultCountryCode(this);
	    int index;
	    // Linear search for the default code: with entryValues {FR, ES, PT} and default ES the
	    // loop stops at 1; with an unlisted default it ends at 3, equal to the length, and falls
	    // back to the first entry.
	    for (index = 0; index < entryValues.length
		    && !entryValues[index].equals(defaultCountryCode); index++)
		;
	    if (index == entryValues.length) {
		index = 0;
	    }
	    // This persists the value, but the change listener is not yet registered during onCreate,
	    // so conf is not updated through onSharedPreferenceChanged here.
	    listPref.setValueIndex(index);
	}

	// Same fallback for the language list: the current configuration language is looked up among
	// R.array.languages_codes, and an unmatched language selects index 0.
	ListPreference pref = (ListPreference) findPreference(getString(R.string.pref_key_change_language));
	if (pref.getValue() == null) {
	    String defaultLanguage = SystemConfiguration.getInstance(this)
		    .getLanguage();
	    String[] values = getResources().getStringArray(
		    R.array.languages_codes);
	    int index;
	    for (index = 0; index < values.length
		    && !values[index].equals(defaultLanguage); index++)
		;
	    if (index == values.length) {
		index = 0;
	    }
	    pref.setValueIndex(index);
	}

	// Runs before the new value is saved, so the summary shows the new ringtone title at once; an
	// empty value shows the default-notification text, and returning true lets the value be
	// stored.
	prefRingtone = findPreference(KEY_RINGTONE);
	prefRingtone
		.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

		    @Override
		    public boolean onPreferenceChange(Preference preference,
			    Object newValue) {
			String ringToneName;
			if (newValue.toString().equals("")) { //$NON-NLS-1$
			    ringToneName = getBaseContext().getString(
				    R.string.txt_default_notification_sound);
			} else {
			    ringToneName = getRingtoneName(newValue.toString());
			}
			preference.setSummary(ringToneName);
			return true;
		    }
		});
	// Same summary handling for the speed-alert ringtone key.
	prefSpeedRingtone = findPreference(KEY_SPEED_RINGTONE_VALUE);
	prefSpeedRingtone
		.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

		    @Override
		    public boolean onPreferenceChange(Preference preference,
			    Object newValue) {
			String ringToneName;
			if (newValue.toString().equals("")) { //$NON-NLS-1$
			    ringToneName = getBaseContext().getString(
				    R.string.txt_default_notification_sound);
			} else {
			    ringToneName = getRingtoneName(newValue.toString());
			}
			preference.setSummary(ringToneName);
			return true;
		    }
		});
	// An unset ringtone key yields null here, which getRingtoneName turns into the
	// default-notification text.
	String ringtone = getRingtoneName(getRingtoneString(this));
	String speedRingtone = getRingtoneName(getSpeedRingtoneString(this));
	updateRigtoneSummary(prefRingtone, ringtone);
	updateRigtoneSummary(prefSpeedRingtone, speedRingtone);
    }

    /**
     * Resolves a ringtone URI string to its title; null, empty, or any exception while resolving
     * it, such as a null Ringtone, falls back to the default-notification text.
     */
    private String getRingtoneName(String strRingtone) {
	String result;
	if (strRingtone != null && !strRingtone.equals("")) {
	    try {
		Uri ringtoneUri = Uri.parse(strRingtone);
		Ringtone ringtone = RingtoneManager.getRingtone(this,
			ringtoneUri);
		result = ringtone.getTitle(this);
	    } catch (Exception e) {
		result = getString(R.string.txt_default_notification_sound);
	    }
	} else {
	    result = getString(R.string.txt_default_notification_sound);
	}
	return result;
    }

    private void updateRigtoneSummary(Preference pref, String ringtone) {
	pref.setSummary(ringtone == null ? getString(R.string.txt_default_notification_sound)
		: ringtone);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
	    String key) {

	// Each branch re-reads the value through a static getter, so conf receives the parsed type
	// (float, Uri, boolean) rather than the raw string.
	if (key.equals(KEY_LANGUAGE)) {
	    // Set the language to the system
	    String value = sharedPreferences.getString(KEY_LANGUAGE,
		    SystemConfiguration.getInstance(getApplicationContext())
			    .getLanguage());
	    conf.setLanguage(value);
	    conf.changeApplicationLanguage();
	    // Finishing and starting a new Preferences rebuilds every title in the new language;
	    // overridePendingTransition(0, 0) removes the animation so the swap is not visible.
	    setResult(RESULT_OK);
	    finish();
	    Intent intent = new Intent(getApplicationContext(),
		    Preferences.class);
	    startActivity(intent);
	    overridePendingTransition(0, 0);
	} else if (key.equals(KEY_RADIUS)) {
	    conf.setRadius(getRadius(this));
	} else if (key.equals(KEY_RINGTONE)) {
	    conf.setRingtone(getRingtone(this));
	} else if (key.equals(KEY_MAP_ICON)) {
	    conf.setShowMapIcon(isMapIconEnabled(this));
	} else if (key.equals(KEY_SPEED_RINGTONE)) {
	    conf.setSpeedRingtoneEnabled(isSpeedRingtoneEnabled(this));
	} else if (key.equals(KEY_SPEED_RINGTONE_VALUE)) {
	    conf.setSpeedRingtone(getSpeedRingtone(this));
	} else if (key.equals(KEY_ALERT_ALWAYS)) {
	    conf.setAlertAlways(alertAlways(this));
	} else if (key.equals(KEY_COUNTRY)) {
	    // The configuration gets the new country code before TrafficRadars.loadRadars is called.
	    conf.setCountryCode(getCountryCode(this));
	    TrafficRadars.getInstance(this).loadRadars();
	} else if (key.equals(KEY_UPDATE_AUTO)) {
	    conf.setUpdateAuto(isUpdateAutoEnabled(this));
	}
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
	boolean result = false;
	// The action-bar home button, enabled in onCreate, acts as back.
	if (item.getItemId() == android.R.id.home) {
	    this.onBackPressed();
	    result = true;
	} else {
	    result = super.onOptionsItemSelected(item);
	}
	return result;
    }

    @Override
    protected void onPause() {
	super.onPause();
	// Changes made while the screen is paused are not copied into conf by this activity.
	sp.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onResume() {
	super.onResume();
	sp.registerOnSharedPreferenceChangeListener(this);
    }

    public static boolean isMapIconEnabled(Context context) {
	return PreferenceManager.getDefaultSharedPreferences(context)
		.getBoolean(context.getString(R.string.pref_key_icon_map),
			DEF_MAP_ICON);
    }

    public static boolean alertAlways(Context context) {
	return PreferenceManager.getDefaultSharedPreferences(context)
		.getBoolean(context.getString(R.string.pref_key_alert_always),
			DEF_ALERT_FIXED);
    }

    public static boolean isSpeedRingtoneEnabled(Context context) {
	return PreferenceManager.getDefaultSharedPreferences(context)
		.getBoolean(context.getString(R.string.pref_key_speed_ringtone),
			DEF_SPEED_RINGTONE);
    }

    public static boolean isUpdateAutoEnabled(Context context) {
	return PreferenceManager.getDefaultSharedPreferences(context)
		.getBoolean(context.getString(R.string.pref_key_update_auto),
			DEF_UPDATE_AUTO);
    }

    /**
     * Stored as a string and parsed, e.g. "500" gives 500.0f; a non-numeric value throws
     * NumberFormatException.
     */
    public static float getRadius(Context context) {
	String result = PreferenceManager.getDefaultSharedPreferences(context)
		.getString(context.getString(R.string.pref_key_radius),
			context.getString(R.string.pref_def_radius));
	return Float.parseFloat(result);
    }

    /**
     * Null default lets callers tell an unset ringtone apart from a stored one.
     */
    private static String getRingtoneString(Context context) {
	return PreferenceManager.getDefaultSharedPreferences(context)
		.getString(context.getString(R.string.pref_key_custom_ringtone),
			null);
    }

    private static String getSpeedRingtoneString(Context context) {
	return PreferenceManager.getDefaultSharedPreferences(context)
		.getString(context.getString(R.string.pref_key_speed_ringtone_value),
			null);
    }

    /**
     * Falls back to SystemConfiguration's default country code when none is stored.
     */
    public static String getCountryCode(Context context) {
	return PreferenceManager
		.getDefaultSharedPreferences(context)
		.getString(context.getString(R.string.pref_key_select_country),
			SystemConfiguration.getDefaultCountryCode(context));
    }

    /**
     * An unset key yields the system default notification URI; a stored empty string is parsed as
     * it is rather than replaced.
     */
    public static Uri getRingtone(Context context) {
	Uri result;
	String ringtone = getRingtoneString(context);
	if (ringtone != null) {
	    result = Uri.parse(ringtone);
	} else {
	    result = RingtoneManager
		    .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
	}
	return result;
    }

    /**
     * Same rule as getRingtone, for the speed-alert ringtone key.
     */
    public static Uri getSpeedRingtone(Context context) {
	Uri result;
	String ringtone = getSpeedRingtoneString(context);
	if (ringtone != null) {
	    result = Uri.parse(ringtone);
	} else {
	    result = RingtoneManager
		    .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
	}
	return result;
    }
}
