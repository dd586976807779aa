/*
 * Dialog button handler owned by a ServiceActionTask. The type fixed at construction picks the
 * action, and both actions run on the task's activity.
 */
package com.lanretix.familysmile.mvno;

import android.content.DialogInterface;

/**
 * For type 0, loads the home page and closes restricted tabs. Any other type sends the task to the
 * background.
 */
final class HomeOrBackListener implements DialogInterface.OnClickListener
{
    /**
     * Only 0 selects the home action. Every other value, negative ones included, falls to the
     * default branch.
     */
    public final int         type;
    final ServiceActionTask owner;

    /**
     * The dialog and the button index are ignored, so the same handler acts the same way on any
     * button it is attached to.
     */
    public final void onClick(final DialogInterface dialogInterface, final int n) {
        switch (this.type) {
            default:
                this.owner.activity.moveTaskToBack(true);
                return;
            case 0:
                this.owner.activity.openHomeUrl(null, true);
                this.owner.activity.closeRestrictedTabs();
                return;
        }
    }
    
    public HomeOrBackListener(final ServiceActionTask owner, final int type) {
        this.type = type;
        this.owner = owner;
    }
}
