package radar.gps.free.gratis.model;

/**
 * One entry of the remote update list: where a country's radar data is, and the date it was
 * released, in milliseconds.
 */
public class UpdateItem {
	private String url;
	private String country;
	private String countryCode;
	/**
	 * Milliseconds. getAvailableUpdates compares it with the date kept for the same country, so a
	 * larger value means a newer release.
	 */
	private long date;

	public UpdateItem(String url, String country, String countryCode, long date) {
		this.url = url;
		this.country = country;
		this.countryCode = countryCode;
		this.date = date;
	}

	public String getUrl() {
		return url;
	}

	public String getCountry() {
		return country;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public long getDate() {
		return date;
	}
}
