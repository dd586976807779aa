/*
 * Gives a list row press feedback and click handling by hand: touch down marks the row pressed and
 * schedules message 100 on ContextMenuHandler after the long-press timeout, a release on a
 * still-pressed row calls the ListView's item click listener, and a release or cancel drops the
 * scheduled message.
 */
package com.lanretix.familysmile.mvno.downloads;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

final class ItemTouchListener implements View.OnTouchListener {
    final DownloadsAdapter adapter;
    final View itemView;
    private Handler handler;

    ItemTouchListener(DownloadsAdapter adapter, View view) {
        this.adapter = adapter;
        this.itemView = view;
        this.handler = new ContextMenuHandler(this);
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                view.setPressed(true);
                Handler handler = this.handler;
                // If the finger is lifted before the timeout, the message is removed below and
                // never delivered.
                handler.sendMessageDelayed(handler.obtainMessage(100), (long) ViewConfiguration.getLongPressTimeout());
                break;
            case MotionEvent.ACTION_UP:
                if (view.isPressed()) {
                    // The row's parent must be a ListView with an item click listener set; the
                    // position comes from the tag the adapter stored.
                    ListView listView = (ListView) view.getParent();
                    listView.getOnItemClickListener().onItemClick(listView, view, ((Integer) view.getTag()).intValue(), (long) view.getId());
                }
                // a release ends the press the same way a cancel does
            case MotionEvent.ACTION_CANCEL:
                this.handler.removeMessages(100);
                view.setPressed(false);
                break;
        }
        // Returning false leaves the event to the view's own handling as well.
        return false;
    }
}
