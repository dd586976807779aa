/*
 * Completes a long press for LongPressTouchListener. Message 100 arrives after the long-press
 * timeout and opens the context menu for that listener's view, then clears the pressed state so
 * the later ACTION_UP skips the item click.
 */
package com.lanretix.familysmile.mvno;

import android.os.Handler;
import android.os.Message;

final class LongPressHandler extends Handler {
    final LongPressTouchListener touchListener;

    @Override
    public void handleMessage(Message message) {
        if (message.what == 100) {
            this.touchListener.adapter.activity.openContextMenu(this.touchListener.view);
            this.touchListener.view.setPressed(false);
        }
    }

    LongPressHandler(LongPressTouchListener touchListener) {
        super();
        this.touchListener = touchListener;
    }
}
