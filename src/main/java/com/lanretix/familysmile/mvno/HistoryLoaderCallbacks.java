/*
 * Loads the history rows for HistoryAdapter through a CursorLoader, which queries in the
 * background. Each new cursor is pushed into the adapter, its groups are rebuilt and its
 * registered observers are told.
 */
package com.lanretix.familysmile.mvno;

import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.Bundle;

import java.util.Iterator;

final class HistoryLoaderCallbacks implements LoaderManager.LoaderCallbacks {
    final HistoryAdapter adapter;

    HistoryLoaderCallbacks(HistoryAdapter adapter) {
        super();
        this.adapter = adapter;
    }

    @Override
    public final Loader onCreateLoader(int id, Bundle bundle) {
        // Selects visited rows of type 0 or 3, newest first by modified_date.
        // BookmarkClickListener turns a type 0 row into type 3, so a bookmarked visited page stays
        // in this list.
        return new CursorLoader(adapter.activity, NSDBProvider.CONTENT_URI, null, "visits>0 AND (type=0 OR type=3)", null, "modified_date DESC");
    }

    @Override
    public final void onLoadFinished(Loader loader, Object cursor) {
        adapter.cursor = (Cursor) cursor;
        // Registering the provider URI lets writes to it, such as the bookmark update, mark the
        // cursor changed.
        adapter.cursor.setNotificationUri(adapter.activity.getContentResolver(), NSDBProvider.CONTENT_URI);
        // Groups are rebuilt before the observers are told, so any redraw they cause reads counts
        // from the new cursor.
        adapter.rebuildGroups();
        Iterator it = adapter.observers.iterator();
        while (it.hasNext()) {
            ((DataSetObserver) it.next()).onChanged();
        }
        adapter.activity.expandHistoryGroup(loader);
    }

    @Override
    public final void onLoaderReset(Loader loader) {
        // Drops the adapter's reference to the cursor the loader is releasing.
        adapter.cursor = null;
    }
}
