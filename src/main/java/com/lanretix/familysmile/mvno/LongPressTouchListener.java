/*
 * Turns raw touches on a history child row into a tap or a long press. ACTION_DOWN marks the view
 * pressed and schedules message 100. An ACTION_UP while the view is still pressed becomes an item
 * click, and both ACTION_UP and ACTION_CANCEL remove the pending message.
 */
package com.lanretix.familysmile.mvno;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

final class LongPressTouchListener implements View.OnTouchListener {
    final HistoryAdapter adapter;
    private Handler handler;
    final View view;

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_UP:
                // False once LongPressHandler has opened the context menu, so a long press never
                // also clicks.
                if (view.isPressed()) {
                    ExpandableListView lv = (ExpandableListView) view.getParent();
                    // The tag must be an int array of group index then child index.
                    int[] tag = (int[]) view.getTag();
                    // Flat position: children of all preceding groups plus the child index
                    int pos = 0;
                    for (int i = 0; i < tag[0]; i++) {
                        pos += this.adapter.getChildrenCount(i);
                    }
                    // Example: with groups holding 3 and 2 children and a tag of {2, 1}, the
                    // position is 3 + 2 + 1 = 6; group header rows are not counted.
                    pos += tag[1];
                    lv.getOnItemClickListener().onItemClick(lv, view, pos, view.getId());
                }
            // Reached by fall-through from ACTION_UP as well, so both end the press and cancel the
            // long press.
            case MotionEvent.ACTION_CANCEL:
                this.handler.removeMessages(100);
                view.setPressed(false);
                break;
            case MotionEvent.ACTION_DOWN:
                view.setPressed(true);
                this.handler.sendMessageDelayed(this.handler.obtainMessage(100), (long) ViewConfiguration.getLongPressTimeout());
                break;
        }
        // Returning false leaves the event unconsumed.
        return false;
    }

    LongPressTouchListener(HistoryAdapter historyAdapter, View view) {
        super();
        this.adapter = historyAdapter;
        this.view = view;
        this.handler = new LongPressHandler(this);
    }
}
