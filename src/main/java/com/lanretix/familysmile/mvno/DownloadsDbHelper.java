/*
 * Opens downloads.db at schema version 2. A fresh install creates the downloads table with the
 * content_uri column already present, while an upgrade adds that column to the existing table. In
 * both paths an SQL error is logged and rethrown, so opening the database fails instead of
 * continuing with a partial schema.
 */
package com.lanretix.familysmile.mvno;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * SQLite database helper class for downloads.
 */

final class DownloadsDbHelper extends SQLiteOpenHelper {

  public DownloadsDbHelper(Context context) {
    super(context, "downloads.db", null, 2);
  }

  /**
   * The ALTER runs no matter what oldVersion is, so it assumes the existing table lacks
   * content_uri.
   */
  @Override
  public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    String CONTENT_URI_COLUMN = "content_uri";
    try {
      db.execSQL(new StringBuilder().append("ALTER TABLE downloads ADD COLUMN ").append(CONTENT_URI_COLUMN).append(" TEXT;").toString());
    } catch (SQLException e) {
      Log.e("NS_FamilySmile", e.toString());
      // Rethrowing makes the open call fail instead of leaving a table without the column.
      throw e;
    }
  }

  @Override
  public final void onCreate(SQLiteDatabase db) {
    try {
      db.execSQL("CREATE TABLE IF NOT EXISTS downloads(_id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT, file_name TEXT, dest TEXT, mime_type TEXT, cookies TEXT, user_agent TEXT, total_size INTEGER, current_size INTEGER, modified BIGINT, state INTEGER, content_uri TEXT);");
      return;
    } catch (SQLException localSQLException) {
      Log.e("NS_FamilySmile", localSQLException.toString());
      throw localSQLException;
    }
  }
}
