/*
 * Feeds the download records to DownloadsAdapter: a CursorLoader reads every row of the downloads
 * provider, newest id first, and when it delivers, the adapter receives the cursor and the column
 * positions it reads rows with, then redraws. Both the adapter's constructor and its reload method
 * register this class for loader 0.
 */
package com.lanretix.familysmile.mvno.downloads;

import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;

import com.lanretix.familysmile.mvno.NSDownloadDBProvider;

final class CursorLoaderCallbacks implements LoaderManager.LoaderCallbacks {
    final DownloadsAdapter adapter;

    CursorLoaderCallbacks(DownloadsAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public final Loader onCreateLoader(int i, Bundle bundle) {
        // A null projection selects all columns and a null selection all rows; "_id DESC" puts the
        // most recently inserted record at the top of the list.
        return new CursorLoader(this.adapter.activity, NSDownloadDBProvider.CONTENT_URI, null, null, null, "_id DESC");
    }

    @Override
    public final void onLoadFinished(Loader loader, Object obj) {
        DownloadsAdapter downloadsAdapter = this.adapter;
        downloadsAdapter.cursor = (Cursor) obj;
        Cursor cursor = downloadsAdapter.cursor;
        DownloadsBaseActivity activity = this.adapter.activity;
        // Ties the cursor to the provider URI, so a change notified on that URI marks the cursor's
        // data as changed and lets the loader query again.
        cursor.setNotificationUri(activity.getContentResolver(), NSDownloadDBProvider.CONTENT_URI);
        downloadsAdapter = this.adapter;
        // Each index is looked up once per cursor so getItem can read rows by position; a column
        // missing from the result gives -1.
        downloadsAdapter.idColumn = downloadsAdapter.cursor.getColumnIndex("_id");
        downloadsAdapter = this.adapter;
        downloadsAdapter.urlColumn = downloadsAdapter.cursor.getColumnIndex("url");
        downloadsAdapter = this.adapter;
        downloadsAdapter.fileNameColumn = downloadsAdapter.cursor.getColumnIndex("file_name");
        downloadsAdapter = this.adapter;
        downloadsAdapter.destColumn = downloadsAdapter.cursor.getColumnIndex("dest");
        downloadsAdapter = this.adapter;
        downloadsAdapter.mimeTypeColumn = downloadsAdapter.cursor.getColumnIndex("mime_type");
        downloadsAdapter = this.adapter;
        downloadsAdapter.totalSizeColumn = downloadsAdapter.cursor.getColumnIndex("total_size");
        downloadsAdapter = this.adapter;
        downloadsAdapter.currentSizeColumn = downloadsAdapter.cursor.getColumnIndex("current_size");
        downloadsAdapter = this.adapter;
        downloadsAdapter.modifiedColumn = downloadsAdapter.cursor.getColumnIndex("modified");
        downloadsAdapter = this.adapter;
        downloadsAdapter.stateColumn = downloadsAdapter.cursor.getColumnIndex("state");
        downloadsAdapter = this.adapter;
        downloadsAdapter.contentUriColumn = downloadsAdapter.cursor.getColumnIndex("content_uri");
        this.adapter.notifyDataSetChanged();
    }

    @Override
    public final void onLoaderReset(Loader loader) {
        // With no cursor, getCount reports 0 until the next load finishes.
        this.adapter.cursor = null;
    }
}
