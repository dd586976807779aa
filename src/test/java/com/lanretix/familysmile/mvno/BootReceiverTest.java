/*
 * Sends the two boot broadcasts to the application and checks what BootReceiver starts and stores
 * between them. The locked boot starts filtering and marks direct boot mode. After the billing
 * check in AuthenticationService, the unlocked boot starts token registration, clears both boot
 * flags in the regid preferences and schedules the block-start alarm. Singletons are dropped after
 * each test, so the next test begins from a fresh state.
 */
package com.lanretix.familysmile.mvno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.content.SharedPreferences;

import com.lanretix.familysmile.mvno.appwatch.AppFilteringService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import util.DeviceUtils;

/** BootReceiver as the manifest joins it: direct boot, then the boot after unlock. */
@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {

    @After
    public void dropSingletons() {
        TestState.dropSingletons();
    }

    private static void boot(FamilySmile app, String action) {
        // Earlier started services are forgotten first, so startedService sees only what this
        // broadcast started. Idling the main looper then lets the receiver run.
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(new Intent(action));
        ShadowLooper.idleMainLooper();
    }

    private static ShadowAlarmManager.ScheduledAlarm blockStartAlarm(FamilySmile app) {
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            // An alarm is matched by the action of the intent inside its PendingIntent. The method
            // returns null when no such alarm is scheduled.
            if ("ACTION_START_SCHEDULE_BLOCK".equals(shadowOf(a.operation).getSavedIntent().getAction())) {
                return a;
            }
        }
        return null;
    }

    @Test
    public void bootRestoresFilteringTokenAndSchedule() {
        FamilySmile app = TestState.licensed();
        SharedPreferences regId = DeviceUtils.getPreferences(app, "SHARED_PREFS_REGID");
        regId.edit().putBoolean("get_token_after_boot_completed", true).commit();

        // Before unlock: the keys are read from device-protected storage and filtering starts.
        boot(app, Intent.ACTION_LOCKED_BOOT_COMPLETED);
        // The filtering service must be started with exactly the flags value 4. The direct-boot
        // flag must read true even though the default passed is false, which proves it was
        // written.
        assertEquals(4, TestState.startedService(app, AppFilteringService.class).getFlags());
        assertTrue(regId.getBoolean("is_directboot_mode", false));

        // The start-up billing check has set the server clock; the unlock restores token and schedule.
        Robolectric.buildService(AuthenticationService.class).create().get().onHandleIntent(new Intent("billing"));
        // No block-start alarm exists before the unlocked boot.
        assertNull(blockStartAlarm(app));
        boot(app, Intent.ACTION_BOOT_COMPLETED);
        assertNotNull(TestState.startedService(app, RegistrationIntentService.class));
        // Reading both flags with a default of true proves they were written as false, not merely
        // left missing.
        assertFalse(regId.getBoolean("get_token_after_boot_completed", true));
        assertFalse(regId.getBoolean("is_directboot_mode", true));
        assertNotNull(blockStartAlarm(app));
    }

    @Test
    public void bootWithoutKeyStartsNothing() {
        FamilySmile app = TestState.restart();
        // Without the licensed state, the locked boot starts no filtering service.
        boot(app, Intent.ACTION_LOCKED_BOOT_COMPLETED);
        assertNull(TestState.startedService(app, AppFilteringService.class));
    }
}
