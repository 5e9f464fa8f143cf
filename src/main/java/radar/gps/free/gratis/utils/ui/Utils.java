package radar.gps.free.gratis.utils.ui;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Unit conversions and text formats shared by the screens.
 */
public class Utils {

	/**
	 * Converts a speed in m/s, as Location reports it, to km/h.
	 */
	public static float getSpeedKmPH(float speed) {
		// 1 m/s is 3.6 km/h, so 20 m/s gives 72.0 km/h.
		return speed * 3.6f;
	}

	/**
	 * Rounds half up to the given number of decimals; Infinity stays out of range instead of
	 * throwing.
	 */
	public static float roundFloat(float value, int decimals) {
		float factor = (float) Math.pow(10, decimals);
		// For example, roundFloat(1.236f, 2) gives 123.6, which rounds to 124 and returns 1.24.
		return Math.round(value * factor) / factor;
	}

	/**
	 * Formats a time in hours as "1 h 30 min" or "45 min", filling each format with one number.
	 */
	public static String getTimeString(float hours, String hoursFormat, String minutesFormat) {
		// Rounded to whole minutes. For example, 1.5 h gives 90, shown as "1 h 30 min"; 0.99 h
		// gives 59 min; 0.995 h gives 60, shown as "1 h 0 min".
		int minutes = Math.round(hours * 60);
		String strMinutes = String.format(minutesFormat, Integer.toString(minutes % 60));
		return minutes >= 60 ? String.format(hoursFormat, Integer.toString(minutes / 60)) + " " + strMinutes
				: strMinutes;
	}

	/**
	 * Parses a yyyy-MM-dd date to milliseconds; an unreadable date gives 0.
	 */
	public static long parseStringDate(String date) {
		try {
			// A new format is made on each call because SimpleDateFormat keeps state. The date is
			// read as midnight in the default time zone.
			return new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(date).getTime();
		} catch (ParseException e) {
			Log.e("Utils", e.toString());
			return 0;
		}
	}
}
