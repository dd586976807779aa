/*
 * A background polling loop tied to an AppDetailBlockService. Every half second it reads the
 * package of the top task. When that package differs from the last one seen, it looks the package
 * up in the SHARED_PREFS_APPS preferences and may open the block screen for it. The service
 * supplies the context, the system services and its active state. quit(), called from another
 * thread, ends the loop at its next check.
 */
package com.lanretix.familysmile.mvno;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

import util.DeviceUtils;

import java.util.List;

/**
 * Polling watcher of AppDetailBlockService: while the service is active, an app in front whose
 * SHARED_PREFS_APPS entry is neither "allow" nor "white_allow" gets OperationBlockActivity.
 */
final class WorkerThread extends Thread {
    final AppDetailBlockService service;
    /**
     * volatile so that a quit() from another thread is seen by the loop without locking.
     */
    private volatile boolean quit = false;

    WorkerThread(AppDetailBlockService service) {
        super();
        this.service = service;
    }

    final void quit() {
        this.quit = true;
    }

    @Override
    public final void run() {
        String lastPackage = "";
        while (!this.quit) {
            // While the service is inactive the loop keeps sleeping and keeps lastPackage. An app
            // that was already in front before reactivation is therefore not judged until another
            // app comes up.
            if (!AppDetailBlockService.isInactive(this.service)) {
                String pkg = getForegroundPackage();
                // Each app coming to the front is judged once, so the block screen is not stacked.
                if (pkg != null && !pkg.equals(lastPackage)) {
                    lastPackage = pkg;
                    // The app's own package is recorded as seen but is never blocked, so its own
                    // block screen cannot set off another block.
                    if (!pkg.equals(this.service.getPackageName())) {
                        Object value = DeviceUtils.getPreferences(this.service.getApplicationContext(), "SHARED_PREFS_APPS").getAll().get(pkg);
                        // A stored "allow" or "white_allow" passes. A missing entry or any other
                        // value opens the block screen. toString lets a value of any stored type
                        // be compared.
                        if (value == null || !("allow".equals(value.toString()) || "white_allow".equals(value.toString()))) {
                            Intent intent = new Intent(this.service.getApplicationContext(), OperationBlockActivity.class);
                            // FLAG_ACTIVITY_NEW_TASK is required because the activity is started
                            // from a service, which has no task of its own.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("pkg", pkg);
                            this.service.startActivity(intent);
                        }
                    }
                }
            }
            try {
                Thread.sleep(500L);
            } catch (InterruptedException e) {
                // An interrupt ends the thread just as quit() does, although the quit flag is not
                // set in that case.
                return;
            }
        }
    }

    private String getForegroundPackage() {
        ActivityManager activityManager = (ActivityManager) this.service.getSystemService(Context.ACTIVITY_SERVICE);
        // Asks only for the topmost task. A null or empty list, or a task with no top activity,
        // returns null, and the loop skips that round.
        List<ActivityManager.RunningTaskInfo> runningTasks = activityManager.getRunningTasks(1);
        if (runningTasks != null && runningTasks.size() > 0 && runningTasks.get(0).topActivity != null) {
            return runningTasks.get(0).topActivity.getPackageName();
        }
        return null;
    }
}
