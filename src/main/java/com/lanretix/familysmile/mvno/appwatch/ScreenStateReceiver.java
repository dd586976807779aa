/*
 * Turns screen power changes into filtering state. Screen on starts the service's filtering.
 * Screen off stops it, starts a follow-up service chosen by Android version, and then notifies the
 * application of the block state.
 */
package com.lanretix.familysmile.mvno.appwatch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.lanretix.familysmile.mvno.AnshinFilterForegroundService;
import com.lanretix.familysmile.mvno.SettingsStore;
import com.lanretix.familysmile.mvno.FamilySmile;

import util.DeviceUtils;

final class ScreenStateReceiver extends BroadcastReceiver {
    final AppFilteringService service;
    /**
     * The two filters match exactly the actions onReceive handles; any other action falls through
     * with no effect.
     */
    IntentFilter screenOnFilter = new IntentFilter("android.intent.action.SCREEN_ON");
    IntentFilter screenOffFilter = new IntentFilter("android.intent.action.SCREEN_OFF");

    ScreenStateReceiver(final AppFilteringService service) {
        super();
        this.service = service;
    }

    @Override
    public final void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        if (action == null) {
            return;
        }
        if (action.equals("android.intent.action.SCREEN_ON")) {
            this.service.startFiltering();

        }
        else if (action.equals("android.intent.action.SCREEN_OFF")) {
            this.service.stopFiltering();
            // Covers Oreo up to but not including Tiramisu; below Oreo and from Tiramisu on, the
            // else branch runs instead.
            if (DeviceUtils.isAtLeastOreo() && !DeviceUtils.isAtLeastTiramisu()) {
                // With no stored key nothing is started in this version range, yet
                // notifyBlockState below still runs.
                if (!SettingsStore.requireInstance().isKeyMissing()) {
                    final Intent foregroundIntent = new Intent(this.service.getApplicationContext(), AnshinFilterForegroundService.class);
                    foregroundIntent.addFlags(4);
                    foregroundIntent.putExtra("accessibilityFlag", 2);
                    this.service.startForegroundService(foregroundIntent);
                }
            }
            else {
                // Any failure to start the accessibility service is swallowed, so screen-off
                // handling still reaches notifyBlockState.
                try {
                    final Intent accessibilityIntent = new Intent(this.service.getApplicationContext(), FSAccessibilityService.class);
                    accessibilityIntent.addFlags(2);
                    this.service.startService(accessibilityIntent);
                }
                catch (Throwable t) {}
            }
            ((FamilySmile)this.service.getApplicationContext()).notifyBlockState();
        }
    }
}
