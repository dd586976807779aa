/*
 * Dialog button handler for MainActivity. Mode 0 runs a fixed chain of setup checks and acts on
 * the first one that fails: missing key, device admin, accessibility service, background data
 * restriction, then exact alarms. Only when all of them pass does it show the tablet action bar
 * and load the homepage. Other modes clear the network error dialog.
 */
package com.lanretix.familysmile.mvno;

import android.content.DialogInterface;
import util.DeviceUtils;

final class ConfirmDialogListener implements DialogInterface.OnClickListener {
	
	final MainActivity activity;
	public final int mode;
	
	public ConfirmDialogListener(MainActivity activity, int mode) {
		this.mode = mode;
		this.activity = activity;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		switch (mode) {
			default:
				MainActivity.clearNetworkErrorDialog(activity);
				break;

			case 0:
				// A missing key takes priority over every other check: the session is marked not
				// started and the license URL is loaded.
				if (SettingsStore.requireInstance().isKeyMissing()) {
					if (DeviceUtils.isTablet(activity.getApplicationContext()))
						activity.actionBar.hide();
					activity.getFamilySmile().setSessionStarted(false);
					MainActivity.loadUrlFromIntent(activity, activity.buildLicenseUrl(), false);
				} else if (!activity.isDeviceAdminActive()) {
					// Each later check is reached only after the earlier ones pass, so reordering
					// changes which guide the user sees first.
					activity.requestDeviceAdmin();
				} else if (DeviceUtils.isAccessibilityServiceDisabled(activity.getApplicationContext(), activity.getPackageName())) {
					activity.startAccessibilityGuide();
				} else if (DeviceUtils.isBackgroundDataRestricted(activity.getApplicationContext())) {
					activity.startDataSaverGuide();
				} else if (!DeviceUtils.canScheduleExactAlarms(activity.getApplicationContext())) {
					activity.startAlarmGuide();
				} else {
					if (DeviceUtils.isTablet(activity.getApplicationContext()))
						activity.actionBar.show();
					// The homepage comes from AppPreferences, so AppPreferences.getInstance must
					// already have run.
					MainActivity.loadUrlFromIntent(activity, AppPreferences.requireInstance().getHomepage(), true);
				}
				break;

		}
	}
}
