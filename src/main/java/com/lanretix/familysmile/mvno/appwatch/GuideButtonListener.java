/*
 * Handles buttons on two guide screens, chosen by index. Index 0 closes
 * AccessibilityGuideActivity. Any other index, on DataSaverGuideActivity, opens the system screen
 * for ignoring background-data restrictions when they apply, or else finishes with RESULT_OK.
 */
package com.lanretix.familysmile.mvno.appwatch;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import util.DeviceUtils;

final class GuideButtonListener implements View.OnClickListener {

    /**
     * The activity passed in must match the index, because each branch casts to a specific
     * activity type.
     */
    public final int index;
    final Activity activity;

    public void onClick(final View view) {
        switch (index) {
            case 0:
                ((AccessibilityGuideActivity)activity).finish();
                break;
            default:
                if (DeviceUtils.isBackgroundDataRestricted(((DataSaverGuideActivity)activity).getApplicationContext())) {
                    // The flag is set before the screen opens, so FSAccessibilityService lets
                    // AppDataUsageActivity through for one visit.
                    FSAccessibilityService.requestDataUsageGuard();

                    Intent intent = new Intent(android.provider.Settings.ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS,
                            Uri.parse("package:" + ((DataSaverGuideActivity)activity).getPackageName()));
                    ((DataSaverGuideActivity)activity).startActivityForResult(intent, 1);
                }
                else {
                    ((DataSaverGuideActivity)activity).setResult(Activity.RESULT_OK);
                    ((DataSaverGuideActivity)activity).finish();
                }
                break;
        }
    }

    public GuideButtonListener(Activity activity, int index) {
        super();
        this.index = index;
        this.activity = activity;
    }
}
