/*
 * One class serves the OK buttons of several dialogs. The mode picks both the action and the type
 * the owner is cast to: 2 keeps the typed home page, 1 reruns a ServiceActionTask, 0 does nothing,
 * and any other value copies the formatted serial and confirms it with a toast.
 */
package com.lanretix.familysmile.mvno;

import android.content.DialogInterface;
import android.widget.Toast;
import util.DeviceUtils;

/**
 * Dialog button handler selected by mode. Owner must match the type each mode casts to.
 */
final class PositiveClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    /**
     * Held as an Object. A mismatch between mode and owner type only shows up as a
     * ClassCastException when the button is clicked.
     */
    final Object owner;
    
    public PositiveClickListener(Object owner, int mode) {
        super();
        this.mode = mode;
        this.owner = owner;
    }
    
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The dialog and the button index are not read; the mode alone decides the action.
        switch (mode) {
            case 2:
                ((SetHomepagePreference)owner).keepTypedValue();
                break;
            case 1:
                // The old task is read only for its fields; the rerun uses a new object built from
                // them.
                ServiceActionTask task = (ServiceActionTask)owner;
                // A fresh task is built from the old one's activity, term id, payload and mode, then
                // falls through to break.
                new ServiceActionTask(task.activity, task.termId, task.payload, task.mode).execute(new Void[0]);
            // Mode 0 does nothing.
            case 0:
                break;
            // Any mode not listed, such as 3 or a negative value, takes this path and needs a
            // SettingsItemLongClickListener as owner.
            default:
                DeviceUtils.copyToClipboard(((SettingsItemLongClickListener)owner).activity
                .getApplicationContext(), ((SettingsItemLongClickListener)owner).activity.formatSerial());
                
                // The toast comes after the copy and uses the settings copy message string.
                Toast.makeText(((SettingsItemLongClickListener)owner)
                .activity.getApplicationContext(), ((SettingsItemLongClickListener)owner).activity
                .getString(R.string.settings_msg_copy), Toast.LENGTH_SHORT).show();
        }
    }
}
