/*
 * Tests the receivers that react to permission and state broadcasts (the exact-alarm permission
 * and data saver), and the foreground service that relays start commands and chains its own
 * restart job. Each test sets the shadow state first and then sends a bare action through
 * broadcast(), which drains the main looper. Results are checked on tagged notifications and their
 * content intents, and on service starts read back with TestState.startedService.
 */
package com.lanretix.familysmile.mvno.appwatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.lanretix.familysmile.mvno.AnshinFilterForegroundService;
import com.lanretix.familysmile.mvno.AuthenticationService;
import com.lanretix.familysmile.mvno.FamilySmile;
import com.lanretix.familysmile.mvno.R;
import com.lanretix.familysmile.mvno.TestState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

/** Permission/state receivers and the foreground relay. */
@RunWith(RobolectricTestRunner.class)
public class StateReceiversTest {

    /**
     * The intent carries no extras, so receivers must read the changed state from the system
     * services the test has already set.
     */
    private static void broadcast(FamilySmile app, String action) {
        app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void exactAlarmsGrantedClearsTheNoticeAndRunsBilling() {
        TestState.licensed();
        // Set before the restart so that start-up finds the permission missing and posts the alarm
        // notice checked below.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        FamilySmile app = TestState.restart();
        ShadowNotificationManager notices = shadowOf(app.getSystemService(NotificationManager.class));
        Notification n = notices.getNotification("ALARM_STATE_NOTIFICATION_TAG", R.string.alarm_set_notify_message);
        assertEquals(AlarmSetGuideActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // Cleared so startedService sees only the starts caused by the permission broadcast.
        shadowOf(app).clearStartedServices();
        broadcast(app, AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED);
        assertNull(notices.getNotification("ALARM_STATE_NOTIFICATION_TAG", R.string.alarm_set_notify_message));
        // no server clock yet: billing, and the watch alarm re-armed
        assertEquals("billing", TestState.startedService(app, AuthenticationService.class).getAction());
        // The flags are compared exactly: 4 on the AppFilteringService start.
        assertEquals(4, TestState.startedService(app, AppFilteringService.class).getFlags());
    }

    @Test
    public void dataSaverOnPostsGuideNoticeOffClearsIt() {
        FamilySmile app = TestState.licensed();
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        ShadowNotificationManager notices = shadowOf(app.getSystemService(NotificationManager.class));
        // The status is set before the broadcast because the receiver has nothing else to read.
        shadowOf(cm).setRestrictBackgroundStatus(ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED);
        broadcast(app, ConnectivityManager.ACTION_RESTRICT_BACKGROUND_CHANGED);
        Notification n = notices.getNotification("DATA_SAVER_NOTIFICATION_TAG", 1);
        assertEquals(DataSaverGuideActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        shadowOf(cm).setRestrictBackgroundStatus(ConnectivityManager.RESTRICT_BACKGROUND_STATUS_DISABLED);
        broadcast(app, ConnectivityManager.ACTION_RESTRICT_BACKGROUND_CHANGED);
        assertNull(notices.getNotification("DATA_SAVER_NOTIFICATION_TAG", 1));
    }

    @Test
    public void foregroundServiceRelaysCommandsAndChainsItsRestartJob() {
        FamilySmile app = TestState.licensed();
        shadowOf(app).clearStartedServices();
        // The relay intent carries flags 2|4 = 6; the extras 65 and 1 become the exact flags of
        // the relayed AppFilteringService and FSAccessibilityService starts asserted below.
        Intent relay = new Intent(app, AnshinFilterForegroundService.class).addFlags(2 | 4)
                .putExtra("appFlags", 65).putExtra("accessibilityFlag", 1);
        ServiceController<AnshinFilterForegroundService> c =
                Robolectric.buildService(AnshinFilterForegroundService.class, relay).create().startCommand(0, 1);
        assertNotNull(shadowOf(c.get()).getLastForegroundNotification());
        JobScheduler jobs = app.getSystemService(JobScheduler.class);
        // Job id 1 is pending with a minimum latency of 10000 ms.
        assertEquals(10000L, jobs.getPendingJob(1).getMinLatencyMillis());
        assertEquals(65, TestState.startedService(app, AppFilteringService.class).getFlags());
        assertEquals(1, TestState.startedService(app, FSAccessibilityService.class).getFlags());

        // the job restarts the service with bit 1, which arms the next job
        Robolectric.buildService(AnshinFilterForegroundService.RestartJobService.class).create().get().onStartJob(null);
        // Restarting with flag 1 is what schedules the next job in the chain.
        assertEquals(1, TestState.startedService(app, AnshinFilterForegroundService.class).getFlags());
        c.destroy();
        // Destroying the service removes pending job 1, so the chain stops with it.
        assertNull(jobs.getPendingJob(1));
    }
}
