/*
 * Feeds window-state events straight into FSAccessibilityService and reads back which screens it
 * starts. setUp creates the service, moves the user to an always-allowed app and clears started
 * activities, so each test sees only what its own events cause. The tests cover a plain block, a
 * second blocked app replacing the first, a time block starting on an allowed app, and settings
 * being replaced by a limited menu when its pages resolve.
 */
package com.lanretix.familysmile.mvno.appwatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.TextView;

import com.lanretix.familysmile.mvno.FamilySmile;
import com.lanretix.familysmile.mvno.R;
import com.lanretix.familysmile.mvno.TestState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import schedule.ScheduleBlockManager;
import util.DeviceUtils;

/** App watch: window events from the platform into FSAccessibilityService. */
@RunWith(RobolectricTestRunner.class)
public class AppWatchTest {
    private FamilySmile app;
    private FSAccessibilityService service;

    @Before
    public void setUp() {
        // stub rules: com.android.settings and com.example.study allowed, com.example.white always
        app = TestState.licensed();
        service = Robolectric.buildService(FSAccessibilityService.class).create().get();
        // the user starts in an always-allowed app, which also ends guards other tests raised
        window("com.example.white", "com.example.white.Main", "White");
        shadowOf(app).clearNextStartedActivities();
    }

    @After
    public void tearDown() {
        // The block-shown state is reached through a static call, so it is reset after each test
        // or it would outlive the service instance.
        FSAccessibilityService.clearBlockShown();
    }

    /**
     * Builds a window-state event with package, class and a single text entry as the title, and
     * hands it to the service on the calling thread.
     */
    private void window(String pkg, String cls, String title) {
        AccessibilityEvent e = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        e.setPackageName(pkg);
        e.setClassName(cls);
        e.getText().add(title);
        service.onAccessibilityEvent(e);
    }

    private List<Intent> startedScreens() {
        List<Intent> all = new ArrayList<>();
        // Drains the started-activity queue: each call removes one entry, so the queue is empty
        // afterwards.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            all.add(i);
        }
        return all;
    }

    /**
     * Returns the first started screen whose explicit component is the given class, or null. It
     * drains the whole queue, so the other started screens are lost after the call.
     */
    private Intent started(Class<?> screen) {
        for (Intent i : startedScreens()) {
            if (i.getComponent() != null && screen.getName().equals(i.getComponent().getClassName())) {
                return i;
            }
        }
        return null;
    }

    @Test
    public void appNotAllowedGetsBlockScreenAllowedAppPasses() {
        window("com.example.study", "com.example.study.Main", "Study");
        // An allowed app must start nothing at all.
        assertNull(shadowOf(app).getNextStartedActivity());

        window("com.example.game", "com.example.game.Main", "Game");
        List<Intent> screens = startedScreens();
        // A blocked app starts two activities: a home-category intent with no component, and the
        // block screen carrying the package in the pkg extra.
        assertEquals(2, screens.size());
        assertTrue(screens.stream().anyMatch(i -> i.hasCategory(Intent.CATEGORY_HOME)));
        Intent block = screens.stream().filter(i -> i.getComponent() != null).findFirst().get();
        assertEquals(AppWatchBlockActivity.class.getName(), block.getComponent().getClassName());
        assertEquals("com.example.game", block.getStringExtra("pkg"));
        // No time-block bundle here, which is why the detail line is expected to stay hidden
        // below.
        assertNull(block.getBundleExtra("EXTRA_IN_TIME_BLOCK_MESSAGE"));

        AppWatchBlockActivity screen = Robolectric.buildActivity(AppWatchBlockActivity.class, block).setup().get();
        assertEquals(View.GONE, screen.findViewById(R.id.message_block_detail).getVisibility());
        assertEquals("Why is this app blocked?",
                ((TextView) screen.findViewById(R.id.message_block_dialog_message)).getText().toString());
        shadowOf(app).clearNextStartedActivities();
        screen.findViewById(R.id.button_terminate).performClick();
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aSecondBlockedAppStopsTheFirstAppsRelaunches() throws InterruptedException {
        window("com.example.game", "com.example.game.Main", "Game");
        window("com.example.quiz", "com.example.quiz.Main", "Quiz");
        // The sleeps give the service time to act on both blocks. The first drain discards what
        // has started by then, and the second collects only later starts, which must name the quiz
        // app and never the game.
        Thread.sleep(600);
        startedScreens();
        Thread.sleep(1100);
        List<String> relaunched = new ArrayList<>();
        for (Intent i : startedScreens()) {
            relaunched.add(i.getStringExtra("pkg"));
        }
        assertTrue(relaunched.contains("com.example.quiz"));
        assertFalse(relaunched.contains("com.example.game"));
    }

    @Test
    public void allowedAppInAppTimeBlockGetsTimeBlockScreenAtBlockStart() {
        window("com.example.study", "com.example.study.Main", "Study");
        assertNull(shadowOf(app).getNextStartedActivity());
        // The day index comes from the Tokyo calendar, and listing all hours 0 to 23 blocks apps
        // for that whole day.
        int day = ScheduleBlockManager.toWeekIndex(
                Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo")).get(Calendar.DAY_OF_WEEK));
        DeviceUtils.getPreferences(app, "SHARED_PREFS_SCHEDULE").edit().clear()
                .putString("appli_block_week_" + day, "0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22,23")
                .commit();
        app.refreshSchedule();

        // the block-start alarm's command: re-check the app in front
        service.onStartCommand(new Intent(app, FSAccessibilityService.class)
                .setAction("ACTION_START_SCHEDULE_BLOCK").setFlags(1), 0, 1);
        Intent block = started(AppWatchBlockActivity.class);
        assertEquals("com.example.study", block.getStringExtra("pkg"));
        Bundle range = block.getBundleExtra("EXTRA_IN_TIME_BLOCK_MESSAGE");
        // A full-day block on day d is reported as running from d at hour 0 to the next day at
        // hour 0. For d = 6, the end day wraps to (6+1)%7 = 0.
        assertEquals(Arrays.asList(day, 0, (day + 1) % 7, 0), Arrays.asList(range.getInt("start_week"),
                range.getInt("start_hour"), range.getInt("end_week"), range.getInt("end_hour")));

        AppWatchBlockActivity screen = Robolectric.buildActivity(AppWatchBlockActivity.class, block).setup().get();
        // The detail text is the formatted message with both day names and hours. For a time
        // block, the app info area is hidden.
        assertEquals(app.getString(R.string.app_in_time_block_message, ScheduleBlockManager.getDayName(app, day), 0,
                        ScheduleBlockManager.getDayName(app, (day + 1) % 7), 0),
                ((TextView) screen.findViewById(R.id.message_block_detail)).getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.app_info).getVisibility());

        // the home fallback of settings ends handling without a block, in a block too
        shadowOf(app).clearNextStartedActivities();
        window("com.android.settings", "com.android.settings.FallbackHome", "");
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void settingsGetLimitedMenuWhenItsPagesResolveElseBlockScreen() {
        window("com.android.settings", "com.android.settings.Settings", "Settings");
        // While no settings page resolves, the settings app gets the block screen.
        assertTrue(started(SettingsBlockActivity.class) != null);

        ResolveInfo wifi = new ResolveInfo();
        wifi.activityInfo = new ActivityInfo();
        wifi.activityInfo.packageName = "com.android.settings";
        wifi.activityInfo.name = "com.android.settings.Settings$WifiSettingsActivity";
        // Registering a resolver for the Wi-Fi settings action makes exactly that one page
        // available.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_WIFI_SETTINGS), wifi);
        // flag 2: the same window is judged again
        service.onStartCommand(new Intent(app, FSAccessibilityService.class).setFlags(2), 0, 2);
        window("com.android.settings", "com.android.settings.Settings", "Settings");
        Intent menu = started(DeviceSettingsActivity.class);
        // Only keys whose page resolves are passed on, so here the list is just key_settings_wifi.
        assertEquals(Arrays.asList("key_settings_wifi"), menu.getStringArrayListExtra("EXTRA_AVAILABLE_SETTING_KEYS"));

        DeviceSettingsActivity screen = Robolectric.buildActivity(DeviceSettingsActivity.class, menu).setup().get();
        // The menu holds the passed key plus key_settings_other, which comes second, for two
        // preferences in all.
        assertEquals(2, screen.getPreferenceScreen().getPreferenceCount());
        assertEquals("key_settings_other", screen.getPreferenceScreen().getPreference(1).getKey());
    }
}
