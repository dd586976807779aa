/*
 * Watches window-state changes and enforces app blocking. Depending on license mode, allow lists
 * and the app-block period, it sends the user home and launches AppWatchBlockActivity,
 * SettingsBlockActivity, DeviceSettingsActivity or MainActivity. Other screens set static guard
 * flags through the request* methods before they open system screens, and onAccessibilityEvent
 * reads and clears those flags as later windows arrive. The last handled window is kept in
 * currentPackage, currentClass and currentText, so repeat events from one package are skipped and
 * onStartCommand can re-check that app. reloadSettings refreshes mode and the package lists in
 * onCreate and on every non-null start command.
 */
package com.lanretix.familysmile.mvno.appwatch;

import android.accessibilityservice.AccessibilityService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.accessibility.AccessibilityEvent;

import com.lanretix.familysmile.mvno.AnshinFilterForegroundService;
import com.lanretix.familysmile.mvno.FamilySmile;
import com.lanretix.familysmile.mvno.MainActivity;
import com.lanretix.familysmile.mvno.R;
import com.lanretix.familysmile.mvno.SettingsStore;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import constants.AppWatchConstants;
import schedule.TimeBlockRange;
import util.DeviceUtils;

public class FSAccessibilityService extends AccessibilityService {
    /**
     * Describes the last window that passed every filter. It starts empty, so the first real event
     * is never taken for a repeat.
     */
    String currentPackage = "";
    String currentClass = "";
    String currentText = "";

    /**
     * Comes from getLicenseState(). The values 2 and 4 stop all blocking after the own-app check,
     * and 2 also applies until reloadSettings runs.
     */
    private int mode = 2;
    /**
     * Holds the keys stored as "allow" in SHARED_PREFS_APPS, which are exempt only outside a block
     * period. whiteAllowedPackages holds "white_allow" keys, which are exempt always.
     */
    private HashSet allowedPackages = new HashSet();
    private HashSet whiteAllowedPackages = new HashSet();

    /**
     * デバイス管理者無効化抑止ワード
     */
    private HashSet resetNames = new HashSet();
    /**
     * At most one notifier is live at a time. A new block interrupts the old one, and onDestroy
     * interrupts the current one.
     */
    private TimeBlockNotifier blockThread;

    /**
     * These flags are static, so callers can set them without a service reference. They are
     * cleared in onAccessibilityEvent, in onServiceConnected and by start-command bit 2.
     */
    private static boolean accessibilityGuardRequested = false;
    private static boolean settingsGuardRequested = false;
    private static boolean homeRedirectRequested = false;
    private static boolean dataUsageGuardRequested = false;
    /**
     * Set to true when a block screen is launched from onAccessibilityEvent. It is reset only
     * through clearBlockShown.
     */
    static boolean blockShown = false;
    /**
     * Updated for every event that passes the early filters, including ones later skipped, so it
     * can differ from currentPackage.
     */
    private static String foregroundPackage = null;

    /**
     * Each name is wrapped in brackets because eventText is the toString() of the event's text
     * List. For example, a single entry "X" becomes "[X]", so a set lookup matches a window whose
     * only text is that name.
     */
    private void loadResetNames() {
        resetNames.clear();
        resetNames.add("["+getString(R.string.accessibility_reset_name1)+"]");
        resetNames.add("["+getString(R.string.accessibility_reset_name2)+"]");
        resetNames.add("["+getString(R.string.accessibility_reset_name3)+"]");
        resetNames.add("["+getString(R.string.accessibility_reset_name4)+"]");
        resetNames.add("["+getString(R.string.accessibility_reset_name5)+"]");
        resetNames.add("["+getString(R.string.accessibility_reset_name6)+"]");
        resetNames.add("["+getString(R.string.accessibility_reset_name7)+"]");
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (!DeviceUtils.isAtLeastLollipop())
            return;

        // Nothing is filtered while no key is stored.
        if (SettingsStore.requireInstance().isKeyMissing()) {
            return;
        }

        // イベントタイプを確認する（アクセシビリティ用）
        if((event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED)
            && event.getPackageName() != null
            && event.getClassName() != null
            && event.getText() != null)
        {
            String packageName = event.getPackageName().toString();
            String className   = event.getClassName().toString();
            // Multiple text entries join with ", " inside one pair of brackets, so they never
            // equal a single bracketed name.
            String eventText   = event.getText().toString();

            // From Nougat on, the class list is matched for any package. Before Nougat it is
            // matched only for com.android.settings.
            if ((packageName.equals("com.android.settings") || DeviceUtils.isAtLeastNougat()) &&
                AppWatchConstants.settingsActivities.contains(className)) {
                return;
            }

            // While either guard is set, settings windows are ignored entirely and leave the
            // current-window fields unchanged.
            if ( (accessibilityGuardRequested || settingsGuardRequested) &&
                 (AppWatchConstants.settingsPackages.contains(packageName) ||
                  AppWatchConstants.settingsClasses.contains(className))) {
                return;
            }

            if (className.equals("com.android.settings.deviceinfo.UsbModeChooserActivity")) {
                // 開発者設定(USB設定)画面
                return;
            }

            // The data-usage guard covers a single visit. The first event that gets past this
            // point clears it just below.
            if (dataUsageGuardRequested &&
                className.equals("com.android.settings.datausage.AppDataUsageActivity")) {
                // アプリ使用データ設定画面
                return;
            }

            // This screen returns before the data-usage guard is cleared below, so visiting it
            // does not use up that guard.
            if (className.equals("com.android.settings.Settings$AlarmsAndRemindersAppActivity")) {
                return;
            }
            dataUsageGuardRequested = false;

            // FSのデバイス管理者無効化抑止の場合、無効化系文字を含んでいたら終了
            if (accessibilityGuardRequested) {
                // This branch only returns; the guard stays set until a later event clears it.
                if ( className.equals("com.android.settings.DeviceAdminAdd") ||
                     className.equals("com.android.settings.applications.specialaccess.deviceadmin.DeviceAdminAdd") ||
                     eventText.equals("["+getString(R.string.accessibility_name)+"]") ||
                     resetNames.contains(eventText) ) {
                    return;
                }
            }

            foregroundPackage = packageName;

            // With the settings guard set, a settings window is ignored unless its text is a reset
            // name or its class is one of the listed home screens. Some of those classes count
            // only on one device model. The guard is cleared once a window gets through this
            // check, including any window from a package other than settings.
            if (settingsGuardRequested && packageName.equals("com.android.settings")) {
                if (!(resetNames.contains(eventText))) {
                    String model = DeviceUtils.getDeviceModel();
                    if (!className.equals("com.android.settings.Settings") &&
                        !className.equals("com.android.settings.homepage.SettingsHomepageActivity") &&
                        !((className.equals("com.android.settings.HWSettings")) && "WAS-LX2J".equals(model)) &&
                        !((className.equals("com.android.settings.Settings$SystemDashboardActivity")) && "SHV40_u".equals(model)) &&
                        !(className.equals("com.lge.settings.easy.EasySettings")) &&
                        !((DeviceUtils.isAtLeastNougat()) &&
                          AppWatchConstants.timeBlockClasses.contains(className))) {
                        // 機種ごとの設定画面のクラス名に対する条件分岐通過
                        return;
                    }
                }
            }
            settingsGuardRequested = false;

            // Later windows of the same package, compared ignoring case, are skipped. Device-admin
            // screens and windows titled with the accessibility name or a reset name are
            // exceptions and are handled on every event.
            if (currentPackage.equalsIgnoreCase(packageName) &&
                !(className.equals("com.android.settings.DeviceAdminAdd") ||
                  className.equals("com.android.settings.applications.specialaccess.deviceadmin.DeviceAdminAdd") ||
                  eventText.equals("["+getString(R.string.accessibility_name)+"]") ||
                  resetNames.contains(eventText))) {
                return;
            }

            currentPackage = packageName;
            currentClass   = className;
            currentText    = eventText;

            // Windows of this app or any jp.netstar. package are never blocked and cancel a
            // pending home redirect. On LGV34 the event thread also pauses for 500 ms.
            if (currentPackage.equals(getPackageName()) ||
                currentPackage.startsWith("jp.netstar.")) {
                homeRedirectRequested = false;
                if (DeviceUtils.getDeviceModel().compareToIgnoreCase("LGV34") == 0) {
                    try {
                        Thread.sleep(500L);
                    } catch (InterruptedException e) {
                    }
                }
                return;
            }

            // This local copy is read once per event.
            int mode = this.mode;
            if (mode == 2 ||
                mode == 4) { return; }

            if (("com.android.settings".equals(currentPackage)) ||
                ("com.lge.settings.easy".equals(currentPackage)) ||
                (currentText.equals("["+getString(R.string.accessibility_name)+"]"))) {
                // The redirect flag is not cleared on this path, so it repeats on every settings
                // event until a non-settings window or this app clears it.
                if (homeRedirectRequested) {
                    // Before Android 12 the home screen is launched first. From Android 12 on,
                    // only MainActivity is started.
                    if (!DeviceUtils.isAtLeastS()) {
                        Intent i = new Intent(Intent.ACTION_MAIN);
                        i.addCategory(Intent.CATEGORY_HOME);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(i);
                    }
                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                    Intent.FLAG_ACTIVITY_NO_USER_ACTION |
                                    Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    intent.setAction(Intent.ACTION_VIEW);
                    startActivity(intent);
                    return;

                } else if (accessibilityGuardRequested) {
                    accessibilityGuardRequested = false;
                    return;
                }

                // FallbackHome and the device-admin screens are let through without any block.
                if (!((currentClass.equals("com.android.settings.FallbackHome")) ||
                      (currentClass.equals("com.android.settings.DeviceAdminAdd")) ||
                      (currentClass.equals("com.android.settings.applications.specialaccess.deviceadmin.DeviceAdminAdd")))) {
                    boolean noWayPassBack = false;
                    if ((currentText.equals("["+getString(R.string.accessibility_name)+"]")) ||
                        (resetNames.contains(currentText))) {
                        noWayPassBack = true;
                    }
                    else {
                        // A smallest width below 600 dp is treated as a phone. For example, 411
                        // builds the list of reachable settings, while 600 or more goes straight
                        // to the block screen.
                        int sw = getResources().getConfiguration().smallestScreenWidthDp;
                        if (sw < 600) {
                            // スマートフォンの場合のみ、起動可能な設定項目の一覧画面を表示する
                            ArrayList<String> keys = new ArrayList<>();
                            PackageManager mPackageManager = getPackageManager();

                            // A key is kept only when its action resolves to exactly one activity.
                            // Zero or several matches, or any exception, drop the key, and an
                            // empty list falls back to SettingsBlockActivity.
                            for (String key : DeviceSettingsActivity.settingActions.keySet()) {
                                try {
                                    Intent i = new Intent(DeviceSettingsActivity.settingActions.get(key));
                                    List<ResolveInfo> info = mPackageManager.queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
                                    if (info.size() == 1) {
                                        keys.add(key);
                                    }
                                } catch (Throwable t) {
                                }
                            }
                            if (keys.size() > 0) {
                                Intent i = new Intent(this, DeviceSettingsActivity.class);
                                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                i.putStringArrayListExtra("EXTRA_AVAILABLE_SETTING_KEYS", keys);
                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                                try {
                                    startActivity(i);
                                } catch (Throwable t) {
                                }
                            }
                            else {
                                noWayPassBack = true;
                            }
                        }
                        else {
                            noWayPassBack = true;
                        }
                    }

                    if (noWayPassBack) {
                        openSettingsBlock();
                    }
                    return;
                }
                return;
            }
            // Any non-settings window that reaches this point cancels a pending home redirect.
            homeRedirectRequested = false;

            // For listed packages, a set guard is used up by one event. Permission-manager screens
            // get the settings block, and other classes go on to the normal checks below.
            if (AppWatchConstants.blockedPackages.contains(currentPackage)) {
                if (accessibilityGuardRequested) {
                    accessibilityGuardRequested = false;
                    return;
                }
                else if ( "com.android.packageinstaller.permission.ui.ManagePermissionsActivity".equals(currentClass) ||
                          "com.android.permissioncontroller.permission.ui.ManagePermissionsActivity".equals(currentClass)) {
                    openSettingsBlock();
                    return;
                }
            }
            // This package is blocked on every visit unless a set guard is used up by this event.
            if ("com.huawei.systemmanager".equals(currentPackage)) {
                if (accessibilityGuardRequested) {
                    accessibilityGuardRequested = false;
                    return;
                }
                openSettingsBlock();
                return;
            }

            // Any window that reaches this point clears the accessibility guard.
            accessibilityGuardRequested = false;
            if (whiteAllowedPackages.contains(currentPackage) ||
                "com.htc".equals(currentPackage) ||
                "sstream.app".equals(currentPackage)) { return; }

            // result.first is true inside a block period. Then allowedPackages no longer exempts
            // an app, while the white list still does.
            Pair<Boolean, TimeBlockRange> result = ((FamilySmile) getApplicationContext()).getAppBlockPeriod();

            if (!result.first && allowedPackages.contains(currentPackage)) { return; }

            // The browser is not shown the block screen; the user is sent home and then to
            // MainActivity instead.
            if (currentPackage.equals("com.android.browser")) {
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);

                intent = new Intent(getApplicationContext(), MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_NO_USER_ACTION |
                        Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.setAction(Intent.ACTION_VIEW);
                startActivity(intent);
                return;
            }

            Log.i("NS_AppWatch", "AS Block :" + currentPackage);
            if (DeviceUtils.isAtLeastNougat()) {
                // ホーム画面に移動する
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
            Intent intent = new Intent(getApplicationContext(),
                    AppWatchBlockActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            intent.putExtra("pkg", currentPackage);
            // Inside a block period, the period bounds travel as a Bundle so the block screen can
            // show them.
            if (result.first) {
                Bundle extras = new Bundle();
                extras.putInt("start_week", result.second.startWeek);
                extras.putInt("start_hour", result.second.startHour);
                extras.putInt("end_week", result.second.endWeek);
                extras.putInt("end_hour", result.second.endHour);
                intent.putExtra("EXTRA_IN_TIME_BLOCK_MESSAGE", extras);
            }
            startActivity(intent);

            // Interrupting the old notifier first means only the most recently blocked package is
            // followed.
            String pkgName = currentPackage;
            if (blockThread != null) {
                blockThread.interrupt();
                blockThread = null;
            }
            FSAccessibilityService.blockShown = true;
            blockThread = new TimeBlockNotifier(this, pkgName, result);
            blockThread.start();
        }
    }

    @Override
    public void onDestroy() {
        if (blockThread != null) {
            blockThread.interrupt();
            blockThread = null;
        }
        super.onDestroy();
    }

    @Override
    public void onInterrupt() {
    }

    @Override
    protected void onServiceConnected() {
        // Both guards are reset so a fresh connection starts without earlier one-shot states.
        accessibilityGuardRequested = false;
        settingsGuardRequested = false;

        Context context = getApplicationContext();
        if (context != null) {
            // From Oreo up to, but not including, Tiramisu, the foreground service is told with
            // appFlags 256. Other versions start AppFilteringService with flags 256 and ignore any
            // failure. onUnbind does the same with 512.
            boolean needPostForegroundService = DeviceUtils.isAtLeastOreo() && !DeviceUtils.isAtLeastTiramisu();
            if (needPostForegroundService) {
                if (!SettingsStore.requireInstance().isKeyMissing()) {
                    // スタートコマンドで前面サービスに接続する
                    Intent i = new Intent(context, AnshinFilterForegroundService.class);
                    i.addFlags(2);
                    i.putExtra("appFlags", 256);
                    context.startForegroundService(i);
                }
            }
            else {
                try {
                    Intent i = new Intent(context, AppFilteringService.class);
                    i.setFlags(256);
                    context.startService(i);
                } catch (Throwable t) {
                }
            }
        }
        super.onServiceConnected();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Context context = getApplicationContext();
        if (context != null) {
            boolean needPostForegroundService = DeviceUtils.isAtLeastOreo() && !DeviceUtils.isAtLeastTiramisu();
            if (needPostForegroundService) {
                if (!SettingsStore.requireInstance().isKeyMissing()) {
                    Intent i = new Intent(context, AnshinFilterForegroundService.class);
                    i.addFlags(2);
                    i.putExtra("appFlags", 512);
                    context.startForegroundService(i);
                }
            }
            else {
                try {
                    Intent i = new Intent(context, AppFilteringService.class);
                    i.setFlags(512);
                    context.startService(i);
                } catch (Throwable t) {
                }
            }
        }
        return super.onUnbind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        reloadSettings();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // A null intent returns START_STICKY without reloading settings.
        if (intent == null) { return Service.START_STICKY; }

        reloadSettings();
        // Bit 1 re-checks the last window with the same rules as onAccessibilityEvent but without
        // the guard flags, bracketed by beginScheduleCheck and endScheduleCheck. No notifier
        // thread is started on this path.
        if((intent.getFlags() & 1) == 1) {
            FamilySmile app = (FamilySmile) getApplicationContext();
            app.beginScheduleCheck();
            if ((currentPackage != null) && !currentPackage.equals("") &&
                !currentPackage.equals(getPackageName()) &&
                !currentPackage.startsWith("jp.netstar.") &&
                (mode != 2) &&
                (mode != 4) &&
                !("com.android.settings".equals(currentPackage)) &&
                !("com.lge.settings.easy".equals(currentPackage)) ) {

                if (!AppWatchConstants.blockedPackages.contains(currentPackage)) {
                    if (!whiteAllowedPackages.contains(currentPackage) &&
                        !("com.htc".equals(currentPackage)) &&
                        !("sstream.app".equals(currentPackage))) {

                        Pair<Boolean, TimeBlockRange> result = ((FamilySmile) getApplicationContext()).getAppBlockPeriod();
                        if (result.first || !allowedPackages.contains(currentPackage)) {
                            if (currentPackage.equals("com.android.browser")) {
                                Intent newIntent = new Intent(Intent.ACTION_MAIN);
                                newIntent.addCategory(Intent.CATEGORY_HOME);
                                newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(newIntent);

                                newIntent = new Intent(getApplicationContext(), MainActivity.class);
                                newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                        Intent.FLAG_ACTIVITY_NO_USER_ACTION |
                                        Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                newIntent.setAction(Intent.ACTION_VIEW);
                                startActivity(newIntent);
                            } else {
                                Log.i("NS_AppWatch", "Schedule Block :" + currentPackage);
                                Intent newIntent = new Intent(getApplicationContext(), AppWatchBlockActivity.class);
                                newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                newIntent.putExtra("pkg", currentPackage);
                                if (result.first) {
                                    Bundle extras = new Bundle();
                                    extras.putInt("start_week", result.second.startWeek);
                                    extras.putInt("start_hour", result.second.startHour);
                                    extras.putInt("end_week", result.second.endWeek);
                                    extras.putInt("end_hour", result.second.endHour);
                                    newIntent.putExtra("EXTRA_IN_TIME_BLOCK_MESSAGE", extras);
                                }
                                startActivity(newIntent);
                            }
                        }
                    }
                }
            }
            app.endScheduleCheck();
        }
        // Bit 2 resets the guards and the last window, so the next event is handled as new even if
        // it comes from the same package.
        if((intent.getFlags() & 2) == 2) {
            accessibilityGuardRequested = false;
            settingsGuardRequested = false;
            currentPackage = "";
            currentClass = "";
            currentText = "";
        }
        return Service.START_STICKY;
    }


    /**
     * Returns null until the first event passes the early filters.
     */
    public static String getForegroundPackage() {
        return foregroundPackage;
    }

    private void loadAppLists() {
        Map<String,?> apps = DeviceUtils.getPreferences(getApplicationContext(), "SHARED_PREFS_APPS")
                            .getAll();
        // If the preferences are empty, both sets keep their previous contents. Values are
        // compared through toString().
        if (apps.size() > 0) {
            allowedPackages.clear();
            whiteAllowedPackages.clear();
            for (Map.Entry<String, ?> entry : apps.entrySet()) {
                if (entry.getValue().toString().equals("allow")) {
                    allowedPackages.add(entry.getKey());
                } else if (entry.getValue().toString().equals("white_allow")) {
                    whiteAllowedPackages.add(entry.getKey());
                }
            }
        }
    }

    public static void requestSettingsGuard()
    {
        settingsGuardRequested = true;
    }

    public static void requestAccessibilityGuard()
    {
        accessibilityGuardRequested = true;
    }

    /**
     * Synchronized because both onCreate and onStartCommand call it.
     */
    private synchronized void reloadSettings() {
        this.mode = ((FamilySmile) getApplicationContext()).getLicenseState();
        loadAppLists();
        loadResetNames();
    }

    public static void requestHomeRedirect()
    {
        homeRedirectRequested = true;
    }

    public static void requestDataUsageGuard()
    {
        dataUsageGuardRequested = true;
    }

    public static void clearBlockShown() {
        FSAccessibilityService.blockShown = false;
    }

    private void openSettingsBlock()
    {
        Intent intent = new Intent(getApplicationContext(), SettingsBlockActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a service context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

}
