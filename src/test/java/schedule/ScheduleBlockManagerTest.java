/*
 * Checks how FamilySmile turns the stored time schedule into block ranges and alarms. store()
 * replaces the schedule in shared preferences and has the app reread it. The first test reads the
 * resulting app block range. The second follows a block two hours ahead through the notice alarm,
 * the notice toast, the block-start alarm armed by FSAccessibilityService, and stopServices
 * disarming both. Times are read in Asia/Tokyo from the app's server clock, which the billing run
 * of AuthenticationService sets, so that run must finish before a schedule is stored.
 */
package schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Pair;
import android.widget.TextView;

import com.lanretix.familysmile.mvno.AuthenticationService;
import com.lanretix.familysmile.mvno.FamilySmile;
import com.lanretix.familysmile.mvno.R;
import com.lanretix.familysmile.mvno.TestState;
import com.lanretix.familysmile.mvno.appwatch.FSAccessibilityService;
import com.lanretix.familysmile.mvno.appwatch.Waits;
import com.lanretix.familysmile.mvno.timewatch.ScheduleBlockStartNotificationService;

import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowToast;

import util.DeviceUtils;

/** Time schedule: block ranges from the stored schedule and the 5-minute notice. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleBlockManagerTest {
    /**
     * Every hour 0 to 23: a day blocked throughout.
     */
    private static final String ALL_DAY = "0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22,23";

    /** Stores the schedule as the rules leave it (SHARED_PREFS_SCHEDULE) and lets the app reread it. */
    private static void store(FamilySmile app, String... keysAndValues) {
        // clear() drops the previous call's keys, so each call replaces the whole schedule; an odd
        // number of arguments throws at the missing value.
        SharedPreferences.Editor e = DeviceUtils.getPreferences(app, "SHARED_PREFS_SCHEDULE").edit().clear();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            e.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        // commit() writes synchronously, so refreshSchedule reads the new values.
        e.commit();
        app.refreshSchedule();
    }

    private static Calendar tokyo(long millis) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"));
        c.setTimeInMillis(millis);
        return c;
    }

    @Test
    public void appBlockRangeRunsAcrossDaysAndAWholeWeekHasNoEnd() {
        FamilySmile app = TestState.licensed();
        // toWeekIndex maps Calendar.DAY_OF_WEEK to the index used in the appli_block_week_ keys.
        int day = ScheduleBlockManager.toWeekIndex(tokyo(System.currentTimeMillis()).get(Calendar.DAY_OF_WEEK));
        // Adding 6 instead of subtracting 1 keeps the index in 0 to 6: day 0 gives 6.
        int before = (day + 6) % 7;
        int after = (day + 1) % 7;
        // Worked: hour 21 is free the day before, so the block starts at 22 and runs through all
        // of today into hours 0 and 1 of the next day; hour 2 is free, so it ends at hour 2. Hours
        // 20 and 5 stand apart from this run.
        store(app, "appli_block_week_" + before, "20,22,23", "appli_block_week_" + day, ALL_DAY,
                "appli_block_week_" + after, "0,1,5");
        Pair<Boolean, TimeBlockRange> p = app.getAppBlockPeriod();
        assertTrue(p.first);
        assertEquals(Arrays.asList(before, 22, after, 2),
                Arrays.asList(p.second.startWeek, p.second.startHour, p.second.endWeek, p.second.endHour));

        String[] week = new String[14];
        for (int d = 0; d < 7; d++) {
            week[2 * d] = "appli_block_week_" + d;
            week[2 * d + 1] = ALL_DAY;
        }
        store(app, week);
        p = app.getAppBlockPeriod();
        // With every hour of the week blocked there is no start or end: both hours are -1 and both
        // weeks are today.
        assertEquals(Arrays.asList(day, -1, day, -1),
                Arrays.asList(p.second.startWeek, p.second.startHour, p.second.endWeek, p.second.endHour));
    }

    @Test
    public void noticeFiveMinutesBeforeTheNextBlockAndTheBlockStartAlarm() {
        FamilySmile app = TestState.licensed();
        // the daily billing run gives the app the server clock that notices follow
        AuthenticationService billing = Robolectric.buildService(AuthenticationService.class,
                new Intent(app, AuthenticationService.class).setAction("billing")).create().startCommand(0, 1).get();
        // the run ends with the server's own rules stored; the test's schedule comes after them
        Waits.until(() -> app.getServerTime() != 0 && shadowOf(billing).isStoppedBySelf());

        // Worked: a server time of 10:37 gives a block at 12:00 the same day; from 22:00 on, the
        // block falls on the next day, whose week index is then stored.
        Calendar block = tokyo(app.getServerTime());
        block.add(Calendar.HOUR_OF_DAY, 2);
        block.set(Calendar.MINUTE, 0);
        block.set(Calendar.SECOND, 0);
        block.set(Calendar.MILLISECOND, 0);
        store(app, "appli_block_week_" + ScheduleBlockManager.toWeekIndex(block.get(Calendar.DAY_OF_WEEK)),
                String.valueOf(block.get(Calendar.HOUR_OF_DAY)));

        // The notice comes 5 minutes before the block: 11:55 for a 12:00 block.
        long notice = block.getTimeInMillis() - 5 * 60 * 1000L;
        ScheduledAlarm alarm = alarmFor(app, ScheduleBlockStartNotificationService.class);
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
        // The alarm is on the elapsed clock, so the server-clock gap to the notice is added to
        // elapsedRealtime, within one second.
        assertEquals(SystemClock.elapsedRealtime() + notice - app.getServerTime(), alarm.triggerAtTime, 1000);
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        // shown as the hour after the notice, i.e. the block's start hour
        String message = app.getString(R.string.time_block_notify, tokyo(notice).get(Calendar.HOUR_OF_DAY) + 1,
                app.getString(R.string.time_block_app));
        // Worked: a notice at 11:55 puts 11 + 1 = 12 in the message.
        assertEquals(message, fired.getStringExtra("message"));

        // Starting the notice service with the alarm's saved intent shows the message as a toast.
        Robolectric.buildService(ScheduleBlockStartNotificationService.class, fired).create().startCommand(0, 1);
        assertEquals(message, ShadowToast.getTextOfLatestToast());

        // the app watch's re-check command arms the alarm that re-checks at the block start
        Robolectric.buildService(FSAccessibilityService.class).create().get()
                .onStartCommand(new Intent(app, FSAccessibilityService.class).setFlags(1), 0, 1);
        ScheduledAlarm start = alarmFor(app, FSAccessibilityService.class);
        assertEquals("ACTION_START_SCHEDULE_BLOCK", shadowOf(start.operation).getSavedIntent().getAction());
        // The block-start alarm uses the same conversion, with the block start in place of the
        // notice.
        assertEquals(SystemClock.elapsedRealtime() + block.getTimeInMillis() - app.getServerTime(),
                start.triggerAtTime, 1000);
        // stopping the services disarms both alarms
        new ScheduleBlockManager(app).stopServices();
        assertNull(alarmFor(app, FSAccessibilityService.class));
        assertNull(alarmFor(app, ScheduleBlockStartNotificationService.class));
        // the icon notice of older versions builds on a current one too
        assertEquals(message, ((TextView) DeviceUtils.makeIconToast(app, message).getView()
                .findViewById(R.id.message)).getText().toString());
    }

    /**
     * Returns the last scheduled alarm whose saved intent targets the given service class, or null
     * when there is none.
     */
    private static ScheduledAlarm alarmFor(FamilySmile app, Class<?> service) {
        ScheduledAlarm alarm = null;
        for (ScheduledAlarm a : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if (service.getName().equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName())) {
                alarm = a;
            }
        }
        return alarm;
    }
}
