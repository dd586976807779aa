/*
 * Handles touches on the show-more row itself instead of using a click listener. It swaps the row
 * between the activity's highlight drawable and its normal background. On release it flips the
 * activity's expanded flag and asks the activity to rebuild the permission lists.
 */
package com.lanretix.familysmile.mvno;

import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

/**
 * The show-more row of PermissionsActivity: highlighted while pressed; a release on it shows or
 * hides the normal permissions.
 */
final class ShowMoreTouchListener implements View.OnTouchListener {
    final PermissionsActivity activity;
    final LinearLayout showMore;

    ShowMoreTouchListener(PermissionsActivity activity, LinearLayout showMore) {
        this.activity = activity;
        this.showMore = showMore;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                this.showMore.setBackground(this.activity.highlightDrawable);
                break;
            case MotionEvent.ACTION_UP:
                this.showMore.setBackground(this.activity.showMoreBackground);
                // The flag is flipped before the refresh, so the lists are rebuilt for the new
                // state. Each release toggles once: collapsed becomes expanded, and the next
                // release collapses again.
                this.activity.expanded = !this.activity.expanded;
                this.activity.refreshPermissionLists();
                break;
            case MotionEvent.ACTION_CANCEL:
                this.showMore.setBackground(this.activity.showMoreBackground);
                break;
        }
        // Every event is consumed, so the toggle above is the row's only tap handling.
        return true;
    }
}
