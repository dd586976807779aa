/*
 * Receiver for package changes, tied to one AppFilteringService whose filterThread it reads and
 * whose packageChangedReceiver field it clears.
 */
package com.lanretix.familysmile.mvno.appwatch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.lanretix.familysmile.mvno.SettingsStore;

/**
 * On PACKAGE_CHANGED it waits 2 s inside onReceive, then shows the foreground notice again if
 * filtering runs and the key is present. It always unregisters packageChangedReceiver afterwards.
 */
final class PackageChangedReceiver extends BroadcastReceiver {
    final AppFilteringService service;
    /**
     * Matches PACKAGE_CHANGED only because the package data scheme is added: that broadcast
     * carries a package: URI, and a filter with no scheme does not match intents that carry data.
     */
    IntentFilter filter;

    PackageChangedReceiver(final AppFilteringService service) {
        super();
        this.service = service;
        (this.filter = new IntentFilter("android.intent.action.PACKAGE_CHANGED")).addDataScheme("package");
    }

    @Override
    public final void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        if (action != null && action.equals("android.intent.action.PACKAGE_CHANGED")) {
            if (this.service.filterThread != null && !SettingsStore.requireInstance().isKeyMissing()) {
                try {
                    Thread.sleep(2000L);
                }
                catch (InterruptedException ex) {}
                this.service.showForegroundNotice();
            }
            this.service.unregisterReceiver(this.service.packageChangedReceiver);
            // Clearing the service's reference after unregistering shows the service the receiver
            // is gone, so each registration handles at most one matching broadcast.
            this.service.packageChangedReceiver = null;
        }
    }
}
