/*
 * Answers "No" to the permissions screen's conflict question by closing that screen.
 */
package com.lanretix.familysmile.mvno;

import android.content.DialogInterface;

/**
 * "No" in the conflict question of PermissionsActivity: the screen closes.
 */
final class ConflictNoClickListener implements DialogInterface.OnClickListener {
    final PermissionsActivity activity;

    ConflictNoClickListener(PermissionsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Closes the activity without a result, so its caller gets RESULT_CANCELED.
        this.activity.finish();
    }
}
