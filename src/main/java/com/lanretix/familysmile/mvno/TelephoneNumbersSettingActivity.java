/*
 * Settings screen for call filtering, built from two preference XML resources. The on/off checkbox
 * is loaded from the "tel_filtering" preference that the outgoing call receiver checks, and its
 * changes go to TelFilterChangeListener. The details entry opens the list through
 * DetailsClickListener, and TelFilteringService is started with flag value 8 each time the screen
 * is created.
 */
package com.lanretix.familysmile.mvno;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;

import com.lanretix.familysmile.mvno.telwatch.TelFilteringService;
import util.DeviceUtils;

/**
 * 電話フィルタリング設定
 */
public class TelephoneNumbersSettingActivity extends PreferenceActivity {

	@Override
	public void onUserInteraction() {
		try {
			IdleManager.getInstance().resetIdle();
		} catch (IllegalStateException e) {
			Log.e("NS_FamilySmile", "unexpected error.", e);
		}
	}

	@Override
	protected void onUserLeaveHint() {
		try {
			((FamilySmile)getApplication()).showPrompt(true);
		} catch (IllegalStateException e) {}
		this.finish();
	}

	@Override
	protected void onActivityResult(int requestCode,
			int resultCode, Intent theResultIntent) {
		// Only request code 4567 with RESULT_OK is handled, and the screen closes only when the
		// list reports that the user left through home.
		if (4567 != requestCode) {
			return;
		} else if (RESULT_OK != resultCode) {
			return;
		}
		Bundle bundle = theResultIntent.getBundleExtra("tel_list");
		boolean onUserLeaveHint =
			bundle.getBoolean("is_on_user_leave_hint", false);
		if (!onUserLeaveHint) {
			return;
		}
		this.finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.prefs_tel_filtering_setting);
		addPreferencesFromResource(R.xml.prefs_tel_filtering_details);

		/* フィルタリング設定のon/off */
		SharedPreferences prefs = DeviceUtils.getDefaultPreferences(getApplicationContext());
		CheckBoxPreference filterSwitch =
			(CheckBoxPreference) findPreference("tel_filtering_setting");
		// The checkbox mirrors the stored "tel_filtering" value, which defaults to off.
		filterSwitch.setChecked(prefs.getBoolean("tel_filtering", false));
		filterSwitch.setOnPreferenceChangeListener(new TelFilterChangeListener(this));

		/* 詳細画面へのボタン */
		Preference detailsButton = findPreference("tel_filtering_details");
		detailsButton.setOnPreferenceClickListener(new DetailsClickListener(this));
		
		Intent intent = new Intent(this, TelFilteringService.class);
		intent.setFlags(8);
		this.startService(intent);
	}
}
