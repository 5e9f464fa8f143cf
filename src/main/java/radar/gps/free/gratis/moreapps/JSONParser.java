package radar.gps.free.gratis.moreapps;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import radar.gps.free.gratis.remote.XMLReader;

/**
 * Fetches a JSON document with a GET request.
 */
public class JSONParser {

	/**
	 * A failed fetch is thrown as a JSONException too, so the caller's task reports it.
	 */
	public JSONObject makeHttpRequest(String url) throws JSONException {
		try {
			// A body that is not a JSON object makes this constructor throw JSONException as well.
			return new JSONObject(XMLReader.makeHttpRequest(url));
		} catch (IOException e) {
			throw new JSONException(e.toString());
		}
	}
}
