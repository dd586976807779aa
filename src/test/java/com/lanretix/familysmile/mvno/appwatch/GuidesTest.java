/*
 * Runs each guide screen against a set system state and presses its OK button. The accessibility
 * guide opens the accessibility settings, returns RESULT_OK and finishes at once. The data-saver
 * and exact-alarm guides instead open the app's own settings page for a result and stay open. When
 * that page returns, they report RESULT_OK and finish if the condition now holds, even though the
 * page answered RESULT_CANCELED.
 */
package com.lanretix.familysmile.mvno.appwatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.widget.TextView;

import com.lanretix.familysmile.mvno.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;

/** Guides: their button opens the system page; RESULT_OK once satisfied. */
@RunWith(RobolectricTestRunner.class)
public class GuidesTest {
    /**
     * The same application the activities run in, so settings and system services changed through
     * it are the ones the guides see.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private static String message(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void accessibilityGuideOpensAccessibilitySettings() {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "");
        AccessibilityGuideActivity a = Robolectric.buildActivity(AccessibilityGuideActivity.class).setup().get();
        assertEquals(app.getString(R.string.accessibility_dialog_text), message(a, R.id.accessibility_dialog_message));
        a.findViewById(R.id.button_ok).performClick();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
    }

    @Test
    public void dataSaverGuideOpensTheAppsDataPageAndReturnsOkWhenAllowed() {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // Data saver restricting background data is the state this guide asks the user to change.
        shadowOf(cm).setRestrictBackgroundStatus(ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED);
        DataSaverGuideActivity a = Robolectric.buildActivity(DataSaverGuideActivity.class).setup().get();
        assertEquals(app.getString(R.string.data_saver_dialog_text), message(a, R.id.data_saver_dialog_message));
        a.findViewById(R.id.button_ok).performClick();
        ShadowActivity.IntentForResult page = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS, page.intent.getAction());
        assertEquals("package:" + app.getPackageName(), page.intent.getDataString());
        // Unlike the accessibility guide, this one waits for the page's result before it finishes.
        assertFalse(a.isFinishing());

        // Whitelisted status exempts the app, so the guide returns RESULT_OK although the page
        // returned RESULT_CANCELED. The outcome follows the system state, not the result code.
        shadowOf(cm).setRestrictBackgroundStatus(ConnectivityManager.RESTRICT_BACKGROUND_STATUS_WHITELISTED);
        shadowOf(a).receiveResult(page.intent, Activity.RESULT_CANCELED, null);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
    }

    @Test
    public void alarmGuideAsksForExactAlarmsAndReturnsOkWhenGranted() {
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        AlarmSetGuideActivity a = Robolectric.buildActivity(AlarmSetGuideActivity.class).setup().get();
        assertEquals(app.getString(R.string.alarm_set_dialog_text), message(a, R.id.alarm_set_dialog_message));
        a.findViewById(R.id.button_ok).performClick();
        ShadowActivity.IntentForResult page = shadowOf(a).getNextStartedActivityForResult();
        // The action is given as a string literal. It equals
        // Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM.
        assertEquals("android.settings.REQUEST_SCHEDULE_EXACT_ALARM", page.intent.getAction());
        assertEquals("package:" + app.getPackageName(), page.intent.getDataString());
        assertEquals(1, page.requestCode);

        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // receiveResult matches the started intent, so the result is delivered under request code
        // 1, the one asserted above.
        shadowOf(a).receiveResult(page.intent, Activity.RESULT_CANCELED, null);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
    }
}
