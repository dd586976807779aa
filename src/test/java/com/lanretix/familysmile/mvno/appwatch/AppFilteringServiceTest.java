/*
 * Tests AppFilteringService's alarm chain and its accessibility notice. Creating the service
 * schedules an elapsed-realtime alarm ten seconds ahead. Delivering that alarm's intent as a start
 * command after the clock moves on must schedule the next alarm ten seconds after the first. With
 * no accessibility services enabled, a notice leading to AccessibilityGuideActivity appears, and a
 * start command with flag 256 removes it.
 */
package com.lanretix.familysmile.mvno.appwatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.Settings;

import com.lanretix.familysmile.mvno.FamilySmile;
import com.lanretix.familysmile.mvno.R;
import com.lanretix.familysmile.mvno.TestState;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSystemClock;

/** AppFilteringService: its 10 s alarm chain and the accessibility-off notice. */
@RunWith(RobolectricTestRunner.class)
public class AppFilteringServiceTest {

    /**
     * Returns the alarm aimed at AppFilteringService with the latest trigger time, so after a
     * re-arm the newest alarm wins even if an older entry is still listed. Returns null when no
     * alarm targets the service.
     */
    private static ScheduledAlarm watchAlarm(FamilySmile app) {
        ScheduledAlarm found = null;
        for (ScheduledAlarm a : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            Intent i = shadowOf(a.operation).getSavedIntent();
            if (AppFilteringService.class.getName().equals(i.getComponent().getClassName())
                    && (found == null || a.triggerAtTime > found.triggerAtTime)) {
                found = a;
            }
        }
        return found;
    }

    @Test
    public void alarmRearmsEveryTenSecondsAndNoticeFollowsAccessibility() {
        FamilySmile app = TestState.licensed();
        // An empty enabled-services list means no accessibility service is on, and that is the
        // condition the notice depends on.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "");
        ServiceController<AppFilteringService> c = Robolectric.buildService(AppFilteringService.class).create();

        ScheduledAlarm first = watchAlarm(app);
        assertEquals(AlarmManager.ELAPSED_REALTIME, first.type);
        assertEquals(SystemClock.elapsedRealtime() + 10000L, first.triggerAtTime);
        Intent fired = shadowOf(first.operation).getSavedIntent();
        // The alarm's intent is later delivered back as it was scheduled, flags included, so the
        // service gets the same command an alarm would send.
        assertEquals(4, fired.getFlags());
        // Example: if elapsed time is T at create, the first alarm is at T+10000. After advancing
        // 10 s and handling that alarm, the next one must be at T+20000.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        c.withIntent(fired).startCommand(0, 1);
        assertEquals(first.triggerAtTime + 10000L, watchAlarm(app).triggerAtTime);

        // the 15 s check posts the notice that leads to the accessibility guide
        ShadowNotificationManager notices = shadowOf(app.getSystemService(NotificationManager.class));
        // The notice comes from a later check, not from create, so the test polls until it
        // appears.
        Waits.until(() -> notices.getNotification("ACCESSIBILITY_NOTIFICATION_TAG", 1) != null);
        Notification n = notices.getNotification("ACCESSIBILITY_NOTIFICATION_TAG", 1);
        assertEquals(app.getString(R.string.accessibility_notification), shadowOf(n).getContentText().toString());
        assertEquals(AccessibilityGuideActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        // the accessibility service connecting (bit 256) stops the check and its notice
        c.withIntent(new Intent(app, AppFilteringService.class).setFlags(256)).startCommand(0, 2);
        assertNull(notices.getNotification("ACCESSIBILITY_NOTIFICATION_TAG", 1));
        c.destroy();
    }
}
