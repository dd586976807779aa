/*
 * Handles a tap on an entry in BookmarksActivity's expandable history list. It asks the activity's
 * history adapter for that entry's intent, returns it as the result and closes the screen.
 */
package com.lanretix.familysmile.mvno;

import android.app.Activity;
import android.view.View;
import android.widget.ExpandableListView;

final class HistoryChildClickListener implements ExpandableListView.OnChildClickListener {

    /**
     * The screen whose historyAdapter supplies the intent and which is finished after the tap.
     */
    final BookmarksActivity activity;

    @Override
    public final boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        // Returns the clicked child's intent with RESULT_OK (-1) and closes. Returning true marks
        // the click as handled.
        this.activity.setResult(Activity.RESULT_OK, activity.historyAdapter.getIntentForChild(groupPosition, childPosition));
        activity.finish();
        return true;
    }

    HistoryChildClickListener(BookmarksActivity activity) {
        super();
        this.activity = activity;
    }
}
