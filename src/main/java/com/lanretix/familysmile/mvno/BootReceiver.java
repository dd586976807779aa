/*
 * Reacts to the full and locked boot broadcasts by starting filtering services and updating flags
 * in the SHARED_PREFS_REGID preferences. Both branches return at once when SettingsStore reports
 * its key missing. The locked boot sets is_directboot_mode to true and the full boot sets it to
 * false, so the flag is true only between the two. Which service starts depends on the version
 * window checked through DeviceUtils: Oreo up to but not including Tiramisu uses the foreground
 * service.
 */
package com.lanretix.familysmile.mvno;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.lanretix.familysmile.mvno.appwatch.AppFilteringService;
import util.DeviceUtils;

/**
 * システム起動時にFiltering. Serviceを起動する.
 * <html>
 * <head></head>
 * <body>
 * <h3>受信するBroadcast Intent</h3>
 * <table border="1">
 * <tr><th>アクション</th><th>動作</th></tr>
 * <tr><td>{@link Intent#ACTION_BOOT_COMPLETED}</td><td>OSの起動完了後に発行される</td></tr>
 * <tr><td>{@link Intent#ACTION_LOCKED_BOOT_COMPLETED}</td><td>ロック解除前の起動完了後に発行される</td></tr>
 * </table>
 * </body>
 * </html>
 */
public class BootReceiver extends BroadcastReceiver {

    /**
     * Broadcastを受信.
     *
     * @param context コンテキスト
     * @param intent インテント
     */
    @Override
    public final void onReceive(final Context context, final Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            if (SettingsStore.requireInstance().isKeyMissing()) {
                return;
            }

            final SharedPreferences prefs = DeviceUtils.getPreferences(context, "SHARED_PREFS_REGID");

            // for Cloud connection service.
            if (prefs.getBoolean("get_token_after_boot_completed", false)) {
                if (DeviceUtils.isAtLeastOreo() && !DeviceUtils.isAtLeastTiramisu()) {
                    if (!SettingsStore.requireInstance().isKeyMissing()) {
                        Intent filterIntent = new Intent(context, AnshinFilterForegroundService.class);
                        filterIntent.addFlags(32);
                        context.startForegroundService(filterIntent);
                    }
                } else {
                    try {
                        context.startService(new Intent(context, RegistrationIntentService.class));
                    } catch (Throwable e) {
                    }
                }
                prefs.edit().putBoolean("get_token_after_boot_completed", false).commit();
            }

            prefs.edit().putBoolean("is_directboot_mode", false).commit();

            // Before Nougat the app filtering service is started here on full boot.
            if (!DeviceUtils.isAtLeastNougat()) {
                // Filtering Service起動.
                Intent filterIntent = new Intent(context, AppFilteringService.class);
                filterIntent.setFlags(4);
                context.startService(filterIntent);
            }

            // first_get_all_rule_after_reboot is reset in the default preferences, but the edit is
            // committed only after the schedule decision below.
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.putBoolean("first_get_all_rule_after_reboot", false);

            FamilySmile ns = (FamilySmile) context.getApplicationContext();
            // A known server time base restarts the block schedule now. Otherwise, if filtering is
            // not ready, a screen check is marked pending on the application object.
            if (ns.getServerTimeBase() > 0L) {
                ns.restartBlockSchedule();
            } else if (!ns.filterReady) {
                ns.screenCheckPending = true;
            }
            editor.commit();
        } else if (Intent.ACTION_LOCKED_BOOT_COMPLETED.equals(intent.getAction())) {
            if (SettingsStore.requireInstance().isKeyMissing()) {
                return;
            }

            // for Direct Boot Mode
            DeviceUtils.getPreferences(context, "SHARED_PREFS_REGID")
                .edit().putBoolean("is_directboot_mode", true).commit();

            // Runs before the device is unlocked. Oreo up to before Tiramisu starts the foreground
            // service with an appFlags extra, and other versions start the app filtering service
            // directly.
            if (DeviceUtils.isAtLeastOreo() && !DeviceUtils.isAtLeastTiramisu()) {
                if (!SettingsStore.requireInstance().isKeyMissing()) {
                    Intent filterIntent = new Intent(context, AnshinFilterForegroundService.class);
                    filterIntent.addFlags(2);
                    filterIntent.putExtra("appFlags", 4);
                    context.startForegroundService(filterIntent);
                }
            } else {
                // Filtering Service起動.
                try {
                    Intent filterIntent = new Intent(context, AppFilteringService.class);
                    filterIntent.setFlags(4);
                    context.startService(filterIntent);
                } catch (Throwable e) {
                }
            }
        }
    }

}
