/*
 * Positive-button handler for TelephoneNumbersListActivity's save prompt. It relies on the
 * activity's adapter holding the edited list.
 */
package com.lanretix.familysmile.mvno;

import android.content.DialogInterface;
import android.widget.Toast;

/**
 * OK in the number list's "save the changes?" dialog: saves, says so and closes the list.
 */
final class SaveConfirmListener implements DialogInterface.OnClickListener {
    private final TelephoneNumbersListActivity activity;

    SaveConfirmListener(TelephoneNumbersListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The save runs before finish(), so the list is written before the screen closes.
        activity.adapter.save();
        Toast.makeText(activity, activity.getString(R.string.tel_list_save_complete),
                Toast.LENGTH_SHORT).show();
        activity.finish();
    }
}
