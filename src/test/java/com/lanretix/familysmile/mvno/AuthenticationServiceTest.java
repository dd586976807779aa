/*
 * Runs the licence-check service by hand for a licensed app and checks what each outcome leaves
 * behind. A pass stores the rules and arms a new alarm, a term that is not subscribed has
 * everything wiped, and maintenance arms a retry alarm. A further test cuts the network to show
 * that a billing run waits and is started again by the connectivity broadcast.
 */
package com.lanretix.familysmile.mvno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import util.DeviceUtils;

/** The daily licence check (AuthenticationService) and its pending runs (ServiceLauncher, NetworkShutdownReceiver). */
@RunWith(RobolectricTestRunner.class)
public class AuthenticationServiceTest {

    @After
    public void dropSingletons() {
        // Drops the singletons so that each test's licensed() builds its own state.
        TestState.dropSingletons();
    }

    private static void run(String action) {
        // The service is created and onHandleIntent is called directly, so the run finishes on the
        // test thread before the asserts.
        Robolectric.buildService(AuthenticationService.class).create().get().onHandleIntent(new Intent(action));
    }

    /** The one pending "start" / "billing" alarm of AuthenticationService. */
    private static ShadowAlarmManager.ScheduledAlarm alarm(FamilySmile app, String action) {
        // Scans every scheduled alarm for one whose saved intent has the given action; the last
        // match wins, and null means none is armed.
        ShadowAlarmManager.ScheduledAlarm found = null;
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if (action.equals(shadowOf(a.operation).getSavedIntent().getAction())) {
                found = a;
            }
        }
        return found;
    }

    @Test
    public void passStoresRulesAndArmsTomorrowsRun() {
        FamilySmile app = TestState.licensed();
        // Without the stored hash the server sends the app section again.
        DeviceUtils.getPreferences(app, "SHARED_PREFS_APP_SETTINGS").edit().clear().commit();
        DeviceUtils.getPreferences(app, "SHARED_PREFS_APPS").edit().clear().commit();

        // With both stores cleared, the run must fetch the app section afresh and store study as
        // allow.
        run("start");

        assertEquals(3, app.getLicenseState());
        assertEquals("allow", DeviceUtils.getPreferences(app, "SHARED_PREFS_APPS").getString("com.example.study", null));
        // The delay is measured against the test's clock, so it must be positive and at most 24
        // hours.
        long delay = alarm(app, "start").getTriggerAtMs() - SystemClock.elapsedRealtime();
        assertTrue("next run within a day: " + delay, delay > 0 && delay <= 24L * 3600 * 1000);
    }

    @Test
    public void notSubscribedWipesKeysRulesAdminAndServices() {
        FamilySmile app = TestState.licensed();
        TestState.stub().unsubscribe(TestState.TERM_ID);
        shadowOf(app).clearStartedServices();

        run("billing");

        assertEquals(2, app.getLicenseState());
        // A missing key reads back as an empty string.
        assertTrue(SettingsStore.requireInstance().isKeyMissing());
        assertEquals("", SettingsStore.requireInstance().getLicenseKey());
        assertTrue(DeviceUtils.getPreferences(app, "SHARED_PREFS_APPS").getAll().isEmpty());
        assertTrue(DeviceUtils.getPreferences(app, "SHARED_PREFS_URLS").getAll().isEmpty());
        assertFalse(app.getSystemService(DevicePolicyManager.class)
                .isAdminActive(new ComponentName(app, FSDeviceAdminReceiver.class)));
        assertEquals("com.lanretix.familysmile.mvno.appwatch.AppFilteringService",
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // No start alarm is left, so the check does not come back by itself.
        assertEquals(null, alarm(app, "start"));
    }

    @Test
    public void maintenanceRetriesAfterTheServersInterval() {
        FamilySmile app = TestState.licensed();
        TestState.stub().setMaintenance(true);

        run("start");

        long delay = alarm(app, "start").getTriggerAtMs() - SystemClock.elapsedRealtime();
        // The reply's timestamp of 600 seconds is 600,000 ms; the lower bound of 590,000 leaves
        // room for the time the run and the asserts take.
        assertTrue("retry after 600 s: " + delay, delay > 590_000 && delay <= 600_000);
        // Maintenance keeps the licence state at 3, as a pass does.
        assertEquals(3, app.getLicenseState());
    }

    @Test
    public void billingWithoutNetworkRunsWhenTheNetworkReturns() {
        FamilySmile app = TestState.licensed();
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // The connected info is kept so it can be restored later.
        NetworkInfo connected = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));

        run("billing");
        // Clearing the started services here means any service seen below was started by a
        // broadcast.
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        // While the network is still disconnected, the broadcast starts nothing.
        assertEquals(null, shadowOf(app).getNextStartedService());

        shadowOf(cm).setActiveNetworkInfo(connected);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AuthenticationService.class.getName(), started.getComponent().getClassName());
        // Once the network is back, the pending run starts AuthenticationService with the same
        // billing action.
        assertEquals("billing", started.getAction());
    }
}
