/*
 * Covers screens and watchers reached by explicit intent. AppDetailBlockService and
 * TaskMonitorThread read the top task from ActivityManager and start a block screen for the app in
 * front, and PermissionsActivity lists permissions and records consent. Both watcher tests plant a
 * single running task, clear started activities, start the watcher and poll until a screen starts,
 * then stop the watcher before checking it. The middle test also checks that AppFilteringService's
 * update and refresh requests are separate static flags, each set and cleared on its own.
 */
package com.lanretix.familysmile.mvno.appwatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PermissionInfo;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanretix.familysmile.mvno.AppDetailBlockService;
import com.lanretix.familysmile.mvno.FamilySmile;
import com.lanretix.familysmile.mvno.OperationBlockActivity;
import com.lanretix.familysmile.mvno.PermissionsActivity;
import com.lanretix.familysmile.mvno.R;
import com.lanretix.familysmile.mvno.TestState;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;

import util.DeviceUtils;

/** Screens and watcher of an older version, reached by explicit intent. */
@RunWith(RobolectricTestRunner.class)
public class OldScreensTest {

    /**
     * Joins the permission_item text of every row, each followed by a semicolon, so a contains
     * check on a label with its semicolon cannot match a longer label that merely starts with it.
     */
    private static String rowTitles(ViewGroup list) {
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.append(((TextView) list.getChildAt(i).findViewById(R.id.permission_item)).getText()).append(';');
        }
        return titles.toString();
    }

    @Test
    public void watcherBlocksAppInFrontWithOperationBlockScreenThatSendsHome() {
        FamilySmile app = TestState.licensed();
        ActivityManager.RunningTaskInfo front = new ActivityManager.RunningTaskInfo();
        front.topActivity = new ComponentName("com.example.game", "com.example.game.Main");
        // A single running task whose top activity is the game makes that app the one in front.
        shadowOf(app.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(front));
        shadowOf(app).clearNextStartedActivities();
        ServiceController<AppDetailBlockService> c = Robolectric.buildService(AppDetailBlockService.class).create();
        // Creating the service must also schedule a repeating alarm back to it, every 10000 ms.
        ScheduledAlarm restart = shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().stream()
                .filter(a -> AppDetailBlockService.class.getName().equals(
                        shadowOf(a.operation).getSavedIntent().getComponent().getClassName())).findFirst().get();
        assertEquals(10000L, restart.interval);

        Intent[] block = new Intent[1];
        // The watcher starts the screen asynchronously, so the test polls, and the array carries
        // the result out of the lambda.
        Waits.until(() -> (block[0] = shadowOf(app).getNextStartedActivity()) != null);
        c.destroy();
        assertEquals(OperationBlockActivity.class.getName(), block[0].getComponent().getClassName());
        assertEquals("com.example.game", block[0].getStringExtra("pkg"));

        OperationBlockActivity screen = Robolectric.buildActivity(OperationBlockActivity.class, block[0]).setup().get();
        assertEquals(app.getString(R.string.block_message),
                ((TextView) screen.findViewById(R.id.message_block)).getText().toString());
        screen.findViewById(R.id.button_terminate).performClick();
        assertTrue(screen.isFinishing());
        // Terminate both finishes the screen and starts the home category.
        assertTrue(shadowOf(screen).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void olderWatcherBlocksTheInstallersPermissionPageAndKeepsItsRequests() {
        FamilySmile app = TestState.licensed();
        ActivityManager.RunningTaskInfo front = new ActivityManager.RunningTaskInfo();
        // The installer's permission management page is in front, and the older watcher must
        // answer it with the settings block screen rather than a per-app block.
        front.topActivity = new ComponentName("com.android.packageinstaller",
                "com.android.packageinstaller.permission.ui.ManagePermissionsActivity");
        shadowOf(app.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(front));
        // The thread is built around a created AppFilteringService and is only started after the
        // started-activity queue is cleared, so the first screen seen is its own.
        TaskMonitorThread watcher = new TaskMonitorThread(Robolectric.buildService(AppFilteringService.class).create().get());
        shadowOf(app).clearNextStartedActivities();
        watcher.start();
        Intent[] block = new Intent[1];
        Waits.until(() -> (block[0] = shadowOf(app).getNextStartedActivity()) != null);
        TaskMonitorThread.stopMonitoring(watcher);
        assertEquals(SettingsBlockActivity.class.getName(), block[0].getComponent().getClassName());

        // The flags are static, and each request sets only its own flag. The clear calls leave
        // both false so later tests start unaffected.
        AppFilteringService.requestUpdate();
        assertTrue(AppFilteringService.updatePending && !AppFilteringService.refreshPending);
        AppFilteringService.clearUpdatePending();
        AppFilteringService.requestRefresh();
        assertTrue(AppFilteringService.refreshPending && !AppFilteringService.updatePending);
        AppFilteringService.clearRefreshPending();
    }

    @Test
    public void permissionsScreenListsPermissionsAndAgreeStoresConsent() {
        FamilySmile app = TestState.licensed();
        // permFlg starts as false, so the true value read after agreeing can only come from the
        // agree button.
        DeviceUtils.getPreferences(app, "SHARED_PREFS_PERMISSION").edit().putBoolean("permFlg", false).commit();
        PermissionInfo phone = new PermissionInfo();
        phone.name = "android.permission.READ_PHONE_STATE";
        phone.nonLocalizedLabel = "read phone status";
        // One dangerous and one normal permission are registered, so each list gets one known row.
        phone.protectionLevel = PermissionInfo.PROTECTION_DANGEROUS;
        PermissionInfo internet = new PermissionInfo();
        internet.name = "android.permission.INTERNET";
        internet.nonLocalizedLabel = "full network access";
        internet.protectionLevel = PermissionInfo.PROTECTION_NORMAL;
        shadowOf(app.getPackageManager()).addPermissionInfo(phone);
        shadowOf(app.getPackageManager()).addPermissionInfo(internet);

        PermissionsActivity screen = Robolectric.buildActivity(PermissionsActivity.class).setup().get();
        // The screen opens with a dialog, and its positive button is pressed before the lists are
        // read.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ViewGroup dangerous = screen.findViewById(R.id.permission_dangerous);
        ViewGroup normal = screen.findViewById(R.id.permission_normal);
        assertTrue(rowTitles(dangerous).contains("read phone status;"));
        // Normal permissions start collapsed, so their list has no rows until show more is
        // touched.
        assertEquals(0, normal.getChildCount());

        View showMore = screen.findViewById(R.id.show_more);
        // A down and then an up touch are dispatched instead of a click, which drives the toggle
        // through its touch handling.
        showMore.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        showMore.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertTrue(rowTitles(normal).contains("full network access;"));
        assertEquals(app.getString(R.string.permissions_normal_hide),
                ((TextView) screen.findViewById(R.id.show_more_text)).getText().toString());

        screen.findViewById(R.id.button_agree).performClick();
        // Agree stores permFlg as true, returns RESULT_OK and finishes the screen.
        assertTrue(DeviceUtils.getPreferences(app, "SHARED_PREFS_PERMISSION").getBoolean("permFlg", false));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
    }
}
