/*
 * Lazily created singleton that fetches a JSON app list and fills each entry from its store web
 * page. readJsonData takes the "atributos" array of the first "menus" element and builds one model
 * per element from "name" and "valor". readPlayStoreData then loads that URL and overwrites the
 * name and sets icon URL and description. Both block on network I/O.
 */
package radar.gps.free.gratis.moreapps;

import java.io.IOException;
import java.util.LinkedList;
import java.util.Locale;

import k.gcm.lib.model.MoreAppsModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class RemoteAppLoader {

	public static final String URL_MORE_APPS = "https://files.example/appwall_1.json?dl=1";

	private static RemoteAppLoader instance;
	
	private JSONParser jsonParser;
	
	public static RemoteAppLoader getInstance() {
		if (instance == null) {
			instance = new RemoteAppLoader();			
		}
		return instance;
	}
	private RemoteAppLoader() {
		jsonParser = new JSONParser();
	}
	
	public LinkedList<MoreAppsModel> readJsonData()
			throws JSONException {
		
		JSONObject jsonObject = jsonParser.makeHttpRequest(URL_MORE_APPS);

		// A missing key or empty "menus" array throws JSONException to the caller.
		JSONArray jsonSubmenues = jsonObject.getJSONArray("menus")
				.getJSONObject(0).getJSONArray("atributos");
		
		LinkedList<MoreAppsModel> apps = new LinkedList<MoreAppsModel>();

		for (int j = 0; j < jsonSubmenues.length(); j++) {
			JSONObject jsonApp = jsonSubmenues.getJSONObject(j);

			String name = jsonApp.getString("name");
			String value = jsonApp.getString("valor");

			MoreAppsModel app = new MoreAppsModel();
			app.setAppName(name);
			app.setAppUrl(value);
			
			apps.add(app);
		}

		return apps;
	}

	public void readPlayStoreData(MoreAppsModel app) throws IOException {
		// Appends the device language as "&hl=", for example "&hl=es", so the URL must already
		// carry a query string; the timeout is 30000 ms, that is 30 seconds.
		Document doc = Jsoup.connect(app.getAppUrl() +"&hl="+ Locale.getDefault().getLanguage()).timeout(30000).get();

		Element appDIVImage = doc.select("div.cover-container img").first();

		Element appDIVDescription = doc.select("div[class=id-app-orig-desc]")
				.first();

		Element appTitle = doc.select("div.document-title div").first();

		
		// first() returns null when a selector matches nothing, and this line then throws
		// NullPointerException.
		String appName = appTitle.ownText();
				
		String urlImage = appDIVImage.attr("src");
		
		if (urlImage.endsWith("-rw")) {
			// replace removes every "-rw" in the URL, not only the trailing one that the check
			// found.
			urlImage = urlImage.replace("-rw", "");
		}
		
		String description = appDIVDescription.ownText();
		
		app.setAppImageUrl(urlImage);
		app.setAppName(appName);
		app.setAppDescription(description);
	}
}
