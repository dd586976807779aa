/*
 * Runs registration, withdrawal and the subscriber intent against the stub server through the real
 * browser. A term_id_set link is offered to the active tab's BrowserWebViewClient. The test then
 * reads the dialog shown, the next URL loaded, the keys in SettingsStore and the services started.
 * AsyncTasks run inline and the main looper is idled after each link, so every step has finished
 * before it is checked. Each test picks its start state through TestState, and singletons are
 * dropped afterwards.
 */
package com.lanretix.familysmile.mvno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import util.DeviceUtils;

/**
 * Registration and withdrawal through the portal link familysmilev://term_id_set (BrowserWebViewClient
 * → MainActivity.showAuthentication → ServiceActionTask), and the ISSUBSCRIBER intent.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    @After
    public void dropSingletons() {
        // Keys and preferences held in singletons would otherwise carry one test's state into the
        // next.
        TestState.dropSingletons();
    }
    private static final String T = TestState.TERM_ID;

    private ActivityController<MainActivity> controller;

    @Before
    public void runTasksInPlace() {
        // Running AsyncTask bodies on the calling thread makes ServiceActionTask finish inside
        // link().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private MainActivity browser() {
        // setup() takes the activity through create, start and resume; the controller is kept so a
        // later test can call newIntent.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /** The portal page ends at the link; the browser hands it on. */
    private static void link(MainActivity activity, String query) {
        BrowserWebViewClient client = (BrowserWebViewClient) activity.tabs.getActiveWindow().webViewClient;
        // true means the activity took the custom scheme instead of loading it. The query goes
        // right after term_id, so callers pass a leading & or an empty string.
        assertTrue(client.shouldOverrideUrlLoading(activity.tabs.getActiveWebView(),
                "familysmilev://term_id_set?term_id=" + T + query));
        ShadowLooper.idleMainLooper();
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    private static String lastUrl(MainActivity activity) {
        return shadowOf(activity.tabs.getActiveWebView()).getLastLoadedUrl();
    }

    /** Whether AuthenticationService was started with this action. */
    private static boolean authStarted(MainActivity activity, String action) {
        Intent intent;
        // Consumes the started-service queue up to the first match; services before the match are
        // lost and later ones stay queued.
        while ((intent = shadowOf(activity).getNextStartedService()) != null) {
            if (AuthenticationService.class.getName().equals(intent.getComponent().getClassName())
                    && action.equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    private static boolean linksEnabled(MainActivity activity) {
        // The WebIntentFilterActivity component is switched on at sign-up and off when the term
        // ends.
        return PackageManager.COMPONENT_ENABLED_STATE_ENABLED == activity.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(activity, WebIntentFilterActivity.class));
    }

    @Test
    public void signUpStoresKeysAndRulesAndArmsTheDailyCheck() {
        FamilySmile app = TestState.beforeRegistration();
        MainActivity activity = browser();

        link(activity, "");

        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.auth_msg_succeeded), message(done));
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        SettingsStore keys = SettingsStore.requireInstance();
        assertEquals(T, keys.getAffiliateKey());
        assertEquals(TestState.FS_ID, keys.getLicenseKey());
        assertEquals(TestState.stub().baseUrl(), keys.getServerUrl());
        assertEquals("1", keys.getSubscriber());
        // The licence state is compared as a raw number: 3 after sign-up here, and 2 after an
        // ended term in another test.
        assertEquals(3, app.getLicenseState());
        assertEquals("allow", DeviceUtils.getPreferences(app, "SHARED_PREFS_APPS").getString("com.example.study", null));
        assertTrue(authStarted(activity, "reset"));
        assertTrue(linksEnabled(activity));
        // Sign-up ends by asking for device admin, which is the next activity started.
        assertEquals("android.app.action.ADD_DEVICE_ADMIN", shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void unsubscribedTermOpensTheTemporaryPasswordPage() {
        TestState.beforeRegistration();
        TestState.stub().unsubscribe(T);
        MainActivity activity = browser();

        // An unsubscribed term with usetemplic=1 loads the temporary password page carrying both
        // query values, and no keys are stored.
        link(activity, "&usetemplic=1");

        assertEquals("https://filter-portal.example/login/mobile/temporaryPasswordInput.php?term_id=" + T
                + "&usetemplic=1", lastUrl(activity));
        assertTrue(SettingsStore.requireInstance().isKeyMissing());
    }

    @Test
    public void failuresOfferTheirRetryDialogs() {
        TestState.beforeRegistration();
        MainActivity activity = browser();
        // Marking the activity offline directly gives the network failure message without
        // involving the stub.
        activity.networkConnected = false;
        link(activity, "");
        assertEquals(activity.getString(R.string.subscribe_msg_failed_network),
                message(ShadowAlertDialog.getLatestAlertDialog()));

        // A fresh browser is built for the maintenance case, so the offline flag set above does
        // not apply to it.
        TestState.stub().setMaintenance(true);
        activity = browser();
        link(activity, "");
        assertEquals(activity.getString(R.string.auth_msg_failed_maintenance),
                message(ShadowAlertDialog.getLatestAlertDialog()));
        assertTrue(SettingsStore.requireInstance().isKeyMissing());
    }

    @Test
    public void registFinishSequencesStoreTheLicenceKey() {
        TestState.licensed();
        // A stale key shows that regist_finish overwrites it with the server's FS_ID.
        SettingsStore.requireInstance().setLicenseKey("OLD");
        MainActivity activity = browser();

        link(activity, "&sequence=regist_finish");
        assertEquals(TestState.FS_ID, SettingsStore.requireInstance().getLicenseKey());
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.subscribe_msg_regist_succeeded), message(done));
        // OK brings the page back from under the authentication layout, and the next link is handled
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // OK removes the authentication layout and puts the tab's WebView back as the first child
        // of content.
        assertNull(activity.findViewById(R.id.layout_auth));
        assertSame(activity.tabs.getActiveWebView(), ((FrameLayout) activity.findViewById(R.id.content)).getChildAt(0));

        link(activity, "&sequence=regist_finish_update");
        // regist_finish_update asks AuthenticationService for all rules and keeps the affiliate
        // key.
        assertTrue(authStarted(activity, "get_all_rule"));
        assertEquals(T, SettingsStore.requireInstance().getAffiliateKey());
    }

    @Test
    public void registStartOfAnEndedTermWipesEverything() {
        TestState.licensed();
        MainActivity activity = browser();
        // The term is ended after launch, so the browser starts licensed and the link meets an
        // ended term.
        TestState.stub().unsubscribe(T);

        link(activity, "&sequence=regist_start");

        assertEquals(activity.getString(R.string.subscribe_msg_already_unreg),
                message(ShadowAlertDialog.getLatestAlertDialog()));
        assertTrue(SettingsStore.requireInstance().isKeyMissing());
        assertEquals(2, activity.getFamilySmile().getLicenseState());
        // An ended term switches the link-handling component off again.
        assertTrue(!linksEnabled(activity));
    }

    @Test
    public void withdrawalOpensTheEntryPageThenWipes() {
        TestState.licensed();
        MainActivity activity = browser();

        link(activity, "&sequence=unreg_start");
        assertEquals("https://filter-portal.example/login/mobile/withdrawalEntry.php?term_id=" + T, lastUrl(activity));
        // unreg_start only opens the withdrawal page; the keys stay until unreg_finish.
        assertTrue(!SettingsStore.requireInstance().isKeyMissing());

        link(activity, "&sequence=unreg_finish");
        assertEquals(activity.getString(R.string.subscribe_msg_unreg_succeeded),
                message(ShadowAlertDialog.getLatestAlertDialog()));
        assertTrue(SettingsStore.requireInstance().isKeyMissing());
        // unreg_finish also clears the stored URL rules.
        assertTrue(DeviceUtils.getPreferences(activity, "SHARED_PREFS_URLS").getAll().isEmpty());
    }

    @Test
    public void memberRegistrationIntentRunsRegistStart() {
        TestState.licensed();
        MainActivity activity = browser();

        // This is the intent the options menu sends. For a licensed term, regist_start loads the
        // temporary password inquiry page.
        controller.newIntent(new Intent("com.lanretix.familysmile.mvno.ISSUBSCRIBER")
                .putExtra("sequence", "regist_start"));
        ShadowLooper.idleMainLooper();

        assertEquals("https://filter-portal.example/login/mobile/temporaryPasswordInquiry.php?term_id=" + T,
                lastUrl(activity));
    }
}
