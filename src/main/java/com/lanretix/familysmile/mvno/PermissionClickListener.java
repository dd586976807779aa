/*
 * Click handler shared by two screens and chosen by mode. Mode 0 records permission consent from
 * AppPrivacyPolicyActivity and closes that screen with RESULT_OK; any other mode fills the
 * homepage preference field.
 */
package com.lanretix.familysmile.mvno;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import util.DeviceUtils;

final class PermissionClickListener implements View.OnClickListener {
    public final int mode;
    /**
     * An AppPrivacyPolicyActivity for mode 0 and a SetHomepagePreference otherwise; a mismatch
     * throws ClassCastException.
     */
    final Object owner;

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0:
                SharedPreferences preferences = DeviceUtils.getPreferences(((FamilySmile)(((AppPrivacyPolicyActivity)owner).getApplication())).getApplicationContext(), "SHARED_PREFS_PERMISSION");
                SharedPreferences.Editor edit = preferences.edit();

                edit.putBoolean("permFlg", true);
                // commit writes synchronously, so the flag is stored before the activity finishes.
                edit.commit();

                FamilySmile application = (FamilySmile)((AppPrivacyPolicyActivity)owner).getApplication();

                application.setNotificationRequested(true);

                ((AppPrivacyPolicyActivity)owner).setResult(Activity.RESULT_OK, new Intent());
                ((AppPrivacyPolicyActivity)owner).finish();
                break;
            // "Use current page": fills the edit field with the current page's address.
            default:
                ((SetHomepagePreference)owner).getEditText().setText(((SetHomepagePreference)owner).currentPageUrl);
                break;
        }
    }

    public PermissionClickListener(Object owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }
}
