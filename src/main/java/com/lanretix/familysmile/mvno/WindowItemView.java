/*
 * A LinearLayout row for the window list. It inflates the window layout into itself and keeps its
 * WindowListAdapter, which fills the row in getView and reads the adapter's count through it.
 */
package com.lanretix.familysmile.mvno;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

final class WindowItemView extends LinearLayout {

    WindowItemView(final WindowListAdapter listAdapter, final Context context) {
        super(context);
        this.adapter = listAdapter;
        View.inflate(context, R.layout.window, this);
    }

    final WindowListAdapter adapter;
    public static final int defaultId = 0;
}
