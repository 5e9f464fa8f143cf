package radar.gps.free.gratis;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.rules.ExternalResource;

import radar.gps.free.gratis.model.TrafficRadars;
import radar.gps.free.gratis.preferences.SystemConfiguration;

/**
 * Test helpers: a fresh process state per test, waiting for background tasks, and the stub server.
 */
public class Harness {

	/**
	 * Clears the app's process-wide singletons, as a new process would have them.
	 */
	public static void resetSingletons() throws Exception {
		// Each class must keep a static field named "instance"; renaming it breaks this reflective
		// reset.
		for (Class<?> c : new Class<?>[] { TrafficRadars.class, SystemConfiguration.class }) {
			Field f = c.getDeclaredField("instance");
			f.setAccessible(true);
			// The target is null because the field is static.
			f.set(null, null);
		}
	}

	/**
	 * Runs the main looper until the condition holds; tasks work on their own threads meanwhile.
	 */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// A task that never finishes fails the test after 30 s instead of blocking the run.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			// idle runs posted main-thread work, such as task results. The short sleep gives
			// background threads time to progress.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/**
	 * A class rule that runs stubs/server as its own process on port 443 around a test class.
	 */
	public static class StubServer extends ExternalResource {
		private Process server;

		@Override
		protected void before() throws Exception {
			String stubs = System.getProperty("stubs.dir");
			// Runs the single source file with the JDK's own launcher, passing the data directory,
			// the keystore and its password.
			server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
					stubs + "/server/StubServer.java", stubs + "/data", stubs + "/server.p12", "changeit")
					.redirectErrorStream(true).start();
			// Blocks until the server prints its first line. Error output is merged, so a startup
			// failure shows up in the exception message.
			String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
			if (line == null || !line.startsWith("stub server ready")) {
				server.destroy();
				throw new IllegalStateException("stub server did not start: " + line);
			}
		}

		@Override
		protected void after() {
			server.destroy();
			try {
				// Waits for the process to end, so the port is free before the next test class
				// starts.
				server.waitFor();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}
}
