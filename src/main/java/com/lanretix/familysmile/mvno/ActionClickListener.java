/*
 * Dispatches one click to one of four actions chosen by mode: 2 reloads the page, 1 shows a blank
 * overlay, 0 closes the selected tab, and any other mode ends the privacy policy screen with
 * result code 99.
 */
package com.lanretix.familysmile.mvno;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

final class ActionClickListener implements View.OnClickListener {
    public final int mode;
    /**
     * Its runtime type must match the mode, MainActivity for modes 0 to 2 and
     * AppPrivacyPolicyActivity otherwise, or the cast in onClick throws ClassCastException.
     */
    final Activity activity;

    public ActionClickListener(Activity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 2:
                ((MainActivity)activity).reloadPage();
                break;
            case 1:
                // The overlay appears only when all three checks pass; if any check fails the
                // click does nothing.
                if (((MainActivity)activity).hasPhonePermission() && (! SettingsStore.requireInstance().isKeyMissing())) {
                    if (((MainActivity)activity).isDeviceAdminActive()) {
                        MainActivity.showBlankOverlay(((MainActivity)activity));
                    }
                }
                break;
            case 0:
                MainActivity mainActivity = (MainActivity)activity;
                MainActivity.closeTabAt(mainActivity, ((mainActivity).tabStrip.getSelectedIndex()));
                break;
            default:
                ((AppPrivacyPolicyActivity)(activity)).setResult(99, new Intent());
                ((AppPrivacyPolicyActivity)(activity)).finish();
                break;
        }
    }
}
