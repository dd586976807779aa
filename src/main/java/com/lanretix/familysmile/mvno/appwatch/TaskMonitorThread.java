/*
 * Polls the top running task in a loop on its own thread and decides, for each foreground app,
 * whether to leave it, show a block screen or send the user to a settings restriction screen. The
 * loop pauses 100 ms only when nothing new needs handling. run drives the loop, handleSettingsTask
 * handles the system settings packages, and launchDeviceSettings and launchSettingsBlock start the
 * screens. Across passes the thread shares the blockShown flag with its own methods and reads and
 * clears static pending flags on AppFilteringService. stopMonitoring ends the loop, and
 * suspendUnlessSettings forces the current task to be handled again.
 */
package com.lanretix.familysmile.mvno.appwatch;

import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;

import com.lanretix.familysmile.mvno.FSDeviceAdminReceiver;
import com.lanretix.familysmile.mvno.FamilySmile;
import com.lanretix.familysmile.mvno.MainActivity;

import schedule.TimeBlockRange;
import util.DeviceUtils;
import constants.AppWatchConstants;

import java.util.ArrayList;
import java.util.List;

public final class TaskMonitorThread extends Thread {
    final AppFilteringService service;
    /**
     * Loop condition of run. The constructor sets it true; stopMonitoring and run's own exit set
     * it false, including an exit through an exception.
     */
    boolean running;
    /**
     * When true, the next pass handles the current task even if it matches the last one. Every
     * handling path in run sets it back to false, so it forces exactly one recheck.
     */
    private boolean suspended;
    /**
     * Set when a block or settings screen is launched, and in handleSettingsTask for the data
     * usage screen. It is cleared once one of this app's three block activities is seen on top.
     * While it is true, an unchanged task keeps being rechecked, so the screen is launched again
     * if the blocked app stays in front.
     */
    private boolean blockShown;

    /**
     * Decides what to do when a system settings package is on top. True means it launched a block
     * screen, or treats one as already shown, so run skips its own app check. False lets run go on
     * to the allow-list check for that package.
     */
    private boolean handleSettingsTask(final ActivityManager.RunningTaskInfo runningTaskInfo, final String lastPackage) {
        // The add-device-admin screen is let through when this app's admin is not active or when
        // this app started the task; otherwise the method waits 100 ms and goes on to the checks
        // below.
        if (".DeviceAdminAdd".equals(runningTaskInfo.topActivity.getShortClassName())) {
            final int notification_FLAG = AppFilteringService.NOTIFICATION_FLAG;
            if (!((DevicePolicyManager) this.service.getSystemService(Context.DEVICE_POLICY_SERVICE)).isAdminActive(new ComponentName(this.service, FSDeviceAdminReceiver.class))) {
                return false;
            }
            if (runningTaskInfo.baseActivity != null && this.service.getPackageName().equals(runningTaskInfo.baseActivity.getPackageName())) {
                return false;
            }
            try {
                Thread.sleep(100L);
            }
            catch (InterruptedException ex) {}
        }
        // Data usage opened from this app's own task is not blocked here. Setting blockShown makes
        // run recheck the unchanged task on later passes.
        if (".datausage.AppDataUsageActivity".equals(runningTaskInfo.topActivity.getShortClassName()) && runningTaskInfo.baseActivity != null && this.service.getPackageName().equals(runningTaskInfo.baseActivity.getPackageName())) {
            this.blockShown = true;
            return false;
        }
        // For tasks rooted in this app, on Q and later a listed settings class is blocked at once.
        // Otherwise only tasks rooted in DeviceSettingsActivity go further.
        if (runningTaskInfo.baseActivity != null && this.service.getPackageName().equals(runningTaskInfo.baseActivity.getPackageName())) {
            if (DeviceUtils.isAtLeastQ() && AppWatchConstants.blockedSettingsClasses.contains(runningTaskInfo.topActivity.getShortClassName())) {
                AppFilteringService.clearUpdatePending();
                this.launchDeviceSettings();
                return true;
            }
            if (!".appwatch.DeviceSettingsActivity".equals(runningTaskInfo.baseActivity.getShortClassName())) {
                return false;
            }
            // While an update is pending, only the top-level .Settings screen is blocked; other
            // screens opened from DeviceSettingsActivity are allowed.
            if (AppFilteringService.updatePending) {
                if (".Settings".equals(runningTaskInfo.topActivity.getShortClassName())) {
                    AppFilteringService.clearUpdatePending();
                    this.launchDeviceSettings();
                    return true;
                }
                return false;
            }
            else if (this.blockShown) {
                return true;
            }
        }
        // Example with no update pending: arriving from any other app leaves lastPackage as a
        // non-settings package, so the restriction screen is launched. Moving from one settings
        // screen to another keeps lastPackage a settings package and is allowed unless blockShown
        // is set.
        if (!AppFilteringService.updatePending) {
            if (this.blockShown || (!"com.android.settings".equals(lastPackage) && !"com.lge.settings.easy".equals(lastPackage))) {
                this.launchDeviceSettings();
                return true;
            }
        }
        else {
            // With an update pending, settings in a task not rooted in this app ends the pending
            // state and is blocked; inside this app's task it is allowed.
            if (runningTaskInfo.baseActivity == null || !this.service.getPackageName().equals(runningTaskInfo.baseActivity.getPackageName())) {
                AppFilteringService.clearUpdatePending();
                this.launchDeviceSettings();
                return true;
            }
            return false;
        }
        return false;
    }

    @Override
    public final void run() {
        // Both pending flags start cleared for each new thread, so values left from an earlier
        // monitoring run are not acted on.
        AppFilteringService.clearRefreshPending();
        AppFilteringService.clearUpdatePending();
        // Starts empty, so the first task seen never counts as the same task.
        String lastPackage = "";
        try {
            String lastClassName = "";
            while (this.running) {
                // Null when there is no activity manager, no task or no top activity; a null task
                // only sleeps and polls again.
                final ActivityManager.RunningTaskInfo foregroundTask = this.getForegroundTask();
                // An unchanged task is only checked again while a block screen is shown
                waitCheck: {
                    boolean sameTask;
                    if (foregroundTask != null) {
                        if (this.suspended) {
                            // A set suspended flag skips the sameness test, so the current task is
                            // handled once more.
                            break waitCheck;
                        }
                        sameTask = this.isSameTask(lastPackage, lastClassName, foregroundTask);
                        if (!sameTask) {
                            break waitCheck;
                        }
                    }
                    else {
                        sameTask = false;
                    }
                    try {
                        Thread.sleep(100L);
                    }
                    catch (InterruptedException ex2) {}
                    if (!sameTask || !this.blockShown) {
                        continue;
                    }
                }
                // foregroundTask is non-null here, because a null task leaves sameTask false and
                // takes the continue above.
                final String packageName = foregroundTask.topActivity.getPackageName();
                final String shortClassName = foregroundTask.topActivity.getShortClassName();
                String basePackage;
                // Without a base activity the top package is used as the base, so differentBase
                // below is false.
                if (foregroundTask.baseActivity != null) {
                    basePackage = foregroundTask.baseActivity.getPackageName();
                }
                else {
                    basePackage = packageName;
                }
                handleTask: {
                    // This app's own package and packages with the prefix checked here skip
                    // blocking and go to the else branch.
                    if (!packageName.equals(this.service.getPackageName()) && !packageName.startsWith("jp.netstar.")) {
                        // While the filter reports active, nothing is blocked. The continue also
                        // skips recording lastPackage, so the same task is treated as new and
                        // handled again on the next pass without the 100 ms pause.
                        if (AppFilteringService.isFilterActive(this.service)) {
                            AppFilteringService.clearUpdatePending();
                            this.suspended = false;
                            continue;
                        }
                        // Any non-settings app on top ends a pending update.
                        if (!"com.android.settings".equals(packageName) && !"com.lge.settings.easy".equals(packageName)) {
                            AppFilteringService.clearUpdatePending();
                        }
                        else {
                            // A pending refresh lets one settings pass through unblocked and is
                            // used up by it.
                            if (AppFilteringService.refreshPending) {
                                AppFilteringService.clearRefreshPending();
                                this.suspended = false;
                                break handleTask;
                            }
                            if (this.handleSettingsTask(foregroundTask, lastPackage)) {
                                this.suspended = false;
                                break handleTask;
                            }
                        }
                        // For the installer packages, the permission-management screen is replaced
                        // by the settings block; other installer screens go on to the allow-list
                        // check.
                        if ("com.android.packageinstaller".equals(packageName) || "com.google.android.packageinstaller".equals(packageName)) {
                            if (AppFilteringService.refreshPending) {
                                AppFilteringService.clearRefreshPending();
                                this.suspended = false;
                                break handleTask;
                            }
                            boolean handled;
                            if ("com.android.packageinstaller.permission.ui.ManagePermissionsActivity".equals(foregroundTask.topActivity.getClassName())) {
                                this.launchSettingsBlock();
                                handled = true;
                            }
                            else {
                                handled = false;
                            }
                            if (handled) {
                                this.suspended = false;
                                break handleTask;
                            }
                        }
                        // From here every remaining app, settings and installer screens included,
                        // is checked against the allow lists. A pending refresh is dropped at this
                        // point.
                        AppFilteringService.clearRefreshPending();
                        this.suspended = false;
                        // Apps on whiteAllowedApps and the two literal names are never blocked.
                        // Other apps are blocked during a blocked time period, or at any time when
                        // they are absent from allowedApps.
                        if (!this.service.whiteAllowedApps.contains(packageName) && !"com.htc".equals(packageName) && !"sstream.app".equals(packageName)) {
                            final Pair<Boolean, TimeBlockRange> timeBlock = ((FamilySmile)this.service.getApplicationContext()).getAppBlockPeriod();
                            if (timeBlock.first || !this.service.allowedApps.contains(packageName)) {
                                // The browser does not get the block screen. The user is sent
                                // home, then MainActivity opens with the browser's last URI when
                                // one is found; this path leaves blockShown unchanged.
                                if (packageName.equals("com.android.browser")) {
                                    final Intent intent = new Intent(Intent.ACTION_MAIN);
                                    intent.addCategory(Intent.CATEGORY_HOME);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    this.service.startActivity(intent);
                                    final Intent mainIntent = new Intent(this.service.getApplicationContext(), MainActivity.class);
                                    mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                    mainIntent.setAction(Intent.ACTION_VIEW);
                                    final Uri browserUri = this.findBrowserUri();
                                    if (browserUri != null) {
                                        mainIntent.setData(browserUri);
                                    }
                                    this.service.startActivity(mainIntent);
                                }
                                else {
                                    Log.i("NS_AppWatch", "Block :" + packageName);
                                    // differentBase can be true only when baseActivity is
                                    // non-null, since a null base makes basePackage equal
                                    // packageName. The baseActivity dereferences below rely on
                                    // this.
                                    final boolean differentBase = !packageName.equals(basePackage);
                                    final boolean baseIsSelf = basePackage.equals(this.service.getPackageName());
                                    // When the blocked activity sits on another app's task, that
                                    // task's root activity is relaunched with CLEAR_TOP, except
                                    // when the root is the system chooser. A failed start is only
                                    // logged.
                                    if (differentBase && (!basePackage.equals("android") || !foregroundTask.baseActivity.getClassName()
                                            .equals("com.android.internal.app.ChooserActivity"))) {
                                        try {
                                            final Intent baseTaskIntent = new Intent();
                                            baseTaskIntent.setClassName(basePackage, foregroundTask.baseActivity.getClassName());
                                            baseTaskIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            this.service.startActivity(baseTaskIntent);
                                        }
                                        catch (Throwable t) {
                                            Log.i("NS_AppWatch", t.toString());
                                        }
                                    }
                                    // Before Lollipop the device also goes home. The background
                                    // processes of the blocked package are killed, and so are
                                    // those of a differing base package that is neither this app
                                    // nor the chooser.
                                    if (!DeviceUtils.isAtLeastLollipop()) {
                                        final Intent homeIntent = new Intent(Intent.ACTION_MAIN);
                                        homeIntent.addCategory(Intent.CATEGORY_HOME);
                                        homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        this.service.startActivity(homeIntent);
                                        final ActivityManager activityManager = (ActivityManager) this.service.getSystemService(Context.ACTIVITY_SERVICE);
                                        if (differentBase && !baseIsSelf && (!basePackage.equals("android") || !foregroundTask.baseActivity.getClassName()
                                                .equals("com.android.internal.app.ChooserActivity"))) {
                                            activityManager.killBackgroundProcesses(basePackage);
                                        }
                                        activityManager.killBackgroundProcesses(packageName);
                                    }
                                    final Intent blockIntent = new Intent(this.service.getApplicationContext(), AppWatchBlockActivity.class);
                                    blockIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    // The base task is passed to the block screen under the same
                                    // conditions as the relaunch above, plus the base not being
                                    // this app.
                                    if (differentBase && !baseIsSelf && (!basePackage.equals("android") || !foregroundTask.baseActivity.getClassName()
                                            .equals("com.android.internal.app.ChooserActivity"))) {
                                        blockIntent.putExtra("basePkg", basePackage);
                                        blockIntent.putExtra("baseClass", foregroundTask.baseActivity.getClassName());
                                    }
                                    blockIntent.putExtra("pkg", packageName);
                                    // The period's start and end week and hour are attached only
                                    // during a blocked period; otherwise the extra is absent.
                                    if (timeBlock.first) {
                                        final Bundle bundle = new Bundle();
                                        bundle.putInt("start_week", timeBlock.second.startWeek);
                                        bundle.putInt("start_hour", timeBlock.second.startHour);
                                        bundle.putInt("end_week", timeBlock.second.endWeek);
                                        bundle.putInt("end_hour", timeBlock.second.endHour);
                                        blockIntent.putExtra("EXTRA_IN_TIME_BLOCK_MESSAGE", bundle);
                                    }
                                    // Set before starting the activity. Until the block screen
                                    // appears on top, the unchanged blocked task is rechecked and
                                    // the screen relaunched if needed.
                                    this.blockShown = true;
                                    this.service.startActivity(blockIntent);
                                }
                            }
                        }
                    }
                    else {
                        AppFilteringService.clearUpdatePending();
                        this.suspended = false;
                        // One of the three block screens on top means the launched screen has
                        // appeared, so unchanged tasks stop being rechecked.
                        if (".appwatch.AppWatchBlockActivity".equals(shortClassName) || ".appwatch.SettingsBlockActivity".equals(shortClassName) || ".appwatch.DeviceSettingsActivity".equals(shortClassName)) {
                            this.blockShown = false;
                        }
                    }
                }
                lastPackage = packageName;
                lastClassName = shortClassName;
            }
        }
        catch (Exception ex) {
            Log.w("NS_AppWatch", ex.toString());
        }
        finally {
            // Runs after a normal stop and after any exception, so running reads false once the
            // thread has ended.
            this.running = false;
        }
    }

    /**
     * running starts true, so the loop begins as soon as the thread is started; the other two
     * flags start false.
     */
    protected TaskMonitorThread(final AppFilteringService service) {
        super();
        this.running = true;
        this.suspended = false;
        this.blockShown = false;
        this.service = service;
    }

    /**
     * Only clears the flag. The loop finishes its current pass, which may include a 100 ms sleep,
     * before it exits.
     */
    static void stopMonitoring(final TaskMonitorThread taskMonitorThread) {
        taskMonitorThread.running = false;
    }

    /**
     * Marks the thread to handle the current task again, unless a settings package is on top, in
     * which case the flag is left as it was. If no task can be read, the flag is still set.
     */
    static void suspendUnlessSettings(final TaskMonitorThread taskMonitorThread) {
        final ActivityManager.RunningTaskInfo foregroundTask = taskMonitorThread.getForegroundTask();
        if (foregroundTask != null) {
            final String packageName = foregroundTask.topActivity.getPackageName();
            if ("com.android.settings".equals(packageName) || "com.lge.settings.easy".equals(packageName)) {
                return;
            }
        }
        taskMonitorThread.suspended = true;
    }

    /**
     * Reads only the first entry of getRunningTasks. Returns null when the manager, the list or
     * its top activity is missing.
     */
    private ActivityManager.RunningTaskInfo getForegroundTask() {
        final ActivityManager activityManager = (ActivityManager) this.service.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) {
            return null;
        }
        ActivityManager.RunningTaskInfo runningTaskInfo = null;
        final List<ActivityManager.RunningTaskInfo> runningTasks = activityManager.getRunningTasks(1);
        if (runningTasks != null && runningTasks.size() > 0 && runningTasks.get(0).topActivity != null) {
            runningTaskInfo = runningTasks.get(0);
        }
        return runningTaskInfo;
    }

    /**
     * Scans up to 10 recent tasks, excluded ones included, and returns the data URI of the first
     * task whose base intent resolves to the browser package; that URI may itself be null. Entries
     * without a base intent, or that do not resolve, are skipped. Returns null when none matches.
     */
    private Uri findBrowserUri() {
        final ActivityManager activityManager = (ActivityManager) this.service.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) {
            return null;
        }
        final List<ActivityManager.RecentTaskInfo> recentTasks = activityManager.getRecentTasks(10, ActivityManager.RECENT_WITH_EXCLUDED);
        if (recentTasks != null && recentTasks.size() > 0) {
            final PackageManager packageManager = this.service.getPackageManager();
            if (packageManager == null) {
                return null;
            }
            for (final ActivityManager.RecentTaskInfo recentTaskInfo : recentTasks) {
                if (recentTaskInfo.baseIntent == null) {
                    continue;
                }
                final ActivityInfo resolveActivityInfo = recentTaskInfo.baseIntent.resolveActivityInfo(packageManager, 0);
                if (resolveActivityInfo != null) {
                    if (!resolveActivityInfo.packageName.equals("com.android.browser")) {
                        continue;
                    }
                    return recentTaskInfo.baseIntent.getData();
                }
            }
        }
        return null;
    }

    /**
     * True when the package is unchanged. For com.android.settings the short class name must match
     * too, and while an update is pending the task must be rooted in this app. Example: moving
     * between two settings screens counts as a new task, while screen changes inside any other app
     * do not.
     */
    private boolean isSameTask(final String lastPackage, final String lastClassName, final ActivityManager.RunningTaskInfo runningTaskInfo) {
        final String packageName = runningTaskInfo.topActivity.getPackageName();
        return lastPackage.equals(packageName) && (!"com.android.settings".equals(packageName) || (lastClassName.equals(runningTaskInfo.topActivity.getShortClassName()) && (!AppFilteringService.updatePending || this.service.getPackageName().equals(runningTaskInfo.baseActivity.getPackageName()))));
    }

    /**
     * Opens DeviceSettingsActivity with the keys of settingActions whose action resolves to
     * exactly one default activity. A key with zero or several matches is dropped, and when no
     * keys are left the generic settings block is used.
     */
    private void launchDeviceSettings() {
        // Large screens always get the generic settings block
        if (this.service.getResources().getConfiguration().smallestScreenWidthDp >= 600) {
            this.launchSettingsBlock();
        }
        else {
            final ArrayList<String> list = new ArrayList<String>();
            final PackageManager packageManager = this.service.getPackageManager();
            for (final String key : DeviceSettingsActivity.settingActions.keySet()) {
                try {
                    // A lookup that throws just drops that key.
                    if (packageManager.queryIntentActivities(new Intent(DeviceSettingsActivity.settingActions.get(key)), PackageManager.MATCH_DEFAULT_ONLY).size() == 1) {
                        list.add(key);
                    }
                }
                catch (Throwable t) {}
            }
            if (list.size() > 0) {
                final Intent intent = new Intent(this.service, DeviceSettingsActivity.class);
                // CLEAR_TASK together with NEW_TASK replaces any existing task of that activity
                // instead of reusing it.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putStringArrayListExtra("EXTRA_AVAILABLE_SETTING_KEYS", list);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                // Set before startActivity, as in launchSettingsBlock, so run keeps rechecking
                // until the screen is seen on top.
                this.blockShown = true;
                this.service.startActivity(intent);
            }
            else {
                this.launchSettingsBlock();
            }
        }
    }

    /**
     * Launches the generic settings block in a new task and marks blockShown first.
     */
    private void launchSettingsBlock() {
        final Intent intent = new Intent(this.service.getApplicationContext(), SettingsBlockActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.blockShown = true;
        this.service.startActivity(intent);
    }
}
