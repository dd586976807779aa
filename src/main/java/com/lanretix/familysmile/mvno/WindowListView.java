/*
 * Inflates the windows layout into this LinearLayout and wires its list to a WindowListAdapter and
 * to ItemClickListener action 1.
 */
package com.lanretix.familysmile.mvno;

import android.widget.LinearLayout;
import android.widget.ListView;

/**
 * View class that displays the open tab list
 */

final class WindowListView extends LinearLayout {

  final MainActivity activity;

  public WindowListView(MainActivity activity) {
    super(activity);
    this.activity = activity;
    WindowListAdapter adapter = new WindowListAdapter(this);
    inflate(activity, R.layout.windows, this);
    ListView listView = (ListView) findViewById(R.id.list);
    listView.setAdapter(adapter);
    listView.setOnItemClickListener(new ItemClickListener(this, 1));
  }
}
