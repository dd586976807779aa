/*
 * Handles the two buttons of the accessibility guide screen and the block screen, and picks the
 * action by index. Index 0 runs on AccessibilityGuideActivity. It may open the system
 * accessibility settings, then always finishes with RESULT_OK. Any other index runs on
 * AppWatchBlockActivity and shows an explanation dialog.
 */
package com.lanretix.familysmile.mvno.appwatch;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import com.lanretix.familysmile.mvno.R;

import util.DeviceUtils;

final class AccessibilityGuideListener implements View.OnClickListener {

    /**
     * Each branch casts activity to a fixed type, so the index must match the activity passed in.
     * For example, index 0 with an AppWatchBlockActivity throws ClassCastException.
     */
    public final int index;
    final Activity activity;

    public void onClick(final View view) {
        switch (index) {
            case 0:
                if (DeviceUtils.isAccessibilityServiceDisabled(((AccessibilityGuideActivity)activity).getApplicationContext(), ((AccessibilityGuideActivity)activity).getPackageName())) {
                    // Sets the service's static redirect flag before Settings opens. While the
                    // flag is set, settings windows that reach the redirect check in
                    // FSAccessibilityService send the user to MainActivity.
                    FSAccessibilityService.requestHomeRedirect();
                    Intent intent = new Intent();
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.setAction(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                    ((AccessibilityGuideActivity) activity).startActivity(intent);
                }
                ((AccessibilityGuideActivity) activity).setResult(Activity.RESULT_OK);
                ((AccessibilityGuideActivity) activity).finish();
                break;
            default:
                ((AppWatchBlockActivity) activity).blockDialog = new AlertDialog.Builder(((AppWatchBlockActivity) activity))
                        .setTitle(R.string.block_detail_dialog_title)
                        .setMessage(R.string.block_app_dialog_message)
                        .setPositiveButton(android.R.string.ok, null).create();
                ((AppWatchBlockActivity) activity).blockDialog.show();
                break;
        }
    }

    public AccessibilityGuideListener(Activity activity, int index) {
        super();
        this.index = index;
        this.activity = activity;
    }
}
