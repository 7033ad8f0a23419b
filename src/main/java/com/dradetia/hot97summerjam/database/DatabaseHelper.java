package com.dradetia.hot97summerjam.database;

import android.content.Context;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.dradetia.hot97summerjam.util.FileUtils;
import com.dradetia.hot97summerjam.util.Logger;
import com.dradetia.hot97summerjam.util.SettingsStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.acra.ErrorReporter;

/**
 * Opens a bundled SQLite file per domain; the file is copied in from a raw resource or a stream
 * rather than built by onCreate.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
	private static final String TAG = Logger.makeTag(DatabaseHelper.class);
	private static String SQLITE_NAME_FORMAT = "%1$s.sqlite";
	private static String RAW_NAME_FORMAT = "db%1$s";
	private final Context context;
	private SQLiteDatabase database;
	private String dbPath;
	private String dbFileName;
	private String rawResourceName;
	private final int bufferSize = 23 * 1024;

	/**
	 * Constructor Takes and keeps a reference of the passed context in order to
	 * access to the application assets and resources.
	 * 
	 * @param context
	 */
	public DatabaseHelper(Context context, String domain) {
		// The helper and dbFileName use the same name, so getReadableDatabase and the copy target
		// the same file. Example: domain "x" gives "x.sqlite" and raw resource "dbx".
		super(context, String.format(SQLITE_NAME_FORMAT, domain), null, 1);
		this.context = context;
		this.dbFileName = String.format(SQLITE_NAME_FORMAT, domain);
		this.rawResourceName = String.format(RAW_NAME_FORMAT, domain);
		this.dbPath = context.getDatabasePath(this.dbFileName).getPath();
	}

	public String getDbFileName() {
		return this.dbFileName;
	}

	/**
	 * Copies the bundled database unless it already exists, to avoid
	 * re-copying the file each time you open the application.
	 */
	public void ensureDatabase() throws IOException {
		if (!isDatabaseCopied()) {
			// Opening and closing once makes the system create the database directory and an empty
			// file, so the FileOutputStream in copyStream has a path to write to.
			this.getReadableDatabase().close();
			try {
				this.copyFromRawResource();
			} catch (IOException e) {
				// A failed copy is rethrown as an Error, so callers never continue with a
				// half-written database.
				throw new Error("Error copying database", e);
			}
		}
	}

	public void importDatabase(InputStream in) {
		// Only imports when no openable database exists at dbPath; an existing database is left
		// untouched and the stream is not read.
		if (!isDatabaseCopied()) {
			this.getReadableDatabase().close();
			try {
				this.copyStream(in, true);
			} catch (IOException e) {
				throw new Error("Error copying database", e);
			}
		}
	}

	protected boolean isDatabaseCopied() {
		return this.canOpenDatabase(dbPath);

	}

	/**
	 * Returns true only if the file opens read-only; a missing or corrupt file logs the
	 * SQLiteException and returns false.
	 */
	protected boolean canOpenDatabase(String path) {
		SQLiteDatabase checkDB = null;

		try {
			checkDB = SQLiteDatabase.openDatabase(path, null,
					SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);

		} catch (SQLiteException e) {
			Logger.error(TAG, "checkDatabase", e);
		}

		if (checkDB != null) {
			checkDB.close();
		}

		return checkDB != null;
	}

	public void deleteDatabase() throws IOException {
		// Closes open handles before the file is removed.
		close();
		context.deleteDatabase(dbFileName);
	}

	/**
	 * Copies your database from the raw resources to the just created empty
	 * database in the system folder, from where it can be accessed and
	 * handled. This is done by transferring ByteStream.
	 */
	protected void copyFromRawResource() throws IOException {
		// Open your local db as the input stream
		Resources resources = context.getResources();
		// The resource is looked up by name at runtime; if no raw resource matches, the identifier
		// is 0 and openRawResource throws.
		InputStream myInput = resources.openRawResource(resources.getIdentifier(rawResourceName, "raw",
				context.getPackageName()));

		copyStream(myInput, false);
		myInput.close();
	}

	/**
	 * Overwrites the file at dbPath. When deleteCopyMarker is false, stored files and the selected
	 * skin's settings are cleared after the copy.
	 */
	protected void copyStream(InputStream myInput, boolean deleteCopyMarker) throws IOException {
		Logger.info(TAG, "Copy Database - " + dbFileName);

		// Open the empty db as the output stream
		FileOutputStream myOutput = new FileOutputStream(this.dbPath);

		// transfer bytes from the inputfile to the outputfile
		byte[] buffer = new byte[bufferSize];
		int length;
		while ((length = myInput.read(buffer)) != -1) {
			myOutput.write(buffer, 0, length);
		}
		myOutput.flush();
		// The sync forces the bytes to disk before close; a failed sync is reported but does not
		// stop the copy.
		if (myOutput != null) {
			try {
				myOutput.getFD().sync();
			} catch (IOException e) {
				ErrorReporter.getInstance().b(e);
			}
		}

		// Close the streams
		myOutput.close();

		// Runs for the raw resource copy, not for importDatabase, which passes true.
		if (!deleteCopyMarker) {
			this.clearCopyMarker();
		}
	}

	/**
	 * Writes a byte copy of the live database file to eventdata.sql in the "database" directory,
	 * replacing any earlier export.
	 */
	public void exportToSdCard() throws IOException {
		Logger.info(TAG, "Copy Database To SD Card - " + dbFileName);

		// Open your local db as the input stream
		InputStream myInput = new FileInputStream(this.dbPath);

		// Open the export file as the output stream
		StringBuilder outFileName = new StringBuilder(FileUtils.getDir(this.context, "database", true, false).getPath())
				.append(File.separator).append("eventdata.sql");
		FileOutputStream myOutput = new FileOutputStream(outFileName.toString());

		// transfer bytes from the inputfile to the outputfile
		byte[] buffer = new byte[bufferSize];
		int length;
		while ((length = myInput.read(buffer)) != -1) {
			myOutput.write(buffer, 0, length);
		}
		myOutput.flush();
		if (myOutput != null) {
			try {
				myOutput.getFD().sync();
			} catch (IOException e) {
				ErrorReporter.getInstance().b(e);
			}
		}

		// Close the streams
		myOutput.close();
		myInput.close();
	}

	/**
	 * Data derived from the previous database would no longer match the freshly copied one, so it
	 * is wiped.
	 */
	private void clearCopyMarker() {
		// Delete the stored files and clear the stored settings
		FileUtils.deleteRecursively(FileUtils.getDir(context, true));

		SettingsStore.Editor settings = SettingsStore.forSelectedSkin(this.context).newEditor();
		settings.clear();
		settings.commit();
	}

	@Override
	public synchronized void close() {
		// Closes the locally held handle as well as the one managed by SQLiteOpenHelper.
		if (database != null) {
			database.close();
		}
		super.close();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// do nothing
	}

	// #onUpgrade method is never called, because the database
	// version number is always 1.
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// do nothing
	}
}
