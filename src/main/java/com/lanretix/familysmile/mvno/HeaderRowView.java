/*
 * A row view with no state of its own: the constructor inflates the bookmark header layout
 * straight into this LinearLayout.
 */
package com.lanretix.familysmile.mvno;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * The first row of the bookmarks list, which adds the page the browser shows.
 */
final class HeaderRowView extends LinearLayout {

    HeaderRowView(Context context) {
        super(context);
        inflate(context, R.layout.bookmark_header_row, this);
    }
}
