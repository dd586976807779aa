/*
 * Handles delayed messages for three owner types, chosen by kind. Kind 0 opens the context menu of
 * a bookmark row and clears its pressed state. Kind 1 clears the address bar's long-press flag and
 * opens the location bar's context menu. Any other kind requests a reset from the idle handler's
 * manager and cancels its pending idle. Only message.what 100 acts, and owner is cast according to
 * kind, so the two constructor arguments must match.
 */
package com.lanretix.familysmile.mvno;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

final class MenuMessageHandler extends Handler
{
    public final int kind;
    final Object owner;
    
    @Override
    public void handleMessage(final Message message) {
        switch (this.kind) {
            default: {
                if (100 == message.what) {
                    ((IdleTimeoutHandler)this.owner).manager.requestReset();
                    IdleTimeoutHandler.cancelPendingIdle((IdleTimeoutHandler)this.owner);
                    return;
                }
                break;
            }
            case 0: {
                if (message.what != 100) {
                    break;
                }
                ((BookmarkRowTouchListener)this.owner).owner.activity.openContextMenu(((BookmarkRowTouchListener)this.owner).view);
                ((BookmarkRowTouchListener)this.owner).view.setPressed(false);
                break;
            }
            case 1: {
                if (message.what == 100) {
                    AddressBarTouchListener.clearLongPressPending((AddressBarTouchListener)this.owner);
                    final Activity activity = ((AddressBarTouchListener)this.owner).activity;
                    activity.openContextMenu(activity.findViewById(R.id.locationbar));
                    return;
                }
                break;
            }
        }
    }
    
    public MenuMessageHandler(final Object owner, final int kind) {
        this.kind = kind;
        this.owner = owner;
    }
}
