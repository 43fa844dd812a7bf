/*
 * Copies the notes database file byte for byte to a fixed file in the external storage root, and
 * copies it back, through one private copy routine. The Application instance stores itself in a
 * static context during onCreate, and getDatabaseFile needs that context, so the static methods
 * work only after the app has started. A failed copy is logged, not thrown, so exportDB and
 * importDB return normally either way.
 */
package com.cynodex.lightnotes;

import android.app.Application;
import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

/**
 * Copies the notes database to a backup file on external storage and back. The callers use the
 * static methods without a context, so this class is also the app's Application, which keeps the
 * context that finds the database.
 */
public class ExportImportDB extends Application {
	private static final String TAG = "ExportImportDB";
	private static final String BACKUP_NAME = "lightnotes.db";

	/**
	 * Null until onCreate runs, so getDatabaseFile throws a NullPointerException if it is called
	 * earlier.
	 */
	private static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		context = this;
	}

	static File getDatabaseFile() {
		return context.getDatabasePath(NotesDbAdapter.DATABASE_NAME);
	}

	static File getBackupFile() {
		return new File(Environment.getExternalStorageDirectory(), BACKUP_NAME);
	}

	public static void exportDB() {
		copy(getDatabaseFile(), getBackupFile());
	}

	/**
	 * Without a backup file the database stays as it is.
	 */
	public static void importDB() {
		copy(getBackupFile(), getDatabaseFile());
	}

	private static void copy(final File from, final File to) {
		try {
			// The source opens first, so a missing one leaves the target untouched.
			FileChannel src = new FileInputStream(from).getChannel();
			// Opening the output stream truncates the target, and transferFrom then writes
			// src.size() bytes starting at position 0.
			FileChannel dst = new FileOutputStream(to).getChannel();
			dst.transferFrom(src, 0, src.size());
			src.close();
			dst.close();
		} catch (IOException e) {
			// Callers cannot tell from the return value whether the copy happened.
			Log.e(TAG, "Copying " + from + " to " + to + " failed", e);
		}
	}
}
