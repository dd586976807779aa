/*
 * Shows a list of device-setting shortcuts, lets the user open each one, and puts an admin login
 * in front of the "other" entry. onCreate keeps only the keys passed in the launching intent,
 * drops keys in restrictedSettingKeys on Samsung SCL23/SCL24, and stripes the remaining rows. A
 * click builds an intent from the action that settingActions maps to the key, then asks
 * FSAccessibilityService or AppFilteringService to guard settings. The single dialog field is
 * shared by the login, error and permission dialogs, so each new dialog first dismisses the old
 * one, and onDestroy clears whatever is left.
 */
package com.lanretix.familysmile.mvno.appwatch;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.lanretix.familysmile.mvno.R;
import com.lanretix.familysmile.mvno.SettingsStore;
import util.DeviceUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DeviceSettingsActivity extends PreferenceActivity implements Preference.OnPreferenceClickListener {

	/**
	 * Maps preference keys to the intent actions that onPreferenceClick and
	 * onRequestPermissionsResult launch.
	 */
	public static final Map<String, String> settingActions = new SettingsActionMap();
	
	private static final Set restrictedSettingKeys = new SettingsKeySet();
	
	ProgressDialog progressDialog;
	
	AlertDialog dialog;
	/**
	 * Stays null on Android S and later, because the receiver is only registered below S;
	 * onDestroy relies on this null to skip unregistering.
	 */
	private BroadcastReceiver systemDialogReceiver = null;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (!DeviceUtils.isAtLeastS()) {
			systemDialogReceiver = new HomeKeyReceiver(this, 1);
			if(DeviceUtils.isAtLeastTiramisu()) {
				// Tiramisu and later require the export flag when registering at runtime.
				registerReceiver(systemDialogReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS), RECEIVER_NOT_EXPORTED);
			} else {
				registerReceiver(systemDialogReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
			}
		}
		setContentView(R.layout.device_settings);

		getActionBar().setHomeButtonEnabled(false);
		getActionBar().setDisplayHomeAsUpEnabled(false);

		// The launching intent must carry this extra, or the add call below throws; the "other"
		// entry is always appended, so the login entry is never filtered out.
		ArrayList<String> availableKeys = getIntent().getStringArrayListExtra(
				"EXTRA_AVAILABLE_SETTING_KEYS");
		availableKeys.add("key_settings_other");

		addPreferencesFromResource(R.xml.prefs_device_settings);

		PreferenceGroup preferenceGroup = getPreferenceScreen();
		int i = 0;
		// i only advances when a preference is kept, because removal shifts the next preference
		// into slot i; advancing after a removal would skip an entry.
		while(i < preferenceGroup.getPreferenceCount()) {
			Preference preference = preferenceGroup.getPreference(i);
			String key = preference.getKey();
			
			if(!availableKeys.contains(key)) {
				preferenceGroup.removePreference(preference);
				continue;
			}
			
			// Some settings are hidden on specific Samsung models
			String manufacturer = Build.MANUFACTURER;
			if(manufacturer != null && "samsung".equals(manufacturer.toLowerCase())) {
				if(restrictedSettingKeys.contains(key)) {
					// The model check runs only for restricted keys on Samsung devices,
					// case-insensitively.
					if(DeviceUtils.getDeviceModel().compareToIgnoreCase("SCL23") == 0
							|| DeviceUtils.getDeviceModel().compareToIgnoreCase("SCL24") == 0) {
						preferenceGroup.removePreference(preference);
						continue;
					}
				}
			}
			preference.setOnPreferenceClickListener(this);
			// Stripes use the index among kept rows. For example, if row 0 is kept it is gray, and
			// if row 1 is removed, the old row 2 moves to index 1 and is white.
			int pos = i % 2;
			((DeviceSettingsPreference) preference).setBackgroundRes(pos == 0 ? 
					R.drawable.device_settings_item_gray : R.drawable.device_settings_item_white);
			// Every kept preference must be a DeviceSettingsPreference, or the cast above throws.
			i++;
		}

		Configuration currentConfig = getResources().getConfiguration();
		updateLogoWidth(currentConfig);
	}

	@Override
	protected final void onDestroy() {
		super.onDestroy();
		if(systemDialogReceiver != null) {
			unregisterReceiver(systemDialogReceiver);
		}
		if(dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
		if(progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	@Override
	public final void onNewIntent(Intent intent) {
	}

	@Override
	public final void onBackPressed() {
		// From Marshmallow on, back sends the user to the home screen; below that, it restarts
		// AppFilteringService. Both paths finish this screen.
		if (DeviceUtils.isAtLeastMarshmallow()) {
			Intent startMain = new Intent(Intent.ACTION_MAIN);
			startMain.addFlags(
					Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			startMain.addCategory(Intent.CATEGORY_HOME);
			startActivity(startMain);
		} else {
			Intent intent = new Intent(this, AppFilteringService.class);
			intent.setFlags(
					Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
			startService(intent);
		}
		finish();
	}

	@Override
	public final void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		updateLogoWidth(newConfig);
	}

	private void updateLogoWidth(Configuration configuration) {
		ViewGroup.LayoutParams params;
		if(configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			params = ((ImageView) findViewById(R.id.image_logo)).getLayoutParams();
			double density = getResources().getDisplayMetrics().density;
			// Converts 400 dp to pixels with rounding; for example, density 2.0 gives 800.5, which
			// becomes 800.
			params.width = (int) (density * 400.0 + 0.5);
		} else {
			params = ((ImageView) findViewById(R.id.image_logo)).getLayoutParams();
			params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
		}
	}

	@Override
	public final boolean onPreferenceClick(Preference preference) {
		String key = preference.getKey();
		// The "other" entry never opens settings directly; it needs the admin login first.
		if ("key_settings_other".equals(key)) {
			showAuthDialog();
			return true;
		}
		if ("key_settings_bluetooth".equals(key)) {
			if (DeviceUtils.isAtLeastS()) {
				String[] permissions = new String[] {
						android.Manifest.permission.BLUETOOTH_SCAN,
						android.Manifest.permission.BLUETOOTH_CONNECT
				};
				// On S and later, Bluetooth settings open only after both permissions are granted;
				// onRequestPermissionsResult resumes the launch using the same request code 1.
				if(DeviceUtils.getDeniedPermissions(DeviceSettingsActivity.this, permissions).length != 0) {
					dismissDialog();
					requestPermissions(permissions, 1);
					return true;
				}
			}
		}

		try {
			// A key with no mapped action, or an action with no handling activity, fails in this
			// block and shows a toast instead of crashing.
			Intent intent = new Intent(settingActions.get(key));
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra(":settings:show_fragment_as_shortcut", true);
			startActivity(intent);
			// Once settings are open, the guard request is sent to the accessibility service on
			// Lollipop and later, or to the filtering service on older versions.
			if (DeviceUtils.isAtLeastLollipop()) {
				FSAccessibilityService.requestSettingsGuard();
			} else {
				AppFilteringService.requestUpdate();
			}
		} catch (Throwable t) {
			Toast.makeText(this, getString(R.string.device_settings_err_menu),
					Toast.LENGTH_SHORT).show();
		}
		return true;
	}

	@Override
	public final void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// Ignores other request codes and an empty result, which can happen if the request is
		// interrupted.
		if(requestCode != 1 || grantResults == null || grantResults.length == 0) {
			return;
		}
		// Every requested permission must be granted; a single denial shows the dialog and stops.
		boolean granted = true;
		for(int result : grantResults) {
			if(result != PackageManager.PERMISSION_GRANTED) {
				granted = false;
				break;
			}
		}
		if(!granted) {
			dialog = new AlertDialog.Builder(DeviceSettingsActivity.this)
				.setCancelable(false)
				.setTitle(R.string.permissions_denied_dialog_title)
				.setMessage(R.string.permissions_denied_dialog_message)
				.setPositiveButton(android.R.string.ok, null)
				.show();
			return;
		}
		try {
			Intent intent = new Intent(settingActions.get("key_settings_bluetooth"));
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra(":settings:show_fragment_as_shortcut", true);
			startActivity(intent);
			// Request code 1 is only issued on S and later, so the accessibility service path is
			// the only one needed here.
			FSAccessibilityService.requestSettingsGuard();
		} catch (Throwable t) {
			Toast.makeText(this, getString(R.string.device_settings_err_menu),
					Toast.LENGTH_SHORT).show();
		}
	}

	final void showAuthDialog() {
		dismissDialog();
		View view = getLayoutInflater().inflate(
		  R.layout.authentication_dialog_contents, null);
		EditText accountEdit = (EditText)view.findViewById(R.id.account);
		EditText passwordEdit = (EditText)view.findViewById(R.id.password);
		EditText passwordNumEdit = (EditText)view.findViewById(R.id.password_num);

		// A non-empty license key shows the account and password fields and hides password_num; an
		// empty key shows only password_num.
		if (SettingsStore.requireInstance().getLicenseKey().length() != 0) {
			passwordNumEdit.setVisibility(View.GONE);
		} else {
			accountEdit.setVisibility(View.GONE);
			passwordEdit.setVisibility(View.GONE);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.app_name);

		builder.setView(view);
		builder.setPositiveButton(R.string.admin_login_button_auth,
			new AdminLoginClickListener(this, passwordNumEdit, accountEdit, passwordEdit));
		builder.setNegativeButton(android.R.string.cancel, null);

		dialog = builder.create();
		// Keeps the keyboard hidden until the user taps a field.
		dialog.getWindow().setSoftInputMode(
		  WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		dialog.show();
	}

	private void dismissDialog() {
		// A dialog that is not showing keeps its reference here; onDestroy dismisses it later.
		if(dialog != null && dialog.isShowing()) {
			dialog.dismiss();
			dialog = null;
		}
	}

	/**
	 * Returns true only when the top activity of the most recent task is this screen in the given
	 * package; missing task data or any exception gives false.
	 */
	static boolean isDeviceSettingsOnTop(DeviceSettingsActivity activity, Context context, String packageName) {
		boolean result = true;
		try {
			ActivityManager activityManager = (ActivityManager)context.
            getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningTaskInfo> list = activityManager.getRunningTasks(1);
			if(list == null || list.size() <= 0) {
				result = false;
			}
			else {
				ActivityManager.RunningTaskInfo info = list.get(0);
				if(info != null) {
					if(info.topActivity == null) {
						result = false;
					}
					else {
						String topPackageName = info.topActivity.getPackageName();
						String topClassName = info.topActivity.getShortClassName();
						if(topPackageName == null || topClassName == null || !packageName.equals(topPackageName) 
							|| !".appwatch.DeviceSettingsActivity".equals(topClassName)) {
							result = false;
						}
					}
				}
				else {
					result = false;
				}
			}
		}catch(Throwable t) {
			result = false;
		}
		return result;
		
	}

	/**
	 * Replaces any open dialog with an error dialog whose retry button uses
	 * LoginErrorClickListener; any failure while showing it is ignored.
	 */
	static void showErrorDialog(DeviceSettingsActivity activity, String message) {
		try {
			activity.dismissDialog();
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(R.string.app_name);
			builder.setMessage(message);
			builder.setPositiveButton(R.string.admin_login_button_retry, new LoginErrorClickListener(activity, 0));
			builder.setNegativeButton(android.R.string.cancel, null);
	
			activity.dialog = builder.create();
			activity.dialog.show();
		}catch(Exception e) {
			// Do nothing
		}
		
	}
	
}
