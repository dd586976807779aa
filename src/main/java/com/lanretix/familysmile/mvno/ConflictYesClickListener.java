/*
 * Answers "Yes" to the permissions screen's conflict question; the screen is left as it is.
 */
package com.lanretix.familysmile.mvno;

import android.content.DialogInterface;

/**
 * "Yes" in the conflict question of PermissionsActivity: the screen stays.
 */
final class ConflictYesClickListener implements DialogInterface.OnClickListener {
    final PermissionsActivity activity;

    ConflictYesClickListener(PermissionsActivity activity) {
        this.activity = activity;
    }

    /**
     * The body is empty, so choosing Yes changes no state.
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
    }
}
