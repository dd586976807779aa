/*
 * Handles a button click for one of two screens chosen by mode. Mode 0 serves
 * AlarmSetGuideActivity and any other value serves AppWatchBlockActivity. The activity passed in
 * must match the mode, since each branch casts it to that class.
 */
package com.lanretix.familysmile.mvno.appwatch;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

import util.DeviceUtils;

final class ActivityClickListener implements View.OnClickListener {
    /**
     * Selects the branch taken in onClick; it is fixed at construction.
     */
    public final int mode;
    final Activity activity;

    @Override
    public final void onClick(View view) {
        switch(this.mode) {
            // Any mode other than 0 lands here. Before Lollipop the block screen is finished
            // first; exitBlockedApp then runs on every Android version.
            default:
                if (!DeviceUtils.isAtLeastLollipop()) {
                    ((AppWatchBlockActivity)this.activity).finish();
                }
                ((AppWatchBlockActivity)this.activity).exitBlockedApp();
                return;
            case 0:
                // Without exact-alarm permission, this opens the system page for this package and
                // the result returns with request code 1. With permission, it reports RESULT_OK
                // and closes.
                if (!DeviceUtils.canScheduleExactAlarms(((AlarmSetGuideActivity)this.activity).getApplicationContext())) {
                    // Runs only on the path that leaves for the system page, just before that page
                    // is requested.
                    FSAccessibilityService.requestDataUsageGuard();
                    Intent settingsIntent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse(new StringBuilder("package:").append(((AlarmSetGuideActivity)this.activity).getPackageName()).toString()));
                    ((AlarmSetGuideActivity)this.activity).startActivityForResult(settingsIntent, 1);
                    return;
                }
                ((AlarmSetGuideActivity)this.activity).setResult(Activity.RESULT_OK);
                ((AlarmSetGuideActivity)this.activity).finish();
                return;
        }
    }

    public ActivityClickListener(final Activity activity, final int mode) {
        super();
        this.mode = mode;
        this.activity = activity;
    }
}
