/*
 * Checks the application class FamilySmile as the process start builds it. The tests use TestState
 * to create a licensed or keyless app and then restart it, and every test drops the singletons
 * afterwards. They check the services and components a keyed start switches on, the rule data
 * written to shared preferences, schedule blocking and checkUrl's verdicts. Values are read back
 * through the same preference files and keys the filters use, so any rename of a file or key must
 * change both sides.
 */
package com.lanretix.familysmile.mvno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Pair;

import app.filter.ScheduleSettings;
import com.lanretix.familysmile.mvno.appwatch.AppFilteringService;
import core.AppRule;
import core.FilterDecision;

import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import schedule.ScheduleBlockManager;
import util.DeviceUtils;

/** FamilySmile: start, rule storage and URL judgement. */
@RunWith(RobolectricTestRunner.class)
public class FamilySmileTest {

    /**
     * TestState holds singletons across tests; dropping them makes the next restart() build state
     * from the preferences alone.
     */
    @After
    public void dropSingletons() {
        TestState.dropSingletons();
    }

    @Test
    public void startWithKeyEnablesLinksStartsWatchBillingAndTokenRegistration() {
        // The link component is disabled before the restart, so the ENABLED result below can only
        // come from the keyed start.
        FamilySmile app = TestState.licensed();
        ComponentName links = new ComponentName(app, WebIntentFilterActivity.class);
        app.getPackageManager().setComponentEnabledSetting(links,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        app = TestState.restart();

        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                app.getPackageManager().getComponentEnabledSetting(links));
        assertEquals(4, TestState.startedService(app, AppFilteringService.class).getFlags());
        assertEquals("billing", TestState.startedService(app, AuthenticationService.class).getAction());
        assertNotNull(TestState.startedService(app, RegistrationIntentService.class));
        // A keyed start reports 3; the keyless test below expects 2 for the same getter.
        assertEquals(3, app.getLicenseState());
        boolean unlock = false;
        // The OR accumulates over every registered receiver, so the check passes if any one of
        // them is a UserPresentReceiver, in any position.
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            unlock |= w.broadcastReceiver instanceof UserPresentReceiver;
        }
        assertTrue(unlock);
    }

    @Test
    public void startAfterOsUpdateRunsFullAuthentication() {
        FamilySmile app = TestState.licensed();
        // A stored version that differs from Build.VERSION.RELEASE makes the start send "start"
        // instead of "billing", and it then overwrites the stored version with the current
        // release.
        DeviceUtils.getPreferences(app, "SHARED_PREFS_PERMISSION").edit().putString("version", "old").commit();
        app = TestState.restart();

        assertEquals("start", TestState.startedService(app, AuthenticationService.class).getAction());
        assertEquals(Build.VERSION.RELEASE,
                DeviceUtils.getPreferences(app, "SHARED_PREFS_PERMISSION").getString("version", ""));
    }

    @Test
    public void startWithoutKeyStartsNothing() {
        // No licensed() here, so the app has no key; the component is set to DEFAULT first so a
        // start that touched it would show.
        ComponentName links = new ComponentName(RuntimeEnvironment.getApplication(), WebIntentFilterActivity.class);
        RuntimeEnvironment.getApplication().getPackageManager().setComponentEnabledSetting(links,
                PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, PackageManager.DONT_KILL_APP);
        FamilySmile app = TestState.restart();
        assertEquals(2, app.getLicenseState());
        assertNull(TestState.startedService(app, AppFilteringService.class));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, app.getPackageManager().getComponentEnabledSetting(links));
    }

    @Test
    public void rulesOfThePassAreStoredWhereTheFiltersReadThem() {
        FamilySmile app = TestState.licensed();
        SharedPreferences apps = DeviceUtils.getPreferences(app, "SHARED_PREFS_APPS");
        assertEquals("allow", apps.getString("com.example.study", null));
        assertEquals("white_allow", apps.getString("com.example.white", null));
        SharedPreferences urls = DeviceUtils.getPreferences(app, "SHARED_PREFS_URLS");
        assertEquals("allow", urls.getString("http://www.allowed.example/", null));
        assertEquals("block", urls.getString("http://www.blocked.example/", null));
        // Schedule entries are comma-separated hours keyed by week index; here index 6 blocks
        // hours 1 and 2.
        assertEquals("1,2", DeviceUtils.getPreferences(app, "SHARED_PREFS_SCHEDULE")
                .getString("browser_block_week_6", null));
        assertEquals(-1, DeviceUtils.getPreferences(app, "SHARED_PREFS_APP_SETTINGS").getInt("ChkApp", 0));
        // A new start reads them back: safe search of the term is on.
        assertTrue(TestState.restart().isSafeSearchEnabled());
    }

    @Test
    public void browserScheduleBlocksTheBrowserAndNotTheApps() {
        FamilySmile app = TestState.licensed();
        // The current hour is taken in Asia/Tokyo, from server time when it is non-zero and from
        // the device clock otherwise, so the block below always covers the present moment.
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"));
        now.setTimeInMillis(app.getServerTime() == 0 ? System.currentTimeMillis() : app.getServerTime());
        ScheduleSettings schedule = new ScheduleSettings();
        schedule.enabled = true;
        schedule.profileName = "test";
        schedule.browserSchedule.put(ScheduleBlockManager.toWeekIndex(now.get(Calendar.DAY_OF_WEEK)),
                Arrays.asList(now.get(Calendar.HOUR_OF_DAY)));
        // The app schedule gets an entry with no hours, so the app side stays unblocked while the
        // browser side is blocked.
        schedule.appSchedule.put(0, Arrays.<Integer>asList());

        app.applyState(1, new AppRule[] {schedule});

        assertEquals(Boolean.TRUE, app.getBrowserBlockPeriod().first);
        assertEquals(Boolean.FALSE, app.getAppBlockPeriod().first);
    }

    @Test
    public void checkUrlAllowsListedAndCleanUrlsAndBlocksByCategoryOrList() {
        FamilySmile app = TestState.licensed();

        assertEquals(Boolean.TRUE, app.checkUrl("http://www.allowed.example/page").first);
        // A host in neither list and in no blocked category is allowed.
        assertEquals(Boolean.TRUE, app.checkUrl("http://news.example/today").first);

        Pair adult = app.checkUrl("http://adult.example/");
        assertEquals(Boolean.FALSE, adult.first);
        // A category block puts the category name under "judge"; a list block below puts the
        // individual-category string there instead.
        assertEquals("adult", ((FilterDecision) adult.second).details.get("judge"));

        Pair listed = app.checkUrl("http://www.blocked.example/x");
        assertEquals(Boolean.FALSE, listed.first);
        assertEquals(app.getString(R.string.block_url_individual_category),
                ((FilterDecision) listed.second).details.get("judge"));
        // The app's own pages are never judged.
        assertEquals(Boolean.TRUE, app.checkUrl("file:///android_asset/block/block.html").first);
        // The empty string counts as a refusal, not as an allowed page.
        assertEquals(Boolean.FALSE, app.checkUrl("").first);
    }
}
