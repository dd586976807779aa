/*
 * Handles the settings entry that opens the number list for a result. The list's result comes back
 * to the settings screen's onActivityResult under request code 4567.
 */
package com.lanretix.familysmile.mvno;

import android.content.Intent;
import android.preference.Preference;

/**
 * The settings screen's entry that opens the number list (request 4567).
 */
final class DetailsClickListener implements Preference.OnPreferenceClickListener {
    private final TelephoneNumbersSettingActivity activity;

    DetailsClickListener(TelephoneNumbersSettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // The request code 4567 is what onActivityResult will receive for this screen.
        activity.startActivityForResult(new Intent(activity, TelephoneNumbersListActivity.class), 4567);
        // Returning true marks the click as handled, so no further preference handling runs.
        return true;
    }
}
