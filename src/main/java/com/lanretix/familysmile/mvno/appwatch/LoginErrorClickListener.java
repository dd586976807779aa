/*
 * Button handler for a login-error dialog that two different activities show. The mode records
 * which activity owns the dialog, and so which type the activity is cast to.
 */
package com.lanretix.familysmile.mvno.appwatch;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

final class LoginErrorClickListener implements DialogInterface.OnClickListener {
    public final int mode; // 0:DeviceSettings  1:SettingsBlock
    final Activity activity;
    
    /**
     * The mode must match the activity's real type; nothing here checks it until the click
     * arrives.
     */
    public LoginErrorClickListener(Activity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }
    
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Mode 0 reopens the authentication dialog. Any other mode casts to SettingsBlockActivity,
        // starts AppFilteringService and only then finishes the activity.
        switch(mode) {
        case 0:
            ((DeviceSettingsActivity)activity).showAuthDialog();
            break;
        default:
            // Mode 0 is the only mode that takes a DeviceSettingsActivity; passing one with any
            // other mode would throw ClassCastException here.
            SettingsBlockActivity settingsActivity = (SettingsBlockActivity)activity;
            Intent serviceIntent = new Intent(settingsActivity, AppFilteringService.class);
            // setFlags overwrites all flags, leaving exactly this value on the intent.
            // SslCancelOrSetupListener starts the same service with 0x80.
            serviceIntent.setFlags(0x10);
            settingsActivity.startService(serviceIntent);
            settingsActivity.finish();
            break;
        }
    }
}
