package radar.gps.free.gratis.remote;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a remote file with a GET request.
 */
public class XMLReader {

    /**
     * Blocking; returns the body of the response, line by line.
     */
    public static String makeHttpRequest(String url) throws IOException {
	HttpURLConnection connection = (HttpURLConnection) new URL(url)
		.openConnection();
	try {
	    // The body is always decoded as UTF-8, whatever charset the response declares. For an HTTP
	    // error status, getInputStream throws IOException.
	    BufferedReader reader = new BufferedReader(new InputStreamReader(
		    connection.getInputStream(), "UTF-8"));
	    StringBuilder sb = new StringBuilder();
	    String line;
	    while ((line = reader.readLine()) != null) {
		// readLine drops line endings, so each line gets '\n'. "\r\n" becomes "\n", and a
		// non-empty result always ends with '\n'.
		sb.append(line).append('\n');
	    }
	    reader.close();
	    return sb.toString();
	} finally {
	    // Runs on every path, including when reading throws.
	    connection.disconnect();
	}
    }
}
