/*
 * When a message with what 100 arrives, opens the activity's context menu for the touched row and
 * then clears the row's pressed state; other messages are ignored.
 */
package com.lanretix.familysmile.mvno.downloads;

import android.os.Handler;
import android.os.Message;

final class ContextMenuHandler extends Handler
{

    ContextMenuHandler(ItemTouchListener itemtouchlistener)
    {
        holder = itemtouchlistener;
    }

    @Override
    public final void handleMessage(Message message)
    {
        if (message.what == 100)
        {
            holder.adapter.activity.openContextMenu(holder.itemView);
            holder.itemView.setPressed(false);
        }
    }

    final ItemTouchListener holder;
}
