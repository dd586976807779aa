/*
 * Shows the browser window's next pending error each time a dialog is dismissed, as long as errors
 * remain queued, so errors appear one after another.
 */
package com.lanretix.familysmile.mvno;

import android.content.DialogInterface;

final class DialogDismissListener implements DialogInterface.OnDismissListener {

    final BrowserWindow owner;

    @Override
    public final void onDismiss(DialogInterface dialog) {
        if (this.owner.pendingErrors != null && !this.owner.pendingErrors.isEmpty()) {
            this.owner.showNextError();
        }
    }

    DialogDismissListener(BrowserWindow window) {
        super();
        this.owner = window;
    }

}
