/*
 * Puts the shared Robolectric application into known states for tests. It clears the app's static
 * singletons, writes stored keys and setup flags, sets platform shadows and runs
 * FamilySmile.onCreate again. licensed() builds on beforeRegistration(), which resets the stub
 * server and subscribes the term before restarting, then fetches the term's rules from the stub
 * and applies them. The stub server and the singleton fields are shared by every test in the JVM,
 * so each helper resets them before writing new state.
 */
package com.lanretix.familysmile.mvno;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import app.filter.RuleRequest;
import app.filter.SettingsResult;
import com.lanretix.familysmile.mvno.appwatch.FSAccessibilityService;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import stub.FilterStubServer;
import util.DeviceUtils;

/**
 * Test helper. licensed() leaves the app in the state a passed licence check leaves for
 * the stub server's term: keys stored, licence state 3, the rules of the stub stored through
 * applyState(1, rules), device admin active, web links taken, the setup steps done, and the term
 * subscribed in the stub (its own call), so the start-up billing check passes too. No key is made:
 * the keys are the stub's own term records.
 */
public final class TestState {
    /**
     * The same term id that the stub serves, so keys stored with it match the stub's records.
     */
    public static final String TERM_ID = FilterStubServer.TERM_ID;
    /** fs_id of the term in stubs/server/data/terms/T0000001.properties. */
    public static final String FS_ID = "FS0001";

    private TestState() {
    }

    /** The stub server (started once per JVM). */
    public static FilterStubServer stub() {
        return FilterStubServer.shared();
    }

    /** Marks the term subscribed in the stub, as a test's own call. */
    public static void subscribe() {
        stub().subscribe(TERM_ID, 1);
    }

    /**
     * Runs FamilySmile.onCreate again on this test's application, after dropping the singletons an
     * earlier test left in the JVM (they would still hold that test's context and keys). Call it
     * after storing state a test wants the start to see. Services started before are forgotten.
     */
    public static FamilySmile restart() {
        // Dropped before onCreate so that it builds its singletons from this application.
        dropSingletons();
        FamilySmile app = (FamilySmile) RuntimeEnvironment.getApplication();
        // What the first start (with those stale singletons) recorded is forgotten too.
        shadowOf(app).clearStartedServices();
        // onCreate runs again directly. The shadow's record of started services was cleared just
        // before, so startedService sees only the requests made by this start.
        app.onCreate();
        return app;
    }

    /**
     * Drops the app's singletons. Robolectric keeps static fields from test to test, so call this
     * in @After of a test class that stored keys, or the next test's application starts with this
     * test's keys cached in SettingsStore.
     */
    public static void dropSingletons() {
        // Each listed class must hold its singleton in a static field named "instance"; a
        // singleton class left off this list keeps the previous test's object.
        for (Class<?> c : new Class<?>[] {SettingsStore.class, AppPreferences.class, ServiceLauncher.class,
                IdleManager.class}) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField("instance");
                f.setAccessible(true);
                f.set(null, null);
            } catch (ReflectiveOperationException e) {
                // A missing or renamed field fails the test at once rather than leaving a stale
                // singleton in place.
                throw new IllegalStateException(e);
            }
        }
    }

    /** Stores the licensed state, restarts the app on it and returns it. */
    public static FamilySmile licensed() {
        FilterStubServer stub = stub();
        FamilySmile app = (FamilySmile) RuntimeEnvironment.getApplication();
        SharedPreferences.Editor keys = DeviceUtils.getDefaultPreferences(app).edit();
        // Each entry is stored with a companion "<key>key_state" entry of "raw", for example
        // "license_key" beside "license_keykey_state".
        String[][] values = {{"affiliate_key", TERM_ID}, {"server_url", stub.baseUrl()},
                {"license_key", FS_ID}, {"subscriber", "1"}};
        for (String[] v : values) {
            keys.putString(v[0], v[1]).putString(v[0] + "key_state", "raw");
        }
        keys.commit();
        shadowOf(app.getSystemService(DevicePolicyManager.class))
                .setActiveAdmin(new ComponentName(app, FSDeviceAdminReceiver.class));
        app.getPackageManager().setComponentEnabledSetting(
                new ComponentName(app, WebIntentFilterActivity.class),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

        // The keys are written before this call so that its restart sees them, and the rules are
        // then fetched with the restarted app.
        app = beforeRegistration();
        // What the "start" run does after a passed billing check: all rules, then applyState(1).
        RuleRequest request = new RuleRequest();
        request.affiliateKey = TERM_ID;
        request.membership = "1";
        SettingsResult rules = app.fetchAllRules(request, stub.baseUrl());
        // Any code other than 200 aborts the setup, reporting the stub's code, instead of applying
        // rules that were not received.
        if (rules.responseCode != 200) {
            throw new IllegalStateException("getAllRule.php answered " + rules.responseCode);
        }
        app.applyState(1, rules.requests);
        return app;
    }

    /**
     * The setup steps a user has done before registering (policy accepted, permissions, accessibility
     * service, exact alarms), no key stored; the term is subscribed in a freshly reset stub. Restarts
     * the app on it.
     */
    public static FamilySmile beforeRegistration() {
        // The reset comes first and the subscription second, so the term is subscribed in a stub
        // with no leftover state.
        stub().reset();
        subscribe();
        FamilySmile app = (FamilySmile) RuntimeEnvironment.getApplication();
        DeviceUtils.getPreferences(app, "SHARED_PREFS_PERMISSION").edit()
                .putBoolean("permFlg", true)
                .putString("version", Build.VERSION.RELEASE)
                .putBoolean("requestNotificationsFlag", true)
                .commit();
        DeviceUtils.getPreferences(app, "SHARED_PREFS_NOUGAT_START_FLAG").edit()
                .putBoolean("startFlag", true).commit();

        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.POST_NOTIFICATIONS);
        // Both the enabled flag and the "package/class" entry in the service list are set, so the
        // accessibility service reads as enabled.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                app.getPackageName() + "/" + FSAccessibilityService.class.getName());
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // The restart comes last, after every flag and permission is set, so onCreate sees them
        // all.
        return restart();
    }

    /** The next service the app was asked to start of that class, or null; earlier ones are skipped. */
    public static Intent startedService(Context app, Class<?> service) {
        Intent intent;
        // Consumes the shadow's queue of started services. Intents of other classes are skipped
        // and lost to later calls, and null is returned once the queue is empty.
        while ((intent = shadowOf((android.app.Application) app).getNextStartedService()) != null) {
            if (service.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }
}
