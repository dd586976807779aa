/*
 * Closes PermissionsActivity with a refusal: result code 99 and an intent with no extras, so the
 * caller can tell a refusal apart only by the code.
 */
package com.lanretix.familysmile.mvno;

import android.content.Intent;
import android.view.View;

/**
 * Disagree on PermissionsActivity: finishes with result code 99, as the privacy-policy screen
 * does.
 */
final class DisagreeClickListener implements View.OnClickListener {
    final PermissionsActivity activity;

    DisagreeClickListener(PermissionsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // The result is set before finish(), so it is already in place when the activity closes.
        this.activity.setResult(99, new Intent());
        this.activity.finish();
    }
}
