package com.lanretix.familysmile.mvno;

import android.content.DialogInterface;

/**
 * For type 0, sends the task to the background. Any other type loads the home page, calls
 * leaveIfBackgrounded and finishes the activity.
 */
final class DialogButtonListener implements DialogInterface.OnClickListener
{
    public final int         type;
    final ServiceActionTask  owner;

    public final void onClick(final DialogInterface dialogInterface, final int n) {
        switch (this.type) {
            default:
                this.owner.activity.openHomeUrl(null, false);
                this.owner.activity.leaveIfBackgrounded(true);
                this.owner.activity.finish();
                return;
            case 0:
                this.owner.activity.moveTaskToBack(true);
                return;
        }
    }
    
    public DialogButtonListener(final ServiceActionTask owner, final int type) {
        this.type = type;
        this.owner = owner;
    }
}
