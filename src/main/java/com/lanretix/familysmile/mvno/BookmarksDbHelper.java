/*
 * Opens the nsbookmarks.db database at schema version 1 and creates its single bookmarks table.
 * The table holds both folders and bookmarks, linked by parent_id.
 */
package com.lanretix.familysmile.mvno;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

  /**
   * SQLite database helper class for bookmarks.
   */

  final class BookmarksDbHelper extends SQLiteOpenHelper {

    public BookmarksDbHelper(Context context) {
      super(context, "nsbookmarks.db", null, 1);
    }

    /**
     * A failed CREATE is logged and swallowed, so the helper still returns without a table.
     */
    @Override
    public final void onCreate(SQLiteDatabase db) {
      try {
        db.execSQL("CREATE TABLE bookmarks (id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER, parent_id INTEGER, position INTEGER, title TEXT, url TEXT, visits INTEGER, created_date DOUBLE, modified_date DOUBLE,favicon BLOB);");
        return;
      } catch (SQLException e) {
        Log.e("NS_DBProvider", e.toString());
      }
    }

    /**
     * Any version change drops the bookmarks table and recreates it empty, so stored bookmarks do
     * not survive an upgrade.
     */
    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      try {
        db.execSQL("DROP TABLE IF EXISTS bookmarks");
      } catch (SQLException e) {
        Log.e("NS_DBProvider", e.toString());
      }
      onCreate(db);
    }
  }
