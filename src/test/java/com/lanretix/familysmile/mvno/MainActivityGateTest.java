/*
 * Walks MainActivity's setup gate as the launcher starts it: the privacy policy, then runtime
 * permissions, then the licence page or device admin and the guides. Its static helpers are shared
 * with MainActivityBrowsingTest. launch() runs AsyncTasks inline and drains the looper, and
 * answer() replays a permission result the way the platform delivers it. nextForResult() checks
 * each activity the gate starts for a result by class and request code. State is driven through
 * shared preferences, TestState and system-service shadows, so each gate step can be opened or
 * skipped.
 */
package com.lanretix.familysmile.mvno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.lanretix.familysmile.mvno.appwatch.AccessibilityGuideActivity;
import com.lanretix.familysmile.mvno.appwatch.AlarmSetGuideActivity;
import com.lanretix.familysmile.mvno.appwatch.DataSaverGuideActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import util.DeviceUtils;

/** The setup gate of MainActivity as the launcher starts it, the licence page and its deep link. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityGateTest {
    /**
     * Licence page the gate ends on when no key is stored; the deep-link test expects term_id
     * inserted before its query parameter.
     */
    static final String LICENSE_URL = "https://portal.example/login/mobile/licenseInput.php?supportshoppass=1";

    /** Starts MainActivity with the launcher intent; page judgements run at once. */
    static ActivityController<MainActivity> launch() {
        // AsyncTasks then run on the calling thread, so page judgements finish before launch()
        // returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        idle();
        return c;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The last URL handed to the active tab's WebView, including javascript: loads.
     */
    static String shownUrl(MainActivity a) {
        return shadowOf(a.tabs.getActiveWebView()).getLastLoadedUrl();
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Delivers a permission answer the way the platform does (through dispatchActivityResult). */
    static void answer(MainActivity a, int result) {
        ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
        // Builds the result intent with the extras the platform uses for permission answers, so
        // the activity's own dispatch path decodes it.
        Intent data = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", r.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result});
        // 0 is PERMISSION_GRANTED; granting it in the shadow as well keeps later permission checks
        // in line with the answer, while -1 leaves the permission denied.
        if (result == 0) {
            shadowOf(app()).grantPermissions(r.requestedPermissions);
        }
        // The "@android:requestPermissions:" prefix makes Activity route this result to
        // onRequestPermissionsResult instead of onActivityResult.
        shadowOf(a).internalCallDispatchActivityResult("@android:requestPermissions:", r.requestCode, Activity.RESULT_OK, data);
        idle();
    }

    static ComponentName admin() {
        return new ComponentName(app(), FSDeviceAdminReceiver.class);
    }

    private static ShadowActivity.IntentForResult nextForResult(MainActivity a, Class<?> cls, int code) {
        // Takes the next intent started for a result, so calls must come in the order the gate
        // starts activities.
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(cls.getName(), r.intent.getComponent().getClassName());
        assertEquals(code, r.requestCode);
        return r;
    }

    private static void clickOk(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Before
    public void fresh() {
        // Resets the stub and restarts the app, so each test begins keyless with no stored
        // consent.
        TestState.stub().reset();
        TestState.restart();
    }

    @Test
    public void firstStartWalksPolicyPermissionsThenLicencePage() {
        MainActivity a = launch().get();
        // no menu before the gate is passed
        assertFalse(a.onCreateOptionsMenu(shadowOf(a).getOptionsMenu()));
        ShadowActivity.IntentForResult policy = nextForResult(a, AppPrivacyPolicyActivity.class, 5);

        // Accepting the policy moves straight on to the phone-number permission, request code 1.
        shadowOf(a).receiveResult(policy.intent, Activity.RESULT_OK, new Intent());
        ShadowActivity.PermissionsRequest phone = shadowOf(a).getLastRequestedPermission();
        assertEquals(1, phone.requestCode);
        assertEquals(Manifest.permission.READ_PHONE_NUMBERS, phone.requestedPermissions[0]);

        // The notification request follows the phone answer only when this flag is set; the
        // policy's agree button normally sets it.
        a.getFamilySmile().setNotificationRequested(true);
        answer(a, 0);
        ShadowActivity.PermissionsRequest notify = shadowOf(a).getLastRequestedPermission();
        assertEquals(3, notify.requestCode);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, notify.requestedPermissions[0]);

        answer(a, 0);
        assertEquals(LICENSE_URL, shownUrl(a));
    }

    @Test
    public void refusedStepsFinish() {
        // disagree on the policy screen
        MainActivity a = launch().get();
        // 99 is the policy screen's refusal code; null data is accepted.
        shadowOf(a).receiveResult(nextForResult(a, AppPrivacyPolicyActivity.class, 5).intent, 99, null);
        assertTrue(a.isFinishing());

        // phone permission denied: the dialog stays until OK, which finishes
        DeviceUtils.getPreferences(app(), "SHARED_PREFS_PERMISSION").edit().putBoolean("permFlg", true).commit();
        a = launch().get();
        answer(a, -1);
        AlertDialog denied = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.permissions_denied_dialog_title), shadowOf(denied).getTitle().toString());
        // The dialog cannot be dismissed by cancelling, so OK is the only way out and it finishes
        // the activity.
        assertFalse(shadowOf(denied).isCancelable());
        clickOk(denied);
        assertTrue(a.isFinishing());

        // device admin refused
        TestState.licensed();
        app().getSystemService(DevicePolicyManager.class).removeActiveAdmin(admin());
        a = launch().get();
        Intent admin = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals("android.app.action.ADD_DEVICE_ADMIN", admin.getAction());
        shadowOf(a).receiveResult(admin, Activity.RESULT_CANCELED, null);
        assertTrue(a.isFinishing());
    }

    @Test
    public void guidesFollowDeviceAdminOneAfterAnother() {
        TestState.licensed();
        app().getSystemService(DevicePolicyManager.class).removeActiveAdmin(admin());
        // Each setting below opens one guide: no accessibility service, data saver on over mobile
        // data, and exact alarms not allowed.
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "");
        ConnectivityManager cm = app().getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(cm).setRestrictBackgroundStatus(ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED);
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        MainActivity a = launch().get();

        Intent admin = shadowOf(a).getNextStartedActivityForResult().intent;
        // The admin is made active before the result arrives, so the gate sees the grant as real.
        shadowOf(app().getSystemService(DevicePolicyManager.class)).setActiveAdmin(admin());
        shadowOf(a).receiveResult(admin, Activity.RESULT_OK, null);
        idle();
        // The homepage loads as soon as admin is granted, before the guides start.
        assertEquals(AppPreferences.requireInstance().getHomepage(), shownUrl(a));
        Intent guide = nextForResult(a, AccessibilityGuideActivity.class, 8).intent;

        shadowOf(a).receiveResult(guide, Activity.RESULT_OK, null);
        guide = nextForResult(a, DataSaverGuideActivity.class, 7).intent;
        // Data saver is turned off before the guide returns, so the gate does not reopen it and
        // moves on to the alarm guide.
        shadowOf(cm).setRestrictBackgroundStatus(ConnectivityManager.RESTRICT_BACKGROUND_STATUS_DISABLED);
        shadowOf(a).receiveResult(guide, Activity.RESULT_OK, null);
        guide = nextForResult(a, AlarmSetGuideActivity.class, 11).intent;
        assertFalse(a.isFinishing());
        // Cancelling the alarm guide finishes the activity, while OK on the earlier guides only
        // moved to the next one.
        shadowOf(a).receiveResult(guide, Activity.RESULT_CANCELED, null);
        assertTrue(a.isFinishing());
    }

    @Test
    public void deepLinkPutsTheTermIdIntoTheLicencePage() {
        // Stored consent and both permissions granted send launch() straight to the licence page.
        DeviceUtils.getPreferences(app(), "SHARED_PREFS_PERMISSION").edit().putBoolean("permFlg", true).commit();
        shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.POST_NOTIFICATIONS);
        ActivityController<MainActivity> c = launch();
        MainActivity a = c.get();
        assertEquals(LICENSE_URL, shownUrl(a));

        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("familysmilemvno://open?term_id=T42")));
        idle();
        // The deep link reloads the existing tab rather than opening a new one.
        assertEquals(1, a.tabs.getCount());
        assertEquals("https://portal.example/login/mobile/licenseInput.php?term_id=T42&supportshoppass=1", shownUrl(a));
    }

    @Test
    public void registrationBannerAndDeviceAdminLink() {
        TestState.licensed();
        // A licensed state with an empty licence key brings up the registration banner and the
        // device-admin link.
        DeviceUtils.getDefaultPreferences(app()).edit().putString("license_key", "").commit();
        TestState.restart();
        MainActivity a = launch().get();
        assertEquals(View.VISIBLE, a.findViewById(R.id.layout_reg_admin).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.text_device_admin).getVisibility());

        a.findViewById(R.id.text_device_admin).performClick();
        idle();
        assertEquals(2, a.tabs.getCount());
        assertEquals("file:///android_asset/term/device-administration.html", shownUrl(a));
        // The device-admin page opens in a second tab whose parent is the first window.
        assertEquals(a.tabs.getWindow(0), a.tabs.getActiveWindow().getParent());

        // the banner starts the member registration: the stub's term is a member, so its
        // temporary-password inquiry page opens
        a.findViewById(R.id.text_reg_admin).performClick();
        idle();
        assertEquals("https://filter-portal.example/login/mobile/temporaryPasswordInquiry.php?term_id="
                + TestState.TERM_ID, shownUrl(a));
        // Starting registration stores FS_ID as the licence key and removes layout_auth from the
        // screen.
        assertEquals(TestState.FS_ID, SettingsStore.requireInstance().getLicenseKey());
        assertNull(a.findViewById(R.id.layout_auth));
    }
}
