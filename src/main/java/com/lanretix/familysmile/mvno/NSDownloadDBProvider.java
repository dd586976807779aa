/*
 * Gives other components access to the downloads table through a ContentProvider under its own
 * authority, with the single path download. onCreate builds the URI matcher and a
 * DownloadsDbHelper. Each query, insert, update and delete call takes the writable database from
 * that helper and hands the caller's selection, arguments and values to SQLite unchanged. Errors
 * are logged and reported as null or 0. Updates and deletes notify the caller's URI, and inserts
 * notify the new row's URI.
 */
package com.lanretix.familysmile.mvno;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

public class NSDownloadDBProvider extends ContentProvider {

	/*** definitions ***/
	// Database information
	// Context に対して ContentProvider の登録を行う際に，ContentProvider のパスが元になる．
	private static final String AUTHORITY = "com.lanretix.familysmile.mvno.nsdownloaddbprovider";
	private static final String PATH_DOWNLOAD = "download";

	public static final Uri DOWNLOAD_URI = Uri.parse("content://" + AUTHORITY + '/' + PATH_DOWNLOAD);
	public static final Uri CONTENT_URI = DOWNLOAD_URI;

	protected DownloadsDbHelper dbHelper;
	private UriMatcher uriMatcher;

	/**
	 * Match code 0 differs from NO_MATCH (-1), so the download path still matches.
	 */
	private static final int CONTENT_ALL = 0;

	private static final String CONTENT_TYPE = "vnd.android.cursor.item/" + AUTHORITY;

	/**
	 * Column names of the downloads table for callers to build projections; the provider itself
	 * never reads this array and passes projection through as given.
	 */
	public static final String[] COLUMNS = new String[]{
        "_id",
        "url",
        "file_name",
        "dest",
        "mime_type",
        "total_size",
        "current_size",
        "modified",
        "state",
        "content_uri"
    };

	/*** Support methods ***/
	/**
     * NSDownloadDBProviderが取り扱うUriか否かを判定する。
     */
	public String getType(Uri uri) {

		String ret = null;

		// Only the bare download path matches; any other URI, including one with a row id, throws
		// IllegalArgumentException.
		int uriType = uriMatcher.match(uri);
		switch (uriType) {
		case CONTENT_ALL:
			ret = CONTENT_TYPE;
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		return ret;
	}

	/*** Contents Provider methods ***/
	public boolean onCreate() {

		boolean ret = true;

		// URI matchers
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(AUTHORITY, PATH_DOWNLOAD, CONTENT_ALL);

		// Database helper
		dbHelper = new DownloadsDbHelper(getContext());

		return ret;
	}

	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

		Cursor ret = null;

		// The writable database is used for reads too; opening it is outside the try, so a failure
		// there reaches the caller.
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		try {
			// Projection, selection, arguments and sort order reach SQLite unchanged; a query that
			// throws returns null.
			ret = db.query("downloads", projection, selection, selectionArgs, null, null, sortOrder);
		} catch (Exception e) {
			Log.e("NS_DownloadDBProvider", e.toString());
		}

		if (null != ret) {
			ret.setNotificationUri(getContext().getContentResolver(), uri);
		}

		return ret;
	}

	public Uri insert(Uri uri, ContentValues values) {

		long id = 0;

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		try {
			// If the insert fails, null is returned and no change is notified.
			id = db.insertOrThrow("downloads", null, values);
		} catch (SQLException e) {
			Log.e("NS_DownloadDBProvider", e.toString());
			return null;
		}
		// For id 12 the result is the download URI with /12 appended; only this row URI is
		// notified, not the caller's URI.
		Uri ret = ContentUris.withAppendedId(DOWNLOAD_URI, id);

		// changes notification
		getContext().getContentResolver().notifyChange(ret, null);

		return ret;
	}

	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {

		int ret = 0;

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		try {
			// Returns the count of changed rows, or 0 after a logged exception; the caller's URI
			// is notified afterwards in either case.
			ret = db.update("downloads", values, selection, selectionArgs);
		} catch (Exception e) {
			Log.e("NS_DownloadDBProvider", e.toString());
		}

		// changes notification
		getContext().getContentResolver().notifyChange(uri, null);

		return ret;
	}

	public int delete(Uri uri, String where, String[] whereArgs) {

		int ret = 0;

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		try {
			// A null where clause removes every downloads row; an exception gives 0 and still
			// leads to a notification.
			ret = db.delete("downloads", where, whereArgs);
		} catch (Exception e) {
			Log.e("NS_DownloadDBProvider", e.toString());
		}

		// changes notification
		getContext().getContentResolver().notifyChange(uri, null);

		return ret;
	}

}
