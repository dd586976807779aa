/*
 * Turns raw touches on one bookmark row into click and long-press behavior. A down marks the row
 * pressed and posts message 100 to a MenuMessageHandler after the long-press timeout. An up on a
 * still-pressed row forwards a click to the parent ListView, and both up and cancel remove the
 * pending message. The event is never consumed, so the view's own touch handling still runs.
 */
package com.lanretix.familysmile.mvno;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * Press handling for a bookmark row. A down starts a long-press timer that opens the context menu.
 * An up on a row that is still pressed acts as an item click. Up and cancel clear the timer and
 * the pressed state. Always returns false.
 */
final class BookmarkRowTouchListener implements View.OnTouchListener
{
    /**
     * The adapter that created this listener for the row.
     */
    final BookmarksAdapter owner;
    /**
     * Receives message 100 when the long-press timeout expires.
     */
    private Handler handler;
    final View view;
    
    @Override
    public final boolean onTouch(final View view, final MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            default: {
                // Moves and other actions land here, so dragging neither cancels the timer nor
                // clears the pressed state.
                return false;
            }
            // The row's tag must be an int[] with the list position at index 1, and its parent a
            // ListView with a click listener. This case falls through to cancel to clear the
            // timer.
            case MotionEvent.ACTION_UP: {
                if (view.isPressed()) {
                    final ListView listView = (ListView)view.getParent();
                    // The row's view id is passed as the item id, and tag index 1 as the position.
                    listView.getOnItemClickListener().onItemClick((AdapterView)listView, view, ((int[])view.getTag())[1], view.getId());
                }
            }
            case MotionEvent.ACTION_CANCEL: {
                // Cancels the long press if it has not fired yet.
                this.handler.removeMessages(100);
                view.setPressed(false);
                return false;
            }
            // The long press clears the pressed state, so an up after it does not also fire a
            // click.
            case MotionEvent.ACTION_DOWN: {
                view.setPressed(true);
                // Open the context menu if the press lasts for the long-press timeout
                this.handler.sendMessageDelayed(this.handler.obtainMessage(100), (long)ViewConfiguration.getLongPressTimeout());
                return false;
            }
        }
    }
    
    /**
     * kind 0 makes the handler open this row's context menu.
     */
    BookmarkRowTouchListener(final BookmarksAdapter owner, final View view) {
        this.owner = owner;
        this.view = view;
        this.handler = new MenuMessageHandler(this, 0);
    }
}
