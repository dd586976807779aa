/*
 * Closes the activity it was built with when a broadcast arrives. In mode 0 it treats that
 * activity as a DataSaverGuideActivity and finishes it on any broadcast; any other mode treats it
 * as a DeviceSettingsActivity and finishes it only on a home-key broadcast while that screen is on
 * top.
 */
package com.lanretix.familysmile.mvno.appwatch;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class HomeKeyReceiver extends BroadcastReceiver {
    public final int mode;
    final Activity activity;
    
    public HomeKeyReceiver(Activity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }
    
    @Override
    public final void onReceive(Context context, Intent intent) {
        switch(mode) {
        case 0:
            ((DataSaverGuideActivity)activity).finish();
            break;
        default:
            // A missing "reason" extra, or any value other than "homekey", is ignored.
            String reason = intent.getStringExtra("reason");
            if (reason != null && reason.equals("homekey")) {
                // ホーム・キーが押された場合、条件を満たせば端末設定画面を終了させる
                DeviceSettingsActivity settingsActivity = (DeviceSettingsActivity)activity;
                if (DeviceSettingsActivity.isDeviceSettingsOnTop(
                        settingsActivity,
                        settingsActivity.getApplicationContext(),
                        settingsActivity.getPackageName())) {
                    settingsActivity.finish();
                }
            }
            break;
        }
    }
}
