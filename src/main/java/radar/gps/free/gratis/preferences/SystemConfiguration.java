package radar.gps.free.gratis.preferences;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Locale;

import radar.gps.free.gratis.SplashScreenActivity;
import radar.gps.free.gratis.model.UpdateItem;
import radar.gps.free.gratis.model.dao.Radar;

import radares.moviles.fijos.gratis.R;

/**
 * Process-wide configuration. The settings edited on the Preferences screen are read once and
 * then kept up to date by the setters that screen calls; sound and language live in the default
 * preferences.
 */
public class SystemConfiguration {

    private static SystemConfiguration instance;
    private Context context;
    private SharedPreferences prefs;
    private float radius;
    private Uri ringtone;
    private Uri speedRingtone;
    private boolean speedRingtoneEnabled;
    private boolean showMapIcon;
    private boolean alertAlways;
    private String countryCode;
    private boolean updateAuto;
    private String language;
    private boolean closeMain;
    private boolean pendingLanguageChange;

    private SystemConfiguration(Context context) {
	// The singleton lives as long as the process, so it keeps the application context rather than
	// the caller's activity.
	this.context = context.getApplicationContext();
	prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
	// The values are read once here. Later changes reach this object only through the setters
	// below, and those setters do not write back to the preferences.
	radius = Preferences.getRadius(this.context);
	ringtone = Preferences.getRingtone(this.context);
	speedRingtone = Preferences.getSpeedRingtone(this.context);
	speedRingtoneEnabled = Preferences.isSpeedRingtoneEnabled(this.context);
	showMapIcon = Preferences.isMapIconEnabled(this.context);
	alertAlways = Preferences.alertAlways(this.context);
	countryCode = Preferences.getCountryCode(this.context);
	updateAuto = Preferences.isUpdateAutoEnabled(this.context);
	// Until a language is saved, the device's language at first use is taken.
	language = prefs.getString(AppConstants.LANGUAGE, Locale.getDefault()
		.getLanguage());
    }

    /**
     * Not synchronized; the application context of the first caller is kept.
     */
    public static SystemConfiguration getInstance(Context context) {
	if (instance == null) {
	    instance = new SystemConfiguration(context);
	}
	return instance;
    }

    /**
     * The device locale's country in lower case, or the default country when it has none.
     */
    public static String getDefaultCountryCode(Context context) {
	// Resources.getSystem() is not changed by changeApplicationLanguage, so the result follows the
	// device locale, not the chosen language.
	String country = Resources.getSystem().getConfiguration().locale
		.getCountry();
	// Lower-casing with Locale.US keeps "IT" as "it" even under a default locale with different
	// casing rules.
	return country.length() > 0 ? country.toLowerCase(Locale.US)
		: AppConstants.DEFAULT_COUNTRY_CODE;
    }

    public static boolean isHomeScreenShortcutInstalled(Context context) {
	return PreferenceManager.getDefaultSharedPreferences(context)
		.getBoolean(AppConstants.HOME_SCREEN_SHORTCUT_ADDED, false);
    }

    /**
     * Asks the launcher for a home screen shortcut to the splash screen, and remembers that it
     * was asked.
     */
    public static void addShortcut(Context context) {
	Intent shortcutIntent = new Intent(context.getApplicationContext(),
		SplashScreenActivity.class);
	shortcutIntent.setAction(Intent.ACTION_MAIN);
	Intent addIntent = new Intent(
		"com.android.launcher.action.INSTALL_SHORTCUT");
	addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
	addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME,
		context.getString(R.string.app_name));
	addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
		Intent.ShortcutIconResource.fromContext(context,
			R.drawable.ic_launcher));
	context.sendBroadcast(addIntent);
	// The flag is set once the broadcast is sent, whether or not the launcher actually adds the
	// shortcut.
	PreferenceManager.getDefaultSharedPreferences(context).edit()
		.putBoolean(AppConstants.HOME_SCREEN_SHORTCUT_ADDED, true)
		.commit();
    }

    /**
     * Applies the configured language to the application's resources.
     */
    public void changeApplicationLanguage() {
	Locale locale = new Locale(language);
	// This changes the default for the whole process, so String.format and date formats without an
	// explicit locale follow it too.
	Locale.setDefault(locale);
	Resources resources = context.getResources();
	// Copies the current configuration, so only the locale changes.
	Configuration config = new Configuration(resources.getConfiguration());
	config.locale = locale;
	resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    public String getLanguage() {
	return language;
    }

    /**
     * A different language marks the pending change that the main screen acts on when it
     * resumes.
     */
    public void setLanguage(String language) {
	// language must not be null. Passing the current language does nothing: no write and no
	// pending flag.
	if (!language.equals(this.language)) {
	    this.language = language;
	    prefs.edit().putString(AppConstants.LANGUAGE, language).commit();
	    pendingLanguageChange = true;
	}
    }

    public boolean isSoundEnabled() {
	// Sound counts as on until it is first toggled.
	return prefs.getBoolean(AppConstants.SOUND_ENABLED, true);
    }

    public void toggleSound() {
	// The stored value is read and then inverted, so two toggles return to the starting state.
	prefs.edit().putBoolean(AppConstants.SOUND_ENABLED, !isSoundEnabled())
		.commit();
    }

    /**
     * Fixed radars alert only with the alert always setting; any other radar always alerts.
     */
    public boolean alertOnRadar(Radar radar) {
	return alertAlways || !radar.isFixed();
    }

    public String getMarketLink() {
	return "https://play.google.com/store/apps/details?id="
		+ context.getPackageName();
    }

    /**
     * Keeps the country, release date and url of a downloaded update under its country code.
     */
    public void saveCountryMetadata(UpdateItem item) {
	String code = item.getCountryCode();
	// Keys are the country code plus a suffix. For example, the date for "es" is kept under "es" +
	// SUFFIX_DATE, which getAvailableUpdates reads back.
	prefs.edit().putString(code + AppConstants.SUFFIX_COUNTRY, item.getCountry())
		.putLong(code + AppConstants.SUFFIX_DATE, item.getDate())
		.putString(code + AppConstants.SUFFIX_URL, item.getUrl()).commit();
    }

    /**
     * Returns the items released after the data kept for their country.
     */
    public ArrayList<UpdateItem> getAvailableUpdates(ArrayList<UpdateItem> items) {
	ArrayList<UpdateItem> result = new ArrayList<UpdateItem>();
	for (UpdateItem item : items) {
	    // A country with no kept date compares against 0, so any positive date counts as newer. A
	    // date of 0, which parseStringDate returns for an unreadable date, never counts.
	    if (item.getDate() > prefs.getLong(item.getCountryCode()
		    + AppConstants.SUFFIX_DATE, 0)) {
		result.add(item);
	    }
	}
	return result;
    }

    public float getRadius() {
	return radius;
    }

    /**
     * Held in memory only, like the other setters below. A new process reads the preferences
     * again.
     */
    public void setRadius(float radius) {
	this.radius = radius;
    }

    public Uri getRingtone() {
	return ringtone;
    }

    public void setRingtone(Uri ringtone) {
	this.ringtone = ringtone;
    }

    public Uri getSpeedRingtone() {
	return speedRingtone;
    }

    public void setSpeedRingtone(Uri speedRingtone) {
	this.speedRingtone = speedRingtone;
    }

    public boolean isSpeedRingtoneEnabled() {
	return speedRingtoneEnabled;
    }

    public void setSpeedRingtoneEnabled(boolean speedRingtoneEnabled) {
	this.speedRingtoneEnabled = speedRingtoneEnabled;
    }

    public boolean isShowMapIcon() {
	return showMapIcon;
    }

    public void setShowMapIcon(boolean showMapIcon) {
	this.showMapIcon = showMapIcon;
    }

    public void setAlertAlways(boolean alertAlways) {
	this.alertAlways = alertAlways;
    }

    public String getCountryCode() {
	return countryCode;
    }

    public void setCountryCode(String countryCode) {
	this.countryCode = countryCode;
    }

    public boolean isUpdateAuto() {
	return updateAuto;
    }

    public void setUpdateAuto(boolean updateAuto) {
	this.updateAuto = updateAuto;
    }

    public boolean isCloseMain() {
	return closeMain;
    }

    /**
     * Not persisted; it starts false in every new process.
     */
    public void setCloseMain(boolean closeMain) {
	this.closeMain = closeMain;
    }

    public boolean isPendingLanguageChange() {
	return pendingLanguageChange;
    }

    /**
     * Not persisted, so whoever acts on the pending change has to clear it here.
     */
    public void setPendingLanguageChange(boolean pendingLanguageChange) {
	this.pendingLanguageChange = pendingLanguageChange;
    }
}
