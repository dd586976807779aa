/*
 * Drives SettingsActivity through Robolectric, starting each test from restart() so the app
 * rereads stored state. Rows are tapped through the root adapter of its PreferenceScreen, and
 * dialog buttons are clicked on the latest AlertDialog. The main looper is drained after each step
 * so posted listeners run. The tests check summaries, intents and enabled states, and what
 * AppPreferences holds once the activity is paused. The homepage dialog, the clear entries and the
 * reset entry are each followed to their stored or started result.
 */
package com.lanretix.familysmile.mvno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.EditText;
import android.widget.ListAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import util.DeviceUtils;

/** The settings screen as the browser menu opens it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Before
    public void setUp() {
        // the preference cache must read this test's application
        TestState.restart();
    }

    /**
     * The url extra is the page that the homepage dialog's button copies into its field, as
     * homepageIsCheckedBeforeSaving shows.
     */
    private static ActivityController<SettingsActivity> open(String url) {
        Context app = RuntimeEnvironment.getApplication();
        return Robolectric.buildActivity(SettingsActivity.class,
                new Intent(app, SettingsActivity.class).putExtra("url", url)).setup();
    }

    /**
     * Scans the root adapter's positions until it finds a Preference with the key, passing over
     * rows that are not Preference objects. The returned position is the one that onItemClick and
     * the long-click listener expect.
     */
    private static int rowOf(SettingsActivity a, String key) {
        ListAdapter rows = a.getPreferenceScreen().getRootAdapter();
        for (int i = 0; ; i++) {
            if (rows.getItem(i) instanceof Preference && key.equals(((Preference) rows.getItem(i)).getKey())) {
                return i;
            }
        }
    }

    /** Taps a row of the screen the way its list does. */
    private static void tap(SettingsActivity a, String key) {
        a.getPreferenceScreen().onItemClick(null, null, rowOf(a, key), 0);
        // Drains the looper so the dialog or activity that the click posts exists before the
        // caller looks for it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Acts on the dialog shown last, so when a confirmation opens on top of an edit dialog, the
     * next press answers the confirmation.
     */
    private static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean enabledOnScreen(SettingsActivity a, String key) {
        Preference p = a.findPreference(key);
        // The row's view is bound before the read, so the enabled state checked is the one the
        // screen shows for that row; clearEntriesAreEnabledOnlyWithSomethingToClear relies on this
        // after adding history and cookies to an already open screen.
        p.getView(null, a.getListView());
        return p.isEnabled();
    }

    @Test
    public void showsItemsAndTheirTargets() {
        Context app = RuntimeEnvironment.getApplication();
        // Each stored key has a companion key_state entry of "raw"; the screen splits the
        // eight-character key in two, so "ABCD1234" shows as "ABCD - 1234".
        DeviceUtils.getDefaultPreferences(app).edit()
                .putString("affiliate_key", "ABCD1234").putString("affiliate_keykey_state", "raw").commit();
        ActivityController<SettingsActivity> c = open("http://page.example/");
        SettingsActivity a = c.get();

        assertEquals(app.getString(R.string.orientation_unspecified), a.findPreference("orientation").getSummary());
        assertEquals("ABCD - 1234", a.findPreference("serial_no").getSummary());
        assertEquals(((FamilySmile) app).getAppVersion(), a.findPreference("version").getSummary());
        assertEquals(app.getString(R.string.enabled), a.findPreference("autoreset").getSummary());
        // no licence key: the filtering login page stays out of reach
        assertFalse(a.findPreference("filtering").isEnabled());

        Intent policy = a.findPreference("privacy_policy").getIntent();
        assertEquals("com.lanretix.familysmile.mvno.NEW_WINDOW", policy.getAction());
        assertEquals(MainActivity.class.getName(), policy.getComponent().getClassName());
        Intent cancel = a.findPreference("cancellation").getIntent();
        assertEquals("com.lanretix.familysmile.mvno.ISSUBSCRIBER", cancel.getAction());
        assertEquals("unreg_start", cancel.getStringExtra("sequence"));

        // changes are kept and the browser reads them back when the screen is left
        a.onPreferenceChange(a.findPreference("orientation"), "landscape");
        a.onPreferenceChange(a.findPreference("autoreset_enable"), Boolean.FALSE);
        a.onPreferenceChange(a.findPreference("autoreset_idle_delay"), "600");
        assertEquals(app.getString(R.string.orientation_landscape), a.findPreference("orientation").getSummary());
        assertEquals(app.getString(R.string.disabled), a.findPreference("autoreset").getSummary());
        // The summaries changed already in onPreferenceChange; the stored values are read back
        // through AppPreferences only after the pause.
        c.pause();
        assertEquals("landscape", AppPreferences.requireInstance().getOrientation());
        assertFalse(AppPreferences.requireInstance().isAutoresetEnable());
        assertEquals(600, AppPreferences.requireInstance().getAutoresetIdleDelay());

        // a long press on the serial number copies it
        a.getListView().getOnItemLongClickListener().onItemLongClick(a.getListView(), null, rowOf(a, "serial_no"), 0);
        // Item 0 of the long-press dialog is the copy action.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ClipboardManager clip = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("ABCD - 1234", clip.getText().toString());
    }

    @Test
    public void filteringPageOpensWithLicenceKey() {
        // licensed() stores a licence key, which is what enables the filtering row here, unlike in
        // the first test.
        TestState.licensed();
        Preference filtering = open(null).get().findPreference("filtering");
        assertTrue(filtering.isEnabled());
        assertEquals("com.lanretix.familysmile.mvno.NEW_WINDOW", filtering.getIntent().getAction());
        assertEquals("https://filtering.example/login/login.php", filtering.getIntent().getDataString());
    }

    @Test
    public void homepageIsCheckedBeforeSaving() {
        ActivityController<SettingsActivity> c = open("http://page.example/");
        SettingsActivity a = c.get();
        SetHomepagePreference home = (SetHomepagePreference) a.findPreference("homepage");

        tap(a, "homepage");
        EditText field = home.getEditText();
        // the button under the field offers the page the browser shows
        ViewGroup box = (ViewGroup) field.getParent();
        // The offer button is the last child of the field's parent, so this lookup depends on that
        // layout order.
        box.getChildAt(box.getChildCount() - 1).performClick();
        assertEquals("http://page.example/", field.getText().toString());
        field.setText("www.example.com");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("http://www.example.com", home.getText());
        assertEquals("http://www.example.com", home.getSummary());

        // a value with an unknown scheme asks first; cancel keeps the old one, OK keeps the new one
        tap(a, "homepage");
        field.setText("ftp:files");
        // The first press saves the edit dialog, and the unknown scheme then opens a confirmation.
        // The second press answers it: negative keeps the previous homepage, positive stores the
        // value as typed.
        press(AlertDialog.BUTTON_POSITIVE);
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("http://www.example.com", home.getText());
        tap(a, "homepage");
        field.setText("ftp:files");
        press(AlertDialog.BUTTON_POSITIVE);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("ftp:files", home.getText());
        c.pause();
        assertEquals("ftp:files", AppPreferences.requireInstance().getHomepage());
    }

    @Test
    public void clearEntriesAreEnabledOnlyWithSomethingToClear() {
        Context app = RuntimeEnvironment.getApplication();
        // Cookies are removed first so that the cookie entry starts with nothing to clear.
        CookieManager.getInstance().removeAllCookies(null);
        SettingsActivity a = open(null).get();
        assertFalse(enabledOnScreen(a, "history_clear"));
        assertFalse(enabledOnScreen(a, "cookie_clear"));
        // The reset entry is enabled even when there is no history and no cookie.
        assertTrue(enabledOnScreen(a, "reset"));

        BookmarkDatabase.recordVisit(app.getContentResolver(), "Zoo", "http://zoo.example/");
        CookieManager.getInstance().setCookie("http://zoo.example/", "a=1");
        assertTrue(enabledOnScreen(a, "history_clear"));
        assertTrue(enabledOnScreen(a, "cookie_clear"));

        tap(a, "history_clear");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, BookmarkDatabase.countHistory(app.getContentResolver()));
        // Once cleared, the history entry is disabled at once, without its row being bound again.
        assertFalse(a.findPreference("history_clear").isEnabled());
        tap(a, "cookie_clear");
        press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(CookieManager.getInstance().hasCookies());

        tap(a, "reset");
        press(AlertDialog.BUTTON_POSITIVE);
        // Confirming the reset starts MainActivity with the RESET action, the same intent that
        // ResetTaskTest delivers.
        Intent reset = shadowOf(a).getNextStartedActivity();
        assertEquals("com.lanretix.familysmile.mvno.RESET", reset.getAction());
        assertEquals(MainActivity.class.getName(), reset.getComponent().getClassName());
    }
}
