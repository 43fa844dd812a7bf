/*
 * Wraps the app's SQLite database "data" and its lightnotes table, offering insert, update,
 * delete, single-row and all-row queries on notes. open() must run before any other method,
 * because it creates the helper and the writable database they use, and close() releases the
 * helper. Each row holds a title, a body, creation and update date strings and an integer
 * category.
 */
package com.cynodex.lightnotes;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class NotesDbAdapter extends Activity {
	public static final String KEY_TITLE = "title";
	public static final String KEY_BODY = "body";
	public static final String KEY_ROWID = "_id";
	public static final String KEY_CREATEDATE = "createdate";
	public static final String KEY_UPDATEDATE = "updatedate";
	public static final String KEY_CATEGORY = "category";

	private static final String TAG = "NotesDbAdapter";
	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;

	private static final String DATABASE_CREATE = "create table lightnotes (_id integer primary key autoincrement, "
			+ "title text not null, body text not null, createdate text not null, updatedate text not null, category integer not null);";

	static final String DATABASE_NAME = "data";
	private static final String DATABASE_TABLE = "lightnotes";
	private static final int DATABASE_VERSION = 2;

	private final Context mCtx;

	/**
	 * Creates the table the first time the database is opened; a stored version below
	 * DATABASE_VERSION triggers onUpgrade instead.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(final SQLiteDatabase db) {
			db.execSQL(DATABASE_CREATE);
		}

		@Override
		public void onUpgrade(final SQLiteDatabase db,
				final int oldVersion, final int newVersion) {
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
					+ newVersion + ", which will destroy all old data");
			db.execSQL("DROP TABLE IF EXISTS notes");
			onCreate(db);
		}

	}

	public NotesDbAdapter(final Context ctx) {
		this.mCtx = ctx;
	}

	public NotesDbAdapter open() throws SQLException {
		mDbHelper = new DatabaseHelper(mCtx);
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		mDbHelper.close();
	}

	/**
	 * Both date columns get the same value at creation; returns the new row id, or -1 when SQLite
	 * rejects the insert.
	 */
	public long createNote(final String title, final String body,
			final String createdate, final int category) {

		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_TITLE, title);
		initialValues.put(KEY_BODY, body);
		initialValues.put(KEY_CREATEDATE, createdate);
		initialValues.put(KEY_UPDATEDATE, createdate);
		initialValues.put(KEY_CATEGORY, category);

		return mDb.insert(DATABASE_TABLE, null, initialValues);
	}

	/**
	 * The id is a long, so the where clause built by concatenation can only hold a number; returns
	 * true when at least one row was removed.
	 */
	public boolean deleteNote(final long rowId) {

		return mDb.delete(DATABASE_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
	}

	/**
	 * sorting is passed as the ORDER BY clause, for instance "title ASC"; null leaves the order to
	 * SQLite.
	 */
	public Cursor fetchAllNotes(final String sorting) {
		return mDb.query(DATABASE_TABLE, new String[] { KEY_ROWID, KEY_TITLE,
				KEY_BODY, KEY_CREATEDATE, KEY_UPDATEDATE, KEY_CATEGORY }, null,
				null, null, null, sorting);
	}

	/**
	 * Counts notes by querying every row and reading the cursor's size, closing the cursor before
	 * returning.
	 */
	public int getRows() {
		Cursor cursor = mDb.query(DATABASE_TABLE, new String[] { KEY_ROWID, KEY_TITLE,
				KEY_BODY, KEY_CREATEDATE, KEY_UPDATEDATE, KEY_CATEGORY }, null,
				null, null, null, null);
		int rows = cursor.getCount();
		cursor.close();
		return rows;
	}

	public Cursor fetchNote(final long rowId) throws SQLException {

		Cursor mCursor = mDb.query(true, DATABASE_TABLE, new String[] {
				KEY_ROWID, KEY_TITLE, KEY_BODY, KEY_CREATEDATE, KEY_UPDATEDATE,
				KEY_CATEGORY }, KEY_ROWID + "=" + rowId, null, null, null,
				null, null);
		// The cursor is moved to its first row so callers can read columns straight away; with no
		// matching id it stays empty and column reads fail.
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	/**
	 * Leaves createdate untouched; returns false when no row has that id.
	 */
	public boolean updateNote(final long rowId, final String title,
			final String body, final String updatedate, final int category) {
		ContentValues args = new ContentValues();
		args.put(KEY_TITLE, title);
		args.put(KEY_BODY, body);
		args.put(KEY_UPDATEDATE, updatedate);
		args.put(KEY_CATEGORY, category);

		return mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
	}
}
