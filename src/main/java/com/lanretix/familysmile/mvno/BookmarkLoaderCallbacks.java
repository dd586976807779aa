/*
 * Loader callbacks that query NSDBProvider for rows whose type is 1, 2 or 3 and hand the resulting
 * cursor to the shared BookmarksAdapter. After each load the adapter rebuilds and redraws, and
 * MainActivity is told that bookmarks are ready. The adapter's cursor field is the state shared
 * with this class, and it is cleared on reset.
 */
package com.lanretix.familysmile.mvno;

import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;

final class BookmarkLoaderCallbacks implements LoaderManager.LoaderCallbacks {

    BookmarkLoaderCallbacks(final BookmarksAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public final Loader onCreateLoader(final int id, final Bundle args) {
        final String selection = "type=1 OR type=3 OR type=2";
        // Sorting by parent_id then position keeps each folder's children together and in their
        // stored order.
        final String sortOrder = "parent_id ASC, position ASC";
        return new CursorLoader(this.adapter.activity, NSDBProvider.CONTENT_URI, null, selection, null, sortOrder);
    }

    @Override
    public final void onLoadFinished(final Loader loader, final Object data) {
        this.adapter.cursor = (Cursor) data;
        // The query reads CONTENT_URI, but the cursor watches BOOKMARK_URI, so later bookmark
        // changes notified on that URI mark this cursor as changed.
        this.adapter.cursor.setNotificationUri(
            this.adapter.activity.getContentResolver(), NSDBProvider.BOOKMARK_URI);
        this.adapter.reload();
        this.adapter.notifyDataSetChanged();
        this.adapter.activity.onBookmarksLoaded(loader);
    }

    @Override
    public final void onLoaderReset(final Loader loader) {
        // After a reset the loader owns and may close the old cursor, so the adapter must stop
        // referring to it.
        this.adapter.cursor = null;
    }

    final BookmarksAdapter adapter;
}
