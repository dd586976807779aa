/*
 * Handles the Agree button on the permissions screen by storing consent under "permFlg" in
 * "SHARED_PREFS_PERMISSION". It then hands RESULT_OK to the caller and closes the screen.
 */
package com.lanretix.familysmile.mvno;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import util.DeviceUtils;

/**
 * Agree on PermissionsActivity: stores the consent, as the privacy-policy Agree does, and finishes
 * with RESULT_OK.
 */
final class AgreeClickListener implements View.OnClickListener {
    final PermissionsActivity activity;

    AgreeClickListener(PermissionsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        SharedPreferences.Editor edit = DeviceUtils.getPreferences(this.activity.getApplicationContext(), "SHARED_PREFS_PERMISSION").edit();
        edit.putBoolean("permFlg", true);
        // commit writes synchronously, so the flag is on disk before the activity finishes.
        edit.commit();
        this.activity.setResult(Activity.RESULT_OK, new Intent());
        this.activity.finish();
    }
}
