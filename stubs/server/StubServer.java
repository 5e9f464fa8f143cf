// Stand-in for the app's update server and app-list server: a small HTTPS server for files in a folder.
// Run: java stubs/server/StubServer.java <dataDir> <keystore.p12> <password> [port]
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class StubServer {

	public static void main(String[] args) throws Exception {
		if (args.length < 3) {
			System.err.println("usage: java StubServer.java <dataDir> <keystore.p12> <password> [port]");
			System.exit(2);
		}
		Path root = Paths.get(args[0]).toAbsolutePath().normalize();
		char[] password = args[2].toCharArray();
		int port = args.length > 3 ? Integer.parseInt(args[3]) : 443;

		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(args[1])) {
			keyStore.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", exchange -> serve(root, exchange));
		server.start();
		System.out.println("stub server ready on port " + port);
	}

	private static void serve(Path root, HttpExchange exchange) throws IOException {
		try {
			// getPath() leaves out the query string; the same files serve both host names.
			Path file = root.resolve("." + exchange.getRequestURI().getPath()).normalize();
			if (!file.startsWith(root) || !Files.isRegularFile(file)) {
				byte[] body = "not found\n".getBytes("UTF-8");
				exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
				exchange.sendResponseHeaders(404, body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
				return;
			}
			byte[] body = Files.readAllBytes(file);
			exchange.getResponseHeaders().set("Content-Type", contentType(file.getFileName().toString()));
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		} finally {
			exchange.close();
		}
	}

	private static String contentType(String name) {
		if (name.endsWith(".json")) {
			return "application/json";
		} else if (name.endsWith(".kml")) {
			return "application/vnd.google-earth.kml+xml";
		} else if (name.endsWith(".html")) {
			return "text/html; charset=utf-8";
		} else if (name.endsWith(".png")) {
			return "image/png";
		}
		return "application/octet-stream";
	}
}
