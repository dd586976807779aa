/*
 * Inflates bookmark_row into itself, so the row's children are found through this view.
 */
package com.lanretix.familysmile.mvno;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * A bookmark or folder row of the bookmarks list.
 */
final class BookmarkRowView extends LinearLayout {

    BookmarkRowView(Context context) {
        super(context);
        inflate(context, R.layout.bookmark_row, this);
    }
}
