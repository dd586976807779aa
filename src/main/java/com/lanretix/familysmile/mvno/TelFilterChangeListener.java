/*
 * Preference listener for the phone filter checkbox. It writes the new value to the default shared
 * preferences, then tells TelFilteringService about the change by starting it with a flag value.
 */
package com.lanretix.familysmile.mvno;

import android.content.Intent;
import android.preference.Preference;

import com.lanretix.familysmile.mvno.telwatch.TelFilteringService;

import util.DeviceUtils;

/**
 * The phone filter's on/off checkbox: stores "tel_filtering" where NewOutgoingCallReceiver reads
 * it and resumes (flag 1) or stops (flag 2) the telephone filtering service.
 */
final class TelFilterChangeListener implements Preference.OnPreferenceChangeListener {
    private final TelephoneNumbersSettingActivity activity;

    TelFilterChangeListener(TelephoneNumbersSettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // For a checkbox preference the new value is a Boolean; any other type would throw
        // ClassCastException here.
        boolean on = ((Boolean) newValue).booleanValue();
        // Written before the service is started, so the stored value is already updated when the
        // service runs.
        DeviceUtils.setDefaultBoolean(activity.getApplicationContext(), "tel_filtering", on);
        Intent intent = new Intent(activity, TelFilteringService.class);
        intent.setFlags(on ? 1 : 2);
        activity.startService(intent);
        // Returning true lets the checkbox take and keep the new state.
        return true;
    }
}
