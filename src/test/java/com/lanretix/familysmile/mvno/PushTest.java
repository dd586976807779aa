/*
 * Checks what the app does with push messages. Commands fetch rules from the stub server into
 * named preferences, sendApp uploads the installed packages, dropped messages re-register the
 * token, and the older GCM intent service handles the same commands. Messages arrive by building
 * the services with the intents the push platform would send and calling startCommand directly.
 * Token upload finishes on another thread and is polled for, and the GCM service's looper is
 * drained before assertions. Preferences and the stub server's per-term state are what every
 * assertion reads.
 */
package com.lanretix.familysmile.mvno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.lanretix.familysmile.mvno.appwatch.AppFilteringService;
import com.lanretix.familysmile.mvno.telwatch.TelFilteringService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import util.DeviceUtils;

/** Push commands and token registration, from the intents the push services deliver. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private FamilySmile app;

    @Before
    public void setUp() {
        app = TestState.licensed();
        // Services started while licensing would otherwise be read back as if a push had started
        // them.
        shadowOf(app).clearStartedServices();
    }

    private SharedPreferences prefs(String name) {
        return DeviceUtils.getPreferences(app, name);
    }

    /** Forgets the stored rules, so the server sends every section again. */
    private void forgetRules() {
        // Each rule store is paired with its settings store; clearing the settings also drops the
        // Hash checked after getApp.
        for (String name : new String[] {"SHARED_PREFS_APP_SETTINGS", "SHARED_PREFS_URL_SETTINGS",
                "SHARED_PREFS_SCHEDULE_SETTINGS", "SHARED_PREFS_APPS", "SHARED_PREFS_URLS", "SHARED_PREFS_SCHEDULE"}) {
            prefs(name).edit().clear().commit();
        }
    }

    /** Delivers a data message the way the push service starts FSPushNotificationService. */
    private void push(String message) {
        // The message extra is the command name; the explicit class sends the intent to this
        // service without resolution.
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").setClass(app, FSPushNotificationService.class)
                .putExtra("message", message);
        // startCommand passes flags 0 and start id 1; the command's effects are asserted right
        // after it returns.
        Robolectric.buildService(FSPushNotificationService.class, intent).create().startCommand(0, 1);
    }

    private Intent nextStarted() {
        return shadowOf(app).getNextStartedService();
    }

    private String waitForRegId() throws InterruptedException {
        // Polls every 100 ms for up to 100 tries, about 10 s, because the token is stored from
        // another thread. Returns the empty string if the token never arrives.
        for (int i = 0; i < 100 && prefs("SHARED_PREFS_REGID").getString("REGID", "").isEmpty(); i++) {
            Thread.sleep(100);
        }
        return prefs("SHARED_PREFS_REGID").getString("REGID", "");
    }

    @Test
    public void ruleCommandsFetchAndStoreTheirRules() {
        forgetRules();
        push("getApp");
        // getApp fills only the app rules and starts AppFilteringService; the URL rules stay empty
        // until their own command.
        assertEquals("allow", prefs("SHARED_PREFS_APPS").getString("com.example.study", null));
        assertFalse(prefs("SHARED_PREFS_APP_SETTINGS").getString("Hash", "").isEmpty());
        assertEquals(AppFilteringService.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(prefs("SHARED_PREFS_URLS").getAll().isEmpty());

        push("getUrl");
        assertEquals("block", prefs("SHARED_PREFS_URLS").getString("http://www.blocked.example/", null));

        push("getSchedule");
        // Each command fills only its own section, storing the values the stub sends, such as
        // "3,4".
        assertEquals("3,4", prefs("SHARED_PREFS_SCHEDULE").getString("appli_block_week_6", null));

        forgetRules();
        // Cleared again so the service started by getAllRule is the first one in the queue.
        shadowOf(app).clearStartedServices();
        push("getAllRule");
        assertEquals("allow", prefs("SHARED_PREFS_APPS").getString("com.example.study", null));
        assertEquals("allow", prefs("SHARED_PREFS_URLS").getString("http://www.allowed.example/", null));
        assertEquals("1,2", prefs("SHARED_PREFS_SCHEDULE").getString("browser_block_week_6", null));
        Intent started = nextStarted();
        assertEquals(AppFilteringService.class.getName(), started.getComponent().getClassName());
        // The flags are compared exactly, so any added or dropped flag on the start intent fails.
        assertEquals(1 | 64, started.getFlags());
    }

    private void installGame() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.game";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private String serverApps() {
        // The stub keeps per-term state as Properties; apps holds what the device last uploaded.
        return TestState.stub().state(TestState.TERM_ID).getProperty("apps");
    }

    @Test
    public void sendAppUploadsTheInstalledAppsAndUnknownCommandsSendNothing() {
        installGame();

        // An unknown command uploads nothing and starts no service.
        push("reboot");
        assertFalse(serverApps().contains("com.example.game"));
        assertNull(nextStarted());

        push("sendApp");
        assertTrue(serverApps().contains("com.example.game"));
    }

    @Test
    public void droppedMessagesRegisterTheTokenAgain() throws Exception {
        // A deleted_messages notice carries no command; it makes the service start
        // RegistrationIntentService.
        Intent deleted = new Intent("com.google.firebase.MESSAGING_EVENT").setClass(app, FSPushNotificationService.class)
                .putExtra("message_type", "deleted_messages");
        Robolectric.buildService(FSPushNotificationService.class, deleted).create().startCommand(0, 1);
        Intent registration = nextStarted();
        assertEquals(RegistrationIntentService.class.getName(), registration.getComponent().getClassName());

        // The registration intent is replayed into the service by hand, and the token is then
        // awaited because it is stored asynchronously.
        Robolectric.buildService(RegistrationIntentService.class, registration).create().get()
                .onHandleIntent(registration);
        String token = waitForRegId();
        assertFalse(token.isEmpty());
        // The stored token must match what the stub received for this term.
        assertEquals(token, TestState.stub().state(TestState.TERM_ID).getProperty("token"));
    }

    @Test
    public void tokenUploadIsRetriedAndNothingIsSentWithoutAKey() throws Exception {
        // the first try meets a server in maintenance; the second, 2 s later, gets through
        TestState.stub().setMaintenance(true);
        RegistrationIntentService service = Robolectric.buildService(RegistrationIntentService.class).create().get();
        service.onHandleIntent(new Intent(app, RegistrationIntentService.class));
        // After 1 s the first try has failed and the retry 2 s later has not run yet, so REGID is
        // still empty.
        Thread.sleep(1000);
        assertEquals("", prefs("SHARED_PREFS_REGID").getString("REGID", ""));
        TestState.stub().setMaintenance(false);
        String token = waitForRegId();
        assertEquals(token, TestState.stub().state(TestState.TERM_ID).getProperty("token"));

        // without an affiliate key the token is neither sent nor stored
        TestState.stub().reset();
        prefs("SHARED_PREFS_REGID").edit().clear().commit();
        // Clearing SettingsStore removes the affiliate key, and the upload needs that key.
        SettingsStore.requireInstance().clearAll();
        service.onHandleIntent(new Intent(app, RegistrationIntentService.class));
        // A short wait gives any upload time to happen, so empty values afterwards show that
        // nothing was sent or stored.
        Thread.sleep(500);
        assertEquals("", prefs("SHARED_PREFS_REGID").getString("REGID", ""));
        assertEquals("", TestState.stub().state(TestState.TERM_ID).getProperty("token"));
    }

    /** Starts the old GCM handler by explicit intent and waits for its worker thread. */
    private void gcm(Intent intent) {
        intent.setClass(app, GCMIntentService.class);
        Service service = Robolectric.buildService(GCMIntentService.class, intent).create().startCommand(0, 1).get();
        // GCMIntentService does its work on its own looper; it is read by reflection from
        // mServiceLooper and drained so the command finishes first.
        shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
    }

    @Test
    public void gcmHandlerRunsTheSameCommandsAndKeepsItsRegistrationId() {
        forgetRules();
        gcm(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "getSchedule"));
        assertEquals("3,4", prefs("SHARED_PREFS_SCHEDULE").getString("appli_block_week_6", null));
        Intent started;
        boolean telephone = false;
        // Drains every started service, since getSchedule can start more than one;
        // TelFilteringService must be among them.
        while ((started = nextStarted()) != null) {
            telephone |= started.getComponent().getClassName().equals(TelFilteringService.class.getName());
        }
        assertTrue(telephone);

        installGame();
        gcm(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "sendApp"));
        assertTrue(serverApps().contains("com.example.game"));

        // REGISTRATION with registration_id stores that id; with the unregistered extra present,
        // whatever its value, the stored id is cleared.
        gcm(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "gcm-id-1"));
        assertEquals("gcm-id-1", prefs("SHARED_PREFS_REGID").getString("REGID", ""));
        gcm(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("unregistered", "x"));
        assertEquals("", prefs("SHARED_PREFS_REGID").getString("REGID", ""));
    }
}
