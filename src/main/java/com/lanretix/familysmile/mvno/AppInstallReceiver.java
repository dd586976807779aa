/*
 * Keeps the app-policy store in step with app installs, and refreshes the filter after this app
 * itself is updated. A fresh install, as opposed to a replacement, reads the integer "ChkApp" from
 * SHARED_PREFS_APP_SETTINGS. A value of -1 hands the package name to BackgroundLoadTask. A value
 * of 0 records the package in SHARED_PREFS_APPS as "allow". Any other value removes the package
 * from that store. After each store change the filtering services are restarted so they reread it.
 * Both store changes and the foreground-service restarts run only when SettingsStore reports its
 * key present.
 */
package com.lanretix.familysmile.mvno;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.lanretix.familysmile.mvno.appwatch.AppFilteringService;
import com.lanretix.familysmile.mvno.appwatch.FSAccessibilityService;
import util.DeviceUtils;

public class AppInstallReceiver extends BroadcastReceiver
{
    /**
     * Assigned only in the PACKAGE_ADDED branch; the MY_PACKAGE_REPLACED branch uses the context
     * argument instead.
     */
    FamilySmile familySmile;

    @Override
    public final void onReceive(Context context, Intent intent)
    {
        // The two action checks are separate ifs, but an intent carries one action, so at most one
        // branch runs per broadcast.
        if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction()))
        {
            // An update of an installed app arrives as PACKAGE_ADDED too; it keeps its policy.
            if (intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                return;
            }
            // The cast assumes the application class is FamilySmile; any other class throws
            // ClassCastException before any preference is read.
            familySmile = (FamilySmile)context.getApplicationContext();
            // Package broadcasts carry a "package:" URI, so the scheme-specific part is the bare
            // package name.
            String packagename = intent.getData().getSchemeSpecificPart();
            SharedPreferences settings = DeviceUtils.getPreferences(familySmile.getApplicationContext(), "SHARED_PREFS_APP_SETTINGS");
            // When "ChkApp" was never written, the default 1 falls into the default branch, so a
            // new package is removed from the store rather than allowed.
            int chkApp = settings.getInt("ChkApp", 1);

            switch (chkApp) {
                case -1:
                    // With -1 nothing is written here; the package name is passed on as the task's
                    // only argument.
                    BackgroundLoadTask backgroundLoadTask = new BackgroundLoadTask(this);
                    backgroundLoadTask.execute(new String[] { packagename });
                    break;
                case 0:
                    SettingsStore appConfig = SettingsStore.requireInstance();

                    // Without a key nothing is recorded and no service is restarted, so the
                    // install leaves no trace in the store.
                    if (!appConfig.isKeyMissing())
                    {
                        final String SHARED_PREFS_APPS = "SHARED_PREFS_APPS";
                        SharedPreferences appPrefs = DeviceUtils.getPreferences(familySmile.getApplicationContext(), SHARED_PREFS_APPS);
                        final String APPLICATION_POLICY_WHITELIST = "allow";

                        // An existing entry is left as it is, so an already-known package keeps
                        // its value and no restart is triggered.
                        if (!appPrefs.contains(packagename)) {
                            SharedPreferences.Editor editor = appPrefs.edit();
                            editor.putString(packagename, APPLICATION_POLICY_WHITELIST);
                            // commit() writes synchronously, so the entry is on disk before the
                            // services below are started to reread the store.
                            editor.commit();

                            // The foreground-service route covers Oreo up to, but not including,
                            // Tiramisu; older and newer versions take the plain-service route.
                            if (DeviceUtils.isAtLeastOreo() && !DeviceUtils.isAtLeastTiramisu()) {
                                SettingsStore appConfig2 = SettingsStore.requireInstance();

                                if (!appConfig2.isKeyMissing()) {
                                    Intent intent1 = new Intent(familySmile, AnshinFilterForegroundService.class);
                                    final int FLAG_GRANT_READ_URI_PERMISSION = 1;
                                    // 1 << 1 is 2 and, below, 1 << 2 is 4; both are OR-ed into the
                                    // intent flags. The "appFlags" extra carries 1, whereas the
                                    // self-update path further down sends 4.
                                    intent1.addFlags(FLAG_GRANT_READ_URI_PERMISSION << 1);
                                    final String FOREGROUND_INTENT_FLAG = "appFlags";
                                    final int WHITELIST_UPDATED = FLAG_GRANT_READ_URI_PERMISSION;
                                    intent1.putExtra(FOREGROUND_INTENT_FLAG, WHITELIST_UPDATED);
                                    intent1.addFlags(FLAG_GRANT_READ_URI_PERMISSION << 2);
                                    familySmile.startForegroundService(intent1);
                                }
                            } else {
                                // Any Throwable from starting the services is swallowed, so the
                                // preference change stands even if no service was started.
                                try {
                                    Intent filterIntent = new Intent(familySmile, AppFilteringService.class);
                                    int FLAG_GRANT_READ_URI_PERMISSION = 1;
                                    // setFlags replaces all intent flags with 1, unlike addFlags
                                    // in the foreground route.
                                    filterIntent.setFlags(FLAG_GRANT_READ_URI_PERMISSION);
                                    familySmile.startService(filterIntent);

                                    if (DeviceUtils.isAtLeastLollipop()) {
                                        Intent intentAcs = new Intent(familySmile, FSAccessibilityService.class);
                                        familySmile.startService(intentAcs);
                                    }
                                } catch (Throwable e) {
                                    // Ignore exceptions
                                }
                            }
                        }
                    }
                    break;
                // Reached for every value other than -1 and 0, including the default 1 used when
                // the setting is absent.
                default:
                    SettingsStore appConfig3 = SettingsStore.requireInstance();

                    if (!appConfig3.isKeyMissing())
                    {
                        final String SHARED_PREFS_APPS = "SHARED_PREFS_APPS";
                        SharedPreferences appPrefs = DeviceUtils.getPreferences(familySmile.getApplicationContext(), SHARED_PREFS_APPS);

                        // A package that is not in the store causes no write and no service
                        // restart.
                        if (appPrefs.contains(packagename))
                        {
                            SharedPreferences.Editor editor = appPrefs.edit();
                            editor.remove(packagename);
                            editor.commit();

                            if (DeviceUtils.isAtLeastOreo() && !DeviceUtils.isAtLeastTiramisu()) {
                                SettingsStore appConfig2 = SettingsStore.requireInstance();

                                if (!appConfig2.isKeyMissing()) {
                                    Intent intent1 = new Intent(familySmile, AnshinFilterForegroundService.class);
                                    final int FLAG_GRANT_READ_URI_PERMISSION = 1;
                                    intent1.addFlags(FLAG_GRANT_READ_URI_PERMISSION << 1);
                                    final String FOREGROUND_INTENT_FLAG = "appFlags";
                                    final int WHITELIST_UPDATED = FLAG_GRANT_READ_URI_PERMISSION;
                                    intent1.putExtra(FOREGROUND_INTENT_FLAG, WHITELIST_UPDATED);
                                    intent1.addFlags(FLAG_GRANT_READ_URI_PERMISSION << 2);
                                    familySmile.startForegroundService(intent1);
                                }
                            } else {
                                try {
                                    Intent filterIntent = new Intent(familySmile, AppFilteringService.class);
                                    int FLAG_GRANT_READ_URI_PERMISSION = 1;
                                    filterIntent.setFlags(FLAG_GRANT_READ_URI_PERMISSION);
                                    familySmile.startService(filterIntent);

                                    if (DeviceUtils.isAtLeastLollipop()) {
                                        Intent intentAcs = new Intent(familySmile, FSAccessibilityService.class);
                                        familySmile.startService(intentAcs);
                                    }
                                } catch (Throwable e) {
                                    // Ignore exceptions
                                }
                            }
                        }
                    }
                    break;
            }
        }
        // Delivered after this app itself has been updated, not for other packages.
        if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction()))
        {
            // From Tiramisu on, AppFilteringService is started directly with intent flags 4 and no
            // SettingsStore key check. Failures are swallowed.
            if (DeviceUtils.isAtLeastTiramisu())
            { try {
                Intent resetService = new Intent(context, AppFilteringService.class);
                resetService.setFlags(4);
                context.startService(resetService);
            } catch (Throwable e) {
                // Ignore exceptions
            }
            }
            else if (DeviceUtils.isAtLeastOreo())
            {
                // Sent as the "appFlags" extra, so the foreground service gets 4 here instead of
                // the 1 sent after an install. Below Oreo this branch does nothing.
                final int FLAG_REFRESH_APPLIST = 4;
                SettingsStore appConfig = SettingsStore.requireInstance();

                if (!appConfig.isKeyMissing()) {
                    Intent resetService = new Intent(context, AnshinFilterForegroundService.class);
                    int FLAG_GRANT_READ_URI_PERMISSION = 1;
                    resetService.addFlags(FLAG_GRANT_READ_URI_PERMISSION << 1);
                    resetService.putExtra("appFlags", FLAG_REFRESH_APPLIST);
                    context.startForegroundService(resetService);
                }
            }
        }
    }
}
