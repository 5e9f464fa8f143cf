package radar.gps.free.gratis.model;

import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import radar.gps.free.gratis.preferences.AppConstants;

/**
 * Copies the bundled radar database out of the assets into app storage once, so it can be opened
 * read-write.
 */
public class DBUtils {
	private final String TAG = "DBUtils";
	private Context context;

	public DBUtils(Context context) {
		this.context = context;
	}

	/**
	 * Must run before TrafficRadars.getInstance, whose constructor opens this file directly.
	 */
	public void setupDatabase() throws IOException {
		if (!existsDatabase()) {
			createDatabaseFile();
		}

		// Database is ready to be used.
		Log.i(TAG, "Database setup completed succesfully.");
		Log.i(TAG, "Database file: " + DBUtils.getDatabaseFullPath(this.context));
	}

	/**
	 * Returns the app default database path.
	 */
	private static String getDatabasePath(Context context) {
		// The path always ends with a slash, so callers append a bare file name.
		return context.getFilesDir().getPath() + "/databases/";
	}

	/**
	 * Returns the app default database file full path.
	 */
	public static String getDatabaseFullPath(Context context) {
		return getDatabasePath(context) + AppConstants.DATABASE_NAME;
	}

	/**
	 * Checks if the database already exists.
	 */
	private boolean existsDatabase() {
		boolean existsDatabase = false;

		try {
			// Specify the path to the existing pre-filled database:
			String databasePath = getDatabaseFullPath(this.context);

			// The database exists if its file exists.
			File dbfile = new File(databasePath);
			// Only file presence counts; the copy is made under another name and renamed to this
			// one only when complete, so an interrupted copy is made again.
			existsDatabase = dbfile.exists();
		} catch (SQLiteException e) {
			// Database doesn't exist yet.
			Log.e(DBUtils.class.getName(), e.toString());
		}

		return existsDatabase;
	}

	/**
	 * Creates the database file using a stream from the assets database file.
	 * 
	 * @throws IOException
	 * */
	private void createDatabaseFile() throws IOException {
		// Creates the dir if it didn't exist before
		File databaseDir = new File(getDatabasePath(this.context));
		// mkdirs returns false when the directory already exists too, so this warning also fires
		// on a normal reinstall.
		boolean create = databaseDir.mkdirs();
		if (!create) {
			Log.w(TAG, "Can't create " + databaseDir.getPath());
		}

		// Creates an empty database file
		FileOutputStream fos = new FileOutputStream(getDatabaseFullPath(this.context) + ".tmp");
		// The empty file is truncated and replaced by copyDatabase, which opens the same path
		// again.
		fos.flush();
		fos.close();
		copyDatabase();
	}

	/**
	 * Copies database available in assets to destination database.
	 */
	private void copyDatabase() throws IOException {
		// Open your local db as the input stream
		InputStream in = this.context.getAssets().open(AppConstants.DATABASE_NAME);

		// Path to the just created empty database
		String outFileName = DBUtils.getDatabaseFullPath(this.context) + ".tmp";

		// Open destination db as the output stream
		OutputStream out = new FileOutputStream(outFileName);

		// Transfer data from asset database to destination database.
		byte[] buffer = new byte[1024];
		int length;

		// A read of 0 or -1 ends the copy; if read or write throws, neither stream is closed.
		while ((length = in.read(buffer)) > 0) {
			out.write(buffer, 0, length);
		}

		// Close DBs streams
		out.flush();
		out.close();
		in.close();
		new File(outFileName).renameTo(new File(DBUtils.getDatabaseFullPath(this.context)));
	}
}
