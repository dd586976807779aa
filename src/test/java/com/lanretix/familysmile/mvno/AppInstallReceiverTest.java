/*
 * Broadcasts package-added intents to a licensed app and reads back each package's policy entry in
 * SHARED_PREFS_APPS. A fresh install is checked against the server or removed, depending on the
 * ChkApp setting, while an update keeps its entry.
 */
package com.lanretix.familysmile.mvno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import util.DeviceUtils;

/** Newly installed apps, through the receiver FamilySmile registers at start. */
@RunWith(RobolectricTestRunner.class)
public class AppInstallReceiverTest {

    @After
    public void dropSingletons() {
        // Drops the singletons so that the next test's licensed() starts from fresh state.
        TestState.dropSingletons();
    }

    private static void added(FamilySmile app, String pkg, boolean update) {
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg))
                .putExtra(Intent.EXTRA_REPLACING, update));
        // Idling the main looper delivers the broadcast, so the receiver has run before the test
        // asserts.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void newAppsAreCheckedWithTheServerAndUpdatesKeepTheirPolicy() {
        // AsyncTask work runs inline, so the server check finishes within the looper idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        FamilySmile app = TestState.licensed();
        SharedPreferences apps = DeviceUtils.getPreferences(app, "SHARED_PREFS_APPS");
        // A stored allow is seeded to show that the server's answer overrides it.
        apps.edit().putString("com.example.game", "allow").commit();

        // ChkApp -1 (the term's rule): checkApp.php blocks a package on no allow list.
        added(app, "com.example.game", false);
        assertNull(apps.getString("com.example.game", null));

        // Any other ChkApp removes a newly added app, but an update keeps its entry.
        DeviceUtils.getPreferences(app, "SHARED_PREFS_APP_SETTINGS").edit().putInt("ChkApp", 1).commit();
        added(app, "com.example.study", true);
        assertEquals("allow", apps.getString("com.example.study", null));
        added(app, "com.example.study", false);
        assertNull(apps.getString("com.example.study", null));
    }
}
