/*
 * Robolectric tests drive the app's run-time broadcast receivers with the same broadcasts the
 * platform sends: screen power changes through the shadow PowerManager, ACTION_USER_PRESENT,
 * ACTION_PACKAGE_CHANGED and ACTION_CLOSE_SYSTEM_DIALOGS. Each test starts from
 * TestState.licensed(). It then builds the AppFilteringService or the activities that register the
 * receivers, and fires the broadcast through send() or screen(). Both helpers drain the main
 * looper, so delivery is finished before any assertion. Some receivers register only on older SDK
 * levels, so tests overwrite Build.VERSION.SDK_INT and restoreSdk writes back the real value after
 * every test.
 */
package com.lanretix.familysmile.mvno.appwatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

import com.lanretix.familysmile.mvno.AuthenticationService;
import com.lanretix.familysmile.mvno.FamilySmile;
import com.lanretix.familysmile.mvno.R;
import com.lanretix.familysmile.mvno.TestState;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import schedule.ScheduleBlockManager;
import util.DeviceUtils;

/** Run-time receivers: screen on/off, package change and home key, unlock toast. */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    /**
     * Tag of the notice the first test watches under id 1; it appears once the enabled
     * accessibility services setting is empty.
     */
    private static final String NAG = "ACCESSIBILITY_NOTIFICATION_TAG";
    /**
     * Read when the class is initialised, before any test lowers SDK_INT, so restoreSdk always has
     * the real level.
     */
    private static final int SDK = Build.VERSION.SDK_INT;

    @After
    public void restoreSdk() {
        // Without this, a level lowered by olderSdk would carry over into the next test run in the
        // same JVM.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", SDK);
    }

    /** Runs the receivers' code paths of an older Android version (they register only there). */
    private static void olderSdk(int sdk) {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    /**
     * sendBroadcast only queues delivery; idling the main looper runs the matching receivers
     * before this returns, so callers can assert straight after.
     */
    private static void send(FamilySmile app, Intent broadcast) {
        app.sendBroadcast(broadcast);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The power key: the platform broadcasts SCREEN_ON / SCREEN_OFF. */
    private static void screen(FamilySmile app, boolean on) {
        // Idling afterwards delivers the resulting screen broadcast before the caller asserts.
        shadowOf(app.getSystemService(PowerManager.class)).turnScreenOn(on);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Matches on the exact runtime class name string, so it can check receivers whose classes this
     * package cannot reference, such as schedule.UnlockReceiver; anonymous or subclassed receivers
     * would not match.
     */
    private static boolean registered(FamilySmile app, String receiverClass) {
        return shadowOf(app).getRegisteredReceivers().stream()
                .anyMatch(w -> w.broadcastReceiver.getClass().getName().equals(receiverClass));
    }

    @Test
    public void screenOffStopsTheWatchAndClearsGuardsScreenOnStartsItAgain() {
        FamilySmile app = TestState.licensed();
        // With no accessibility service enabled the service posts the NAG notice, which the wait
        // below expects.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "");
        ServiceController<AppFilteringService> c = Robolectric.buildService(AppFilteringService.class).create();
        ShadowNotificationManager notices = shadowOf(app.getSystemService(NotificationManager.class));
        // The notice can follow background work, so it is polled rather than asserted once.
        Waits.until(() -> notices.getNotification(NAG, 1) != null);

        // Cleared so the next started service read below is the one the screen-off broadcast
        // causes, not those from service creation.
        shadowOf(app).clearStartedServices();
        screen(app, false);
        assertNull(notices.getNotification(NAG, 1));
        Intent guards = shadowOf(app).getNextStartedService();
        assertEquals(FSAccessibilityService.class.getName(), guards.getComponent().getClassName());
        // The flags are compared exactly, so any extra flag on that start intent fails here.
        assertEquals(2, guards.getFlags());

        screen(app, true);
        Waits.until(() -> notices.getNotification(NAG, 1) != null);
        c.destroy();
    }

    @Test
    public void unlockShowsTheBlockNoticeOnlyFromFiveToTheHourBeforeABlock() {
        FamilySmile app = TestState.licensed();
        // the billing run gives the app the server clock the notice follows
        Robolectric.buildService(AuthenticationService.class,
                new Intent(app, AuthenticationService.class).setAction("billing")).create().startCommand(0, 1);
        // The billing run is asynchronous; the server time stays 0 until it completes.
        Waits.until(() -> app.getServerTime() != 0);
        // Worked example: server time 10:12 gives at = 11:30 and block = 12:00, and hour 12 is
        // stored under block's weekday. Using block's own weekday keeps the key right when adding
        // the hour crosses midnight, e.g. 23:12 becomes 00:30 and 01:00 on the next day.
        Calendar at = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"));
        at.setTimeInMillis(app.getServerTime());
        at.add(Calendar.HOUR_OF_DAY, 1);
        at.set(Calendar.MINUTE, 30);
        Calendar block = (Calendar) at.clone();
        block.add(Calendar.MINUTE, 30);
        // clear() drops any other stored block hours, so only this one entry decides the notice.
        DeviceUtils.getPreferences(app, "SHARED_PREFS_SCHEDULE").edit().clear()
                .putString("appli_block_week_" + ScheduleBlockManager.toWeekIndex(block.get(Calendar.DAY_OF_WEEK)),
                        String.valueOf(block.get(Calendar.HOUR_OF_DAY))).commit();
        // Moves the clock from the server time to at, half an hour before the block.
        ShadowSystemClock.advanceBy(Duration.ofMillis(at.getTimeInMillis() - app.getServerTime()));
        Intent unlocked = new Intent(Intent.ACTION_USER_PRESENT);

        send(app, unlocked);
        // At :30 the block is still 30 minutes away, outside the window, so no toast.
        assertEquals(0, ShadowToast.shownToastCount());

        // Now :56, four minutes before the block and inside the window that opens at :55.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(26));
        // The expected text uses the block hour, which is at's hour plus one.
        String notice = app.getString(R.string.time_block_notify, at.get(Calendar.HOUR_OF_DAY) + 1,
                app.getString(R.string.time_block_app));
        send(app, unlocked);
        assertEquals(notice, ShadowToast.getTextOfLatestToast());

        // screen off arms the schedule's unlock receiver; it waits while the keyguard is up
        ShadowToast.reset();
        ServiceController<AppFilteringService> c = Robolectric.buildService(AppFilteringService.class).create();
        KeyguardManager keyguard = app.getSystemService(KeyguardManager.class);
        screen(app, false);
        // With restricted input mode on, the keyguard reads as still up, so screen on must leave
        // the notice pending and the unlock receiver registered.
        shadowOf(keyguard).setInRestrictedInputMode(true);
        screen(app, true);
        assertEquals(0, ShadowToast.shownToastCount());
        assertTrue(registered(app, "schedule.UnlockReceiver"));
        shadowOf(keyguard).setInRestrictedInputMode(false);
        // The unlock after the keyguard clears shows the notice, and the receiver is no longer
        // registered afterwards, so one arming gives at most one toast.
        send(app, unlocked);
        assertEquals(notice, ShadowToast.getTextOfLatestToast());
        assertFalse(registered(app, "schedule.UnlockReceiver"));
        c.destroy();
    }

    @Test
    public void packageChangeShowsTheFilteringNoticeAgainBeforeLollipop() {
        FamilySmile app = TestState.licensed();
        // Lowered before the service is built, because the receiver is registered during service
        // start.
        olderSdk(Build.VERSION_CODES.KITKAT);
        // flag 128: what FamilySmile sends before it enables WebIntentFilterActivity
        ServiceController<AppFilteringService> c = Robolectric.buildService(AppFilteringService.class,
                new Intent(app, AppFilteringService.class).setFlags(128)).create().startCommand(0, 1);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertNotNull(shadowOf(nm).getNotification(R.string.tasktray_description));
        // Cancelled so the assertion after the broadcast passes only if the receiver posts the
        // notice again.
        nm.cancel(R.string.tasktray_description);

        // The data URI names this app's own package, as the platform does for a change to it.
        send(app, new Intent(Intent.ACTION_PACKAGE_CHANGED, Uri.parse("package:" + app.getPackageName())));
        assertNotNull(shadowOf(nm).getNotification(R.string.tasktray_description));
        // Once it has handled the change, PackageChangedReceiver no longer appears among the
        // registered receivers.
        assertFalse(registered(app, PackageChangedReceiver.class.getName()));
        c.destroy();
    }

    @Test
    public void homeKeyClosesTheSettingsMenuAndAnyDialogCloseEndsTheDataSaverGuide() {
        FamilySmile app = TestState.licensed();
        // On this level the close-dialogs receiver is registered at run time.
        olderSdk(Build.VERSION_CODES.R);
        DeviceSettingsActivity menu = Robolectric.buildActivity(DeviceSettingsActivity.class,
                new Intent(app, DeviceSettingsActivity.class)
                        .putStringArrayListExtra("EXTRA_AVAILABLE_SETTING_KEYS", new ArrayList<>())).setup().get();
        // A faked task list with the settings menu on top, as the receiver would see it when the
        // broadcast arrives.
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName(app, DeviceSettingsActivity.class);
        shadowOf(app.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(top));
        DataSaverGuideActivity guide = Robolectric.buildActivity(DataSaverGuideActivity.class).setup().get();

        // Any close reason finishes the guide, but the menu stays open for "recentapps"; only
        // "homekey" finishes it.
        send(app, new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "recentapps"));
        assertTrue(guide.isFinishing());
        assertFalse(menu.isFinishing());
        send(app, new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        assertTrue(menu.isFinishing());
    }
}
