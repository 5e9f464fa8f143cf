package radar.gps.free.gratis.remote;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import radar.gps.free.gratis.model.TypeRadarFactory;
import radar.gps.free.gratis.model.UpdateItem;
import radar.gps.free.gratis.model.dao.Radar;
import radar.gps.free.gratis.model.dao.TypeRadar;
import radar.gps.free.gratis.moreapps.JSONParser;
import radar.gps.free.gratis.utils.ui.Utils;

/**
 * This is the class that downloads the update information from the remote
 * server
 */
public class UpdateLoader {

    private static UpdateLoader instance;
    private JSONParser jsonParser;

    /** Singleton */
    public static UpdateLoader getInstance() {
	if (instance == null) {
	    instance = new UpdateLoader();
	}
	return instance;
    }

    /** Private constructor */
    private UpdateLoader() {
	jsonParser = new JSONParser();
    }

    /**
     * This method loads the remote update information from the remote server
     * 
     * @return An {@link ArrayList} of {@link UpdateItem}
     * @throws JSONException
     */
    public ArrayList<UpdateItem> downloadUpdates() throws JSONException {
	ArrayList<UpdateItem> updateItems = new ArrayList<UpdateItem>();
	JSONObject jsonPoints = jsonParser
		.makeHttpRequest("https://updates.example/puntos.json");
	JSONArray points = jsonPoints.getJSONArray("puntos");

	for (int i = 0; i < points.length(); i++) {
	    JSONObject update = points.getJSONObject(i);
	    String url = update.getString("url");
	    String country = update.getString("pais");
	    String countryCode = update.getString("code");
	    String strdate = update.getString("date_released");
	    long date = Utils.parseStringDate(strdate);
	    UpdateItem item = new UpdateItem(url, country, countryCode, date);
	    updateItems.add(item);
	}
	return updateItems;
    }

    /**
     * Downloads and parses the information of the radars for a specific country
     * 
     * @param url
     *            The url from which the information is to be downloaded
     * @param types
     *            A {@link List} with the supported types of radars by the
     *            system
     * @return An {@link ArrayList} of {@link Radar} for the stores radars that
     *         where found in the selected country.
     * @throws ParserConfigurationException
     * @throws SAXException
     * @throws IOException
     * @throws XmlPullParserException
     */
    public ArrayList<Radar> downloadCountryData(String url, List<TypeRadar> types)
	    throws ParserConfigurationException, SAXException, IOException,
	    XmlPullParserException {
	ArrayList<Radar> result = new ArrayList<Radar>();
	String content = XMLReader.makeHttpRequest(url);

	XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
	// Namespace awareness makes getName return local names, so prefixed tags still match
	// "coordinates" and "styleUrl".
	factory.setNamespaceAware(true);
	XmlPullParser xpp = factory.newPullParser();
	xpp.setInput(new StringReader(content));
	int eventType = xpp.getEventType();

	// Temporal data and nodes
	String type = null;
	boolean isCoordinate = false;
	boolean isStyle = false;

	while (eventType != XmlPullParser.END_DOCUMENT) {
	    if (eventType == XmlPullParser.START_TAG) {
		if (xpp.getName() != null && xpp.getName().equals("coordinates")) {
		    isCoordinate = true;
		}
		if (xpp.getName() != null && xpp.getName().equals("styleUrl")) {
		    isStyle = true;
		}
	    } else if (eventType == XmlPullParser.END_TAG) {
		if (xpp.getName() != null && xpp.getName().equals("coordinates")) {
		    isCoordinate = false;
		}
		if (xpp.getName() != null && xpp.getName().equals("styleUrl")) {
		    isStyle = false;
		}
	    } else if (eventType == XmlPullParser.TEXT) {
		if (isStyle) {
		    type = xpp.getText().replace("#", "");
		} else if (isCoordinate) {
		    // Example: "-3.7,40.4,90" gives lng -3.7, lat 40.4, speed 90. Fewer than three fields
		    // throws ArrayIndexOutOfBoundsException, and a decimal speed throws
		    // NumberFormatException.
		    String[] info = xpp.getText().split(",");
		    double lng = Double.parseDouble(info[0]);
		    double lat = Double.parseDouble(info[1]);
		    int speed = Integer.parseInt(info[2]);
		    Radar r = new Radar();
		    r.setLatitude(lat);
		    r.setLongitude(lng);
		    r.setSpeed(speed);
		    r.setTypeRadar(TypeRadarFactory.getInstance(types, type));
		    result.add(r);
		}
	    }
	    eventType = xpp.next();
	}
	return result;
    }

    /**
     * Lists each character's code followed by a comma; "AB" gives "65,66,".
     */
    public static String displayCharValues(String s) {
	StringBuilder sb = new StringBuilder();
	for (char c : s.toCharArray()) {
	    sb.append((int) c).append(",");
	}
	return sb.toString();
    }

}
