/*
 * Gives other components access to the bookmarks table through a ContentProvider with a single
 * path, bookmark, under its authority. onCreate sets up the URI matcher and the BookmarksDbHelper.
 * Each of query, insert, update and delete then asks the helper for the writable database and
 * passes selection and arguments straight to SQLite. Failures are logged and turned into a null or
 * zero result. Every write except a failed insert notifies observers.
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

public class NSDBProvider extends ContentProvider {

	/*** definitions ***/
	// Database information
	// Context に対して ContentProvider の登録を行う際に，ContentProvider のパスが元になる．
	private static final String AUTHORITY = "com.lanretix.familysmile.mvno.nsdbprovider";
	private static final String PATH_BOOKMARK = "bookmark";

	/**
	 * CONTENT_URI is this same object; appending a row id to it gives the per-row URI that insert
	 * returns.
	 */
	public static final Uri BOOKMARK_URI = Uri.parse("content://" + AUTHORITY + '/' + PATH_BOOKMARK);
	public static final Uri CONTENT_URI = BOOKMARK_URI;

	protected BookmarksDbHelper dbHelper;
	private UriMatcher uriMatcher;

	/**
	 * Match code for the bookmark path; the matcher returns NO_MATCH (-1) for anything else.
	 */
	private static final int CONTENT_ALL = 1;

	private static final String CONTENT_TYPE = "vnd.android.cursor.item/" + AUTHORITY;

	/*** Support methods ***/
	/**
     * NSDBProviderが取り扱うUriか否かを判定する。
     */
	@Override
	public String getType(Uri uri) {

		String ret = null;

		// Only the exact bookmark path matches. No # pattern is registered, so a row URI such as
		// .../bookmark/7 falls to the default case and throws.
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
	@Override
	public boolean onCreate() {

		boolean ret = true;

		// URI matchers
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(AUTHORITY, PATH_BOOKMARK, CONTENT_ALL);

		// Database helper
		dbHelper = new BookmarksDbHelper(getContext());

		return ret;
	}

	@Override
    public Cursor query(final Uri uri, final String[] projection, final String selection, final String[] selectionArgs, final String sortOrder) {

		Cursor ret = null;

		// The writable database is requested even for reads; this call sits outside the try, so an
		// exception while opening it reaches the caller.
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		try {
			// The URI does not select the table: any URI routed here reads bookmarks. If the query
			// throws, the error is logged and null is returned.
			ret = db.query("bookmarks", projection, selection, selectionArgs, null, null, sortOrder);
		} catch (Exception e) {
			Log.e("NS_DBProvider", e.toString());
		}

		if (null != ret) {
			// Ties the cursor to the caller's URI so it hears the notifyChange calls made by the
			// write methods.
			ret.setNotificationUri(getContext().getContentResolver(), uri);
		}

		return ret;
	}

	@Override
    public Uri insert(final Uri uri, final ContentValues values) {

		long id = 0;

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		try {
			// If the insert fails, null is returned and no change is notified.
			id = db.insertOrThrow("bookmarks", null, values);
		} catch (SQLException e) {
			Log.e("NS_DBProvider", e.toString());
			return null;
		}
		// Example: a new row with id 7 gives the bookmark URI with /7 appended. insertOrThrow
		// throws instead of returning -1, so id is a real row id here.
		Uri ret = ContentUris.withAppendedId(BOOKMARK_URI, id);

		// changes notification
		getContext().getContentResolver().notifyChange(ret, null);

		return ret;
	}

	@Override
    public int update(final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs) {

		int ret = 0;

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		try {
			// Returns the number of changed rows, or 0 if the update throws.
			ret = db.update("bookmarks", values, selection, selectionArgs);
		} catch (Exception e) {
			Log.e("NS_DBProvider", e.toString());
		}

		// changes notification
		getContext().getContentResolver().notifyChange(uri, null);

		return ret;
	}

	@Override
    public int delete(final Uri uri, final String where, final String[] whereArgs) {

		int ret = 0;

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		try {
			// A null where clause deletes every row, as SQLite's delete does; an exception gives
			// 0, and observers are still notified.
			ret = db.delete("bookmarks", where, whereArgs);
		} catch (Exception e) {
			Log.e("NS_DBProvider", e.toString());
		}

		// changes notification
		getContext().getContentResolver().notifyChange(uri, null);

		return ret;
	}

}
