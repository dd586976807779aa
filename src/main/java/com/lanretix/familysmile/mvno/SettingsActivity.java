/*
 * onCreate binds each preference key to its listener and initial summary. It hides or rewords the
 * download and reset items on Android 10 and later, and points the privacy-policy, filtering and
 * cancellation items at MainActivity intents. onPreferenceChange keeps the summaries in step with
 * new values and returns true for the keys it handles. The version and serial rows offer a copy
 * action, through SettingsItemLongClickListener from Pie on and through a context menu before
 * that. Each user interaction also resets IdleManager's idle state.
 */
package com.lanretix.familysmile.mvno;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;
import util.DeviceUtils;

/**
 * Preference screen for browser settings. Each change handled here also writes the new value
 * through DeviceUtils on Nougat and later. AppPreferences is reloaded once, when the screen is
 * first left.
 */
public class SettingsActivity extends PreferenceActivity
    implements Preference.OnPreferenceChangeListener {

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 画面の設定を読み込む
        addPreferencesFromResource(R.xml.prefs);

        // The flag makes only the first of onPause or onUserLeaveHint reload AppPreferences. Both
        // clear it after the reload.
        this.reloadPending = true;

        // The summary shows the display label for the stored orientation value; a value missing
        // from the resource arrays gives an empty summary.
        final Preference orientationPreference = findPreference("orientation");
        orientationPreference.setOnPreferenceChangeListener(this);
        orientationPreference.setSummary(
            getOrientationLabel(AppPreferences.requireInstance().getOrientation()));

        final Intent intent = getIntent();
        // getStringExtra returns null when the extra is absent, and the scheme check below decides
        // what reaches the preference.
        final String url = intent.getStringExtra("url");

        // ホームページの設定
        final SetHomepagePreference preference =
            (SetHomepagePreference) findPreference("homepage");
        preference.setOnPreferenceChangeListener(this);
        // The text and the summary both start from the stored homepage, and onPreferenceChange
        // keeps them equal afterwards.
        preference.setText(AppPreferences.requireInstance().getHomepage());
        preference.setSummary(AppPreferences.requireInstance().getHomepage());
        // A "url" extra that FamilySmile.hasWebScheme rejects is replaced by an empty string before
        // it reaches the preference.
        preference.setCurrentPageUrl(FamilySmile.hasWebScheme(url) ? url : "");

        final CheckBoxPreference rememberHistory = (CheckBoxPreference)
                findPreference("remember_history");
        // No summary is set for this checkbox; its checked state is what the user sees.
        rememberHistory.setOnPreferenceChangeListener(this);

        final Preference clear = findPreference("downloads_clear");

        // From Android 10 the download-clearing item is removed from its parent group rather than
        // disabled.
        if (DeviceUtils.isAtLeastQ()) {
            clear.getParent().removePreference(clear);
        }

        final Preference reset = findPreference("reset");

        // Android 10 and later show a different reset summary string.
        if (DeviceUtils.isAtLeastQ()) {
            reset.setSummary(R.string.pref_reset_summary_10);
        }

        final Preference autoreset = findPreference("autoreset");
        // The parent autoreset item shows only enabled or disabled, and autoreset_enable changes
        // rewrite it in onPreferenceChange.
        autoreset.setSummary(getString(AppPreferences.requireInstance()
            .isAutoresetEnable() ? R.string.enabled : R.string.disabled));
        final Preference autoresetEnable = findPreference("autoreset_enable");
        autoresetEnable.setOnPreferenceChangeListener(this);
        final Preference autoresetOnclose = findPreference("autoreset_onclose");
        autoresetOnclose.setOnPreferenceChangeListener(this);
        final Preference autoresetIdleDelay = findPreference("autoreset_idle_delay");
        autoresetIdleDelay.setOnPreferenceChangeListener(this);
        // The stored delay is turned into its string form so that it can be matched against the
        // string entries of the values array.
        autoresetIdleDelay.setSummary(getIdleDelayLabel(String.valueOf(
            AppPreferences.requireInstance().getAutoresetIdleDelay())));

        // The application object is cast to FamilySmile, and the cast throws if it is any other
        // class.
        final FamilySmile app = (FamilySmile) getApplicationContext();

        final Preference version = findPreference("version");
        version.setSummary(app.getAppVersion());

        final Preference serialNo = findPreference("serial_no");
        // formatSerial yields an empty summary unless the affiliate key is exactly 8 characters
        // long.
        serialNo.setSummary(formatSerial());

        final Preference privacyPolicy = findPreference("privacy_policy");
        final Uri policyUri = Uri.parse("https://www.carrier.example/app-policy/android/app-policy-abst-1.1.html");
        // The policy page opens in MainActivity through the NEW_WINDOW action, with the page URI
        // as the intent data.
        final Intent privacyIntent = new Intent(
                "com.lanretix.familysmile.mvno.NEW_WINDOW",
                policyUri,
                app,
                MainActivity.class);

        privacyPolicy.setIntent(privacyIntent);

        // With no stored license key, the filtering item keeps its resource-defined state. With a
        // non-empty key it is enabled and opens the filtering login page in MainActivity.
        if (!SettingsStore.requireInstance().getLicenseKey().equals("")) {
            // もしもライセンスキーが設定されているなら
            // 安心アクセスが使える!
            final Preference filteringPreference = findPreference("filtering");
            filteringPreference.setEnabled(true);
            filteringPreference.setSummary(R.string.pref_filtering_enable_summary);
            final Uri uri = Uri.parse("https://filtering.example/login/login.php");
            final Intent intent2 =
                new Intent("com.lanretix.familysmile.mvno.NEW_WINDOW",
                           uri, app, MainActivity.class);
            filteringPreference.setIntent(intent2);
        }

        final Preference cancellation = findPreference("cancellation");
        // The cancellation item starts MainActivity with the ISSUBSCRIBER action and no data,
        // carrying the extra sequence=unreg_start.
        final Intent cancelIntent = new Intent(
            "com.lanretix.familysmile.mvno.ISSUBSCRIBER",
            null,
            getApplicationContext(),
            MainActivity.class);
        cancelIntent.putExtra("sequence", "unreg_start");
        cancellation.setIntent(cancelIntent);

        final ListView listView = getListView();
        // Pie and later use a long-click listener on the list. Earlier versions register a context
        // menu, which onCreateContextMenu and onContextItemSelected handle.
        if (DeviceUtils.isAtLeastPie()) {
            listView.setOnItemLongClickListener(
                new SettingsItemLongClickListener(this, listView));
        } else {
            registerForContextMenu(listView);
        }
    }

    /**
     * Dispatches on the preference key. Each handled key updates its visible summary or state and
     * returns true, so the framework keeps the new value. Any other key returns false, which
     * rejects the change.
     */
    @Override
    public final boolean onPreferenceChange(
        final Preference preference, final Object newValue) {

        if ("orientation".equals(preference.getKey())) {
            // The new value arrives as a String, and the summary shows its label rather than the
            // raw value.
            final String orientation = (String) newValue;
            preference.setSummary(getOrientationLabel(orientation));
            if (DeviceUtils.isAtLeastNougat()) {
                final Context context = getApplicationContext();
                DeviceUtils.setDefaultString(context,
                        "orientation", orientation);
            }
            return true;
        } else if ("homepage".equals(preference.getKey())) {
            final String url = (String) newValue;
            preference.setSummary(url);
            ((EditTextPreference) preference).setText(url);
            if (DeviceUtils.isAtLeastNougat()) {
                final Context context = getApplicationContext();
                DeviceUtils.setDefaultString(context,
                        "homepage", url);
            }
            return true;
        } else if ("remember_history".equals(preference.getKey())) {
            final CheckBoxPreference pref = (CheckBoxPreference) preference;
            final Boolean enable = (Boolean) newValue;
            // The checkbox is set explicitly as well as by returning true, so its displayed state
            // matches the new value at once.
            pref.setChecked(enable);
            if (DeviceUtils.isAtLeastNougat()) {
                final Context context = getApplicationContext();
                DeviceUtils.setDefaultBoolean(context,
                        "remember_history", enable);
            }
            return true;
        } else if ("autoreset_enable".equals(preference.getKey())) {
            // The summary changed belongs to the separate autoreset item, so invalidateViews
            // redraws the list rows for the new text to appear.
            final Preference autoreset = findPreference("autoreset");
            final Boolean enable = (Boolean) newValue;
            autoreset.setSummary(getString(enable.booleanValue() ? R.string.enabled : R.string.disabled));
            getListView().invalidateViews();
            if (DeviceUtils.isAtLeastNougat()) {
                final Context context = getApplicationContext();
                // On Nougat and later, both the autoreset key and the autoreset_enable key receive
                // the same value.
                DeviceUtils.setDefaultBoolean(context,
                        "autoreset", enable);
                DeviceUtils.setDefaultBoolean(context,
                        "autoreset_enable", enable);
            }
            return true;
        } else if ("autoreset_onclose".equals(preference.getKey())) {
            // Before Nougat this branch changes nothing itself but still accepts the value.
            if (DeviceUtils.isAtLeastNougat()) {
                final Boolean onclose = (Boolean) newValue;
                final Context context = getApplicationContext();
                DeviceUtils.setDefaultBoolean(context,
                        "autoreset_onclose", onclose);
            }
            return true;
        } else if ("autoreset_idle_delay".equals(preference.getKey())) {
            // The summary shows the label paired with the chosen delay value.
            final String delay = (String) newValue;
            preference.setSummary(getIdleDelayLabel(delay));
            if (DeviceUtils.isAtLeastNougat()) {
                final Context context = getApplicationContext();
                DeviceUtils.setDefaultString(context,
                        "autoreset_idle_delay", delay);
            }
            return true;
        }
        return false;
    }

    /**
     * Builds the display form of the affiliate key. An 8-character key ABCDEFGH becomes "ABCD -
     * EFGH", and a null key or any other length gives an empty string.
     */
    final String formatSerial() {
        final StringBuilder strbldr = new StringBuilder();

        final String sn = SettingsStore.requireInstance().getAffiliateKey();
        // 8桁のキーを4桁ずつ " - " で区切って表示する
        if (sn != null && sn.length() == 8) {
            // The loop takes substrings 0–4 and then 4–8, and adds the separator only after the
            // first.
            for (int i = 0, j = 4; i < 2; i++, j += 4) {
                strbldr.append(sn.substring(i * 4, j));
                if (i < 1) {
                    strbldr.append(" - ");
                }
            }
        }
        return strbldr.toString();
    }

    /**
     * Maps a delay value to its label by position: the value at index i of the keys array pairs
     * with entry i of the values array. It returns an empty string when the two arrays differ in
     * length or no key matches.
     */
    private CharSequence getIdleDelayLabel(final String idleDelay) {

        final Resources resources = getResources();
        final CharSequence[] values = resources.getTextArray(R.array.pref_autoreset_idle_delay);
        final CharSequence[] keys = resources.getTextArray(R.array.pref_autoreset_idle_delay_values);

        if (values.length == keys.length) {
            for (int i = 0; i < keys.length; i++) {
                if (idleDelay.equals(keys[i])) {
                    return values[i];
                }
            }
        }

        return "";
    }

    /**
     * Uses the same index-pairing lookup and empty-string fallback as getIdleDelayLabel, but with
     * the orientation arrays.
     */
    private CharSequence getOrientationLabel(final String orientation) {

        final Resources resources = getResources();
        final CharSequence[] values = resources.getTextArray(R.array.pref_orientation);
        final CharSequence[] keys = resources.getTextArray(R.array.pref_orientation_values);

        if (values.length == keys.length) {
            for (int i = 0; i < keys.length; i++) {
                if (orientation.equals(keys[i])) {
                    return values[i];
                }
            }
        }

        return "";
    }

    /**
     * Handles the copy item of the context menu by putting either the app version or the formatted
     * serial on the clipboard, depending on the row that was pressed.
     */
    @Override
    public final boolean onContextItemSelected(final MenuItem item) {
        if (item.getItemId() == R.id.settings_menu_copy) {
            // クリップボードにコピー
            final AdapterView.AdapterContextMenuInfo info =
                (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            final ListAdapter adapter = getListView().getAdapter();
            final Preference preference =
                (Preference) adapter.getItem(info.position);

            String message = null;
            if ("version".equals(preference.getKey())) {
                final FamilySmile app =
                    (FamilySmile) getApplicationContext();
                message = app.getAppVersion();
                DeviceUtils.copyToClipboard(this, message);
            } else if ("serial_no".equals(preference.getKey())) {
                message = formatSerial();
                DeviceUtils.copyToClipboard(this, message);
            }

            message = getString(R.string.settings_msg_copy);
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Inflates the copy menu only for the version and serial rows, each with its own header title.
     * Any other row returns with no items added.
     */
    @Override
    public final void onCreateContextMenu(final ContextMenu menu,
                                          final View view,
                                          final ContextMenu.ContextMenuInfo menuInfo) {

        final AdapterView.AdapterContextMenuInfo info =
            (AdapterView.AdapterContextMenuInfo) menuInfo;
        final ListAdapter adapter = getListView().getAdapter();
        final Preference preference =
            (Preference) adapter.getItem(info.position);

        int resourceId = 0;

        if ("version".equals(preference.getKey())) {
            getMenuInflater().inflate(R.menu.settings_context, menu);
            resourceId = R.string.version;
        } else if ("serial_no".equals(preference.getKey())) {
            getMenuInflater().inflate(R.menu.settings_context, menu);
            resourceId = R.string.pref_serial_key;
        } else {
            // nop.
            return;
        }
        menu.setHeaderTitle(resourceId);
    }

    /**
     * Dismisses and clears any dialog still held, so that it does not outlive the activity window.
     */
    @Override
    protected final void onDestroy() {
        super.onDestroy();

        if (this.dialog != null) {
            this.dialog.dismiss();
            this.dialog = null;
        }
    }

    /**
     * Reloading here means AppPreferences reflects the edits made on this screen once the screen
     * is paused.
     */
    @Override
    protected final void onPause() {
        super.onPause();

        if (this.reloadPending) {
            AppPreferences.requireInstance().loadPreferences();
            this.reloadPending = false;
        }
    }

    @Override
    public final void onUserInteraction() {
        // Each touch or key interaction resets IdleManager. An IllegalStateException from it is
        // logged rather than allowed to end the activity.
        try {
            IdleManager.getInstance().resetIdle();
        } catch (IllegalStateException ignored) {
            Log.e("NS_FamilySmile", "unexpected error.", ignored);
        }
    }

    /**
     * Called when the user leaves through Home or a similar navigation. Besides the one-time
     * reload, it asks the application to show its prompt.
     */
    @Override
    protected final void onUserLeaveHint() {
        if (this.reloadPending) {
            AppPreferences.requireInstance().loadPreferences();
            this.reloadPending = false;
        }

        // An IllegalStateException from the cast or from showPrompt is swallowed, so leaving the
        // screen is never interrupted.
        try {
            final FamilySmile app = (FamilySmile) getApplication();
            app.showPrompt(true);
        } catch (IllegalStateException ignored) {
            // nop.
        }
    }
    /**
     * onDestroy dismisses and clears this dialog if it is still set.
     */
    AlertDialog dialog;
    private boolean reloadPending;
}
