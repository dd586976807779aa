/*
 * Drives two admin unlock paths: the PIN dialog opened from the device settings menu, and the
 * member login on the settings block screen. Each check shows a progress dialog and then an answer
 * dialog, so answerAfter polls until the latest dialog is both new and not the progress one. A
 * wrong entry must leave the asking screen open with an error, and a right one must finish that
 * screen.
 */
package com.lanretix.familysmile.mvno.appwatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.lanretix.familysmile.mvno.FamilySmile;
import com.lanretix.familysmile.mvno.R;
import com.lanretix.familysmile.mvno.TestState;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import util.DeviceUtils;

/** Admin unlock against the stub: PIN 1234, member parent@example.com / secret. */
@RunWith(RobolectricTestRunner.class)
public class AdminUnlockTest {

    /** The first dialog after the progress dialog of a check. */
    private static AlertDialog answerAfter(AlertDialog before) {
        // A one-element array lets the lambda store the dialog it saw, because a lambda can
        // capture only effectively final locals.
        AlertDialog[] seen = new AlertDialog[1];
        Waits.until(() -> {
            seen[0] = ShadowAlertDialog.getLatestAlertDialog();
            // Comparing with the dialog that was current before the click skips the input dialog
            // itself, and the instanceof test skips the progress dialog shown while the check
            // runs.
            return seen[0] != before && !(seen[0] instanceof ProgressDialog);
        });
        return seen[0];
    }

    private static AlertDialog enterPin(String pin) {
        // Idling the main looper first lets the dialog opened by the preceding click exist before
        // it is fetched as the latest one.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog auth = ShadowAlertDialog.getLatestAlertDialog();
        EditText field = auth.findViewById(R.id.password_num);
        // Asserting visibility makes the test fail early if the dialog came up in a layout without
        // the PIN field.
        assertEquals(View.VISIBLE, field.getVisibility());
        field.setText(pin);
        auth.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return auth;
    }

    @Test
    public void pinWrongGivesRetryDialogRightPinClosesTheMenu() {
        FamilySmile app = TestState.licensed();
        // no member account stored: the dialog asks for the temporary password (PIN)
        DeviceUtils.getDefaultPreferences(app).edit().putString("license_key", "").commit();
        // The restart follows the commit, so the emptied preference is already stored when it
        // runs.
        TestState.restart();
        DeviceSettingsActivity menu = Robolectric.buildActivity(DeviceSettingsActivity.class,
                new Intent(app, DeviceSettingsActivity.class)
                        .putStringArrayListExtra("EXTRA_AVAILABLE_SETTING_KEYS", new ArrayList<>())).setup().get();
        menu.onPreferenceClick(menu.findPreference("key_settings_other"));

        AlertDialog error = answerAfter(enterPin("0000"));
        assertEquals(app.getString(R.string.block_temporary_error), shadowOf(error).getMessage().toString());
        assertEquals(app.getString(R.string.admin_login_button_retry),
                error.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertFalse(menu.isFinishing());

        // Retry reopens the PIN dialog, which enterPin then picks up as the latest dialog.
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        enterPin("1234");
        Waits.until(menu::isFinishing);
    }

    @Test
    public void memberLoginWrongShowsErrorRightClosesTheBlockScreen() {
        FamilySmile app = TestState.licensed();
        SettingsBlockActivity screen = Robolectric.buildActivity(SettingsBlockActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.admin_id)).setText("parent@example.com");
        ((EditText) screen.findViewById(R.id.admin_password)).setText("wrong");
        // Captured before the click, so answerAfter ignores a dialog left over from earlier work.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        screen.findViewById(R.id.button_check_admin_password).performClick();
        AlertDialog error = answerAfter(before);
        assertEquals(app.getString(R.string.block_adminid_error), shadowOf(error).getMessage().toString());
        assertFalse(screen.isFinishing());

        // A fresh screen is built for the right password instead of reusing the first one.
        SettingsBlockActivity again = Robolectric.buildActivity(SettingsBlockActivity.class).setup().get();
        ((EditText) again.findViewById(R.id.admin_id)).setText("parent@example.com");
        ((EditText) again.findViewById(R.id.admin_password)).setText("secret");
        again.findViewById(R.id.button_check_admin_password).performClick();
        Waits.until(again::isFinishing);
    }
}
